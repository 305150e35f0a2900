package com.ralvitec.fleet

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Push messages: a new token is registered with the fleet server, and a message tells the open screens to reload. */
class FleetMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        (application as FleetApplication).registerPushToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        sendBroadcast(Intent("com.ralvitec.fleet.DATA_CHANGED").setPackage(packageName))
    }
}
