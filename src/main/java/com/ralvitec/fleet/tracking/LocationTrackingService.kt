package com.ralvitec.fleet.tracking

import android.app.Service
import android.content.Intent
import android.os.IBinder

class LocationTrackingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
