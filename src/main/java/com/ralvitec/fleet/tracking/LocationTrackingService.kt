/*
 * Runs as a location foreground service that, in a loop, reads the stored session, gets a position
 * from LocationRepository and posts it to the fleet API. It shares state with the app only through
 * app.tokenStore. Each round it reads the session and saves the interval the server returns. On a
 * forced-logout code it writes a notice, then broadcasts ACCESS_CHANGED so a signed-in FleetApp
 * can react.
 */
package com.ralvitec.fleet.tracking

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.ralvitec.fleet.FleetApplication
import com.ralvitec.fleet.MainViewModel
import com.ralvitec.fleet.R
import com.ralvitec.fleet.data.FleetApiException
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Posts the driver's position while a driver session is stored, every nextUpdateSeconds (the
 * server's answer sets the next interval). Ends when the app stops it, on logout and on a
 * forced-logout code, which it stores for the app to show.
 */
class LocationTrackingService : Service() {
    private val scope = MainScope()
    private var tracking: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel that already exists with the same values performs no operation, so
        // repeating this on every start changes nothing.
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL_ID, "Work tracking", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.kvl_software_logo)
            .setContentTitle("Work tracking is active")
            .setContentText("Your location is shared with your company until you tap End work.")
            .setOngoing(true)
            .build()
        // Promotes the service to the foreground with notification id 1 and the location type
        // before any tracking starts.
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // Repeated start commands reuse the running loop; a new one is launched only when none is
        // active.
        if (tracking?.isActive != true) tracking = scope.launch { track() }
        // START_STICKY asks the system to restart the service after it is killed, which calls
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    private suspend fun track() {
        val app = application as FleetApplication
        while (true) {
            // The loop ends as soon as no session is stored or the stored session is not a
            // driver's.
            val session = app.tokenStore.read()?.takeIf { it.role == "driver" } ?: break
            try {
                val location = app.locationRepository.currentLocation()
                val body = JSONObject()
                    .put("latitude", location.latitude)
                    .put("longitude", location.longitude)
                    .put("accuracy", location.accuracy.toDouble())
                    .put("journeyId", session.activeJourneyId)
                val answer = app.api.fleetRequest("/api/fleet/mobile/location", "POST", body)
                // Only a reply that carries nextUpdateSeconds changes the stored interval; the
                // delay below reads it back.
                if (answer.has("nextUpdateSeconds")) app.tokenStore.updateInterval(answer.getLong("nextUpdateSeconds"))
            } catch (error: FleetApiException) {
                // A FleetApiException whose code is not a forced-logout code is caught here but
                // does nothing, so the loop carries on.
                if (error.errorCode in MainViewModel.FORCED_LOGOUT_CODES) {
                    app.tokenStore.forceLogout(error.errorCode!!, error.message.orEmpty())
                    sendBroadcast(Intent(ACCESS_CHANGED_ACTION).setPackage(packageName))
                    break
                }
            } catch (_: Exception) {
                // No fix or no connection: the next round tries again.
            }
            // Re-reads the session so that a logout during the post ends the loop. A stored value
            // of 60 seconds waits 60000 ms.
            delay((app.tokenStore.read() ?: break).nextUpdateSeconds * 1000)
        }
        // Reached only through a break. stopSelf ends the service, and onDestroy then cancels the
        // scope.
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACCESS_CHANGED_ACTION = "com.ralvitec.fleet.ACCESS_CHANGED"
        private const val CHANNEL_ID = "work_tracking"
    }
}
