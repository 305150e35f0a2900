package com.ralvitec.fleet

import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvitec.fleet.data.FleetApiException
import com.ralvitec.fleet.tracking.LocationTrackingService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel(private val app: FleetApplication) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(FleetUiState())
    val state: StateFlow<FleetUiState> = _state
    private var lorryCheckRunning = false

    private fun requestPendingLorry(includeRating: Boolean) {
        // Only one lookup runs at a time. The flag is cleared in the finally block, so an early
        // return or a failed request still allows the next call.
        if (lorryCheckRunning) return
        val role = _state.value.screen
        if (_state.value.lorry != null || (role !is FleetScreen.Driver && role !is FleetScreen.CompanyAdmin)) return
        lorryCheckRunning = true
        viewModelScope.launch {
            try {
                // Any failure is treated the same as having no pending lorry, and nothing is shown
                // to the user.
                val response = try { app.api.pendingLorry(includeRating) } catch (_: Throwable) { null }
                val data = response?.optJSONObject("lorry") ?: return@launch
                val currentRole = _state.value.screen
                // The screen and lorry are checked again after the request, since either may have
                // changed while it was in flight. A lorry set in the meantime, or a switch away
                // from the Driver and CompanyAdmin screens, discards the response.
                if (_state.value.lorry == null && (currentRole is FleetScreen.Driver || currentRole is FleetScreen.CompanyAdmin)) {
                    _state.value = _state.value.copy(lorry = data)
                }
            } finally {
                lorryCheckRunning = false
            }
        }
    }

    private fun currentJourney(journeyId: String): JSONObject? =
        (_state.value.screen as? FleetScreen.Driver)?.bootstrap?.findJourney(journeyId)

    private fun JSONObject.findActiveJourney(): JSONObject? {
        // This throws if "profile" is missing. Non-drivers never have an active journey.
        if (getJSONObject("profile").optString("role") != "driver") return null
        val journeys = optJSONArray("journeys") ?: return null
        for (i in 0 until journeys.length()) {
            val journey = journeys.optJSONObject(i) ?: continue
            if (journey.optString("status") == "active") return journey
        }
        return null
    }

    /**
     * The user's own journeys are searched before each team driver's journeys. The first matching
     * id wins.
     */
    private fun JSONObject.findJourney(journeyId: String): JSONObject? {
        val ownJourneys = optJSONArray("journeys")
        for (i in 0 until (ownJourneys?.length() ?: 0)) {
            val journey = ownJourneys.optJSONObject(i) ?: continue
            if (journey.optString("id") == journeyId) return journey
        }
        val team = optJSONArray("drivers") ?: return null
        for (teamIndex in 0 until team.length()) {
            val journeys = team.optJSONObject(teamIndex)?.optJSONArray("journeys") ?: continue
            for (journeyIndex in 0 until journeys.length()) {
                val journey = journeys.optJSONObject(journeyIndex) ?: continue
                if (journey.optString("id") == journeyId) return journey
            }
        }
        return null
    }

    // Runs the block while busy; failures lead to a forced logout, the login screen or an error message.
    private fun work(errorTitle: String? = null, block: suspend () -> Unit) { viewModelScope.launch {
        // This is read before the busy update. A failure during the first load goes straight to
        // login because there is no screen to go back to.
        val initial = _state.value.screen == FleetScreen.Loading
        _state.value = _state.value.copy(busy = true, error = null, errorDialog = null)
        try { block() } catch (error: Exception) {
            // The cast is safe because every member of FORCED_LOGOUT_CODES is non-null, so a code
            // found in the set is never null.
            if (error is FleetApiException && error.errorCode in FORCED_LOGOUT_CODES) forceLogout(error.errorCode!!) else {
                // The session is kept only while a token is stored and the server did not answer
                // with 401.
                val shouldRetainSession = app.tokenStore.read() != null && !(error is FleetApiException && error.statusCode == 401)
                _state.value = if (!shouldRetainSession || initial) {
                    FleetUiState(screen = FleetScreen.Login, error = error.message ?: "Please log in again.")
                } else if (errorTitle != null || _state.value.screen is FleetScreen.Driver || _state.value.screen is FleetScreen.CompanyAdmin) {
                    _state.value.copy(screen = _state.value.screen, busy = false, error = null, errorDialog = FleetErrorDialog(errorTitle ?: "Something went wrong", error.message ?: "Something went wrong."))
                } else {
                    _state.value.copy(screen = _state.value.screen, busy = false, error = error.message ?: "Something went wrong.")
                }
            }
        } finally { if (_state.value.busy) _state.value = _state.value.copy(busy = false) }
    } }

    private fun stopTracking() {
        app.stopService(Intent(app, LocationTrackingService::class.java).setAction("com.ralvitec.fleet.STOP_TRACKING"))
    }

    private suspend fun unregisterPushToken() {
        // With no stored token there is no session to unregister from. Failures are swallowed so
        // logout still goes ahead.
        if (app.tokenStore.read() == null) return
        try {
            app.api.fleetRequest(
                "/api/fleet/mobile/push-token",
                "DELETE",
                JSONObject().put("installationId", app.tokenStore.installationId()),
            )
        } catch (_: Throwable) {
            // Failures are ignored.
        }
    }

    private fun forceLogout(reason: String) {
        stopTracking()
        app.api.logout()
        showForcedLogout(reason)
    }

    private fun showForcedLogout(reason: String) {
        // ACCOUNT_DEACTIVATED, COMPANY_DEACTIVATED and any unknown code fall through to the
        // generic notice.
        val notice = when (reason) {
            "DRIVER_REMOVED" -> ForcedLogoutNotice("Driver access removed", "Your company has removed your driver access.")
            "ACTIVATION_REQUIRED" -> ForcedLogoutNotice("Account activation required", "Your login was reset. Use the new six-digit invitation code supplied by your administrator.")
            "DEVICE_LOGIN_REQUIRED", "DEVICE_SESSION_REVOKED" -> ForcedLogoutNotice(
                "Device access ended",
                "This account was logged out from the registered device. Log in again or contact your administrator if the account is active elsewhere.",
            )
            "ADMIN_REMOVED" -> ForcedLogoutNotice("Administrator access removed", "Your Company Administrator access has been removed.")
            "COMPANY_DISSOLVED" -> ForcedLogoutNotice(
                "Company account closed",
                "Your company has been dissolved and Fleet access has ended.",
            )
            else -> ForcedLogoutNotice(
                "Access restricted",
                "Access to this Fleet account is restricted. Contact support at vendor.example/contact.",
            )
        }
        // A fresh state replaces everything, including any pending lorry or error.
        _state.value = FleetUiState(
            screen = FleetScreen.Login,
            forcedLogout = notice,
        )
    }
    companion object {
        private val FORCED_LOGOUT_CODES = setOf(
            "DRIVER_REMOVED",
            "ACTIVATION_REQUIRED",
            "DEVICE_SESSION_REVOKED",
            "DEVICE_LOGIN_REQUIRED",
            "ADMIN_REMOVED",
            "COMPANY_DISSOLVED",
            "ACCOUNT_DEACTIVATED",
            "COMPANY_DEACTIVATED",
        )
    }
}
