/*
 * Turns broadcasts into model calls: the data-changed action refreshes, and anything else
 * re-checks access.
 */
package com.ralvitec.fleet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class FleetReceiver(private val model: MainViewModel) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action falls through to the access check.
        if (intent?.action == "com.ralvitec.fleet.DATA_CHANGED") {
            model.refresh()
        } else {
            model.checkAccess()
        }
    }
}
