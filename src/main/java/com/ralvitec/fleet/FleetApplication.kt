/*
 * Creates the token store, the API client that depends on it and the location repository once at
 * startup, then tries to register the Firebase push token with the fleet backend. Registration is
 * skipped while the token store reads back null. The upload runs on an IO scope with a supervisor
 * job, so one failed send does not cancel the scope.
 */
package com.ralvitec.fleet

import android.app.Application
import com.google.firebase.messaging.FirebaseMessaging
import com.ralvitec.fleet.data.FleetApiClient
import com.ralvitec.fleet.data.TokenStore
import com.ralvitec.fleet.tracking.LocationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class FleetApplication : Application() {
  lateinit var api: FleetApiClient
    private set
  lateinit var locationRepository: LocationRepository
    private set
  lateinit var tokenStore: TokenStore
    private set
  private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  override fun onCreate() {
    super.onCreate()
    // The token store is built first because the API client is constructed with it.
    tokenStore = TokenStore(this)
    api = FleetApiClient(tokenStore)
    locationRepository = LocationRepository(this)
    registerCurrentPushToken()
  }

  fun registerCurrentPushToken() {
    if (tokenStore.read() == null) return
    FirebaseMessaging.getInstance().token
      .addOnSuccessListener { registerPushToken(it) }
  }

  fun registerPushToken(token: String) {
    applicationScope.launch {
      // runCatching swallows any failure, so a failed upload is neither retried nor reported.
      runCatching {
        val payload = JSONObject()
          .put("token", token)
          .put("installationId", tokenStore.installationId())
          .put("appVersionCode", 7)
          .put("appVersionName", "0.4.2")
        api.fleetRequest("/api/fleet/mobile/push-token", "POST", payload)
      }
    }
  }
}
