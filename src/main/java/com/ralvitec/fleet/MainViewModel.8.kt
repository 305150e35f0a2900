package com.ralvitec.fleet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    private val app = getApplication<FleetApplication>()
    private val _state = MutableStateFlow(FleetUiState())
    private var ratingLorryCheckPending = false

    fun markLorrySeen(lorry: JSONObject) {
        viewModelScope.launch {
            // Recording failures are ignored and never reach the UI.
            runCatching {
                app.api.recordLorry(
                    lorry.optString("type"),
                    lorry.optString("deliveryId").takeIf { it.isNotBlank() },
                    "seen"
                )
            }
        }
    }

    fun clickLorry(lorry: JSONObject) {
        viewModelScope.launch {
            runCatching {
                app.api.recordLorry(
                    lorry.optString("type"),
                    lorry.optString("deliveryId").takeIf { it.isNotBlank() },
                    "clicked"
                )
            }
        }
    }

    fun dismissLorry() {
        _state.value = _state.value.copy(pendingLorry = null)
    }

    fun pollLorry() {
        requestPendingLorry(includeRating = false)
    }

    fun deletePod(journeyId: String) {
        work {
            val response = app.api.fleetRequest("/api/fleet/mobile/pod/$journeyId", "DELETE")
            // Set before the reload so the preserved state keeps this message over the update
            // notice.
            _state.value = _state.value.copy(message = response.optString("message"))
            showBootstrap(app.api.bootstrap(), preserveNotices = true)
        }
    }

    fun removeJourney(journeyId: String) {
        work("Job could not be removed") {
            val response = app.api.fleetRequest(
                "/api/fleet/mobile/journeys/$journeyId",
                "DELETE"
            )
            showBootstrap(app.api.bootstrap(), preserveNotices = true)
            // Set after the reload, so this message replaces whatever message the reload left.
            _state.value = _state.value.copy(message = response.optString("message"))
        }
    }

    fun clearNotices() {
        _state.value = _state.value.copy(
            message = null,
            rating = null,
            activationVerification = null,
            ratingSubmitted = false,
            podNotice = null,
            journeyNotice = null,
            syncNotice = null
        )
    }

    fun clearActivationVerification() {
        _state.value = _state.value.copy(message = null, activationVerification = null)
    }

    fun dismissForcedLogout() {
        _state.value = _state.value.copy(forcedLogout = null)
    }

    fun clearErrorDialog() {
        _state.value = _state.value.copy(error = null)
    }

    fun clearMessage() {
        _state.value = _state.value.copy(message = null)
    }

    fun showError(title: String, message: String) {
        _state.value = _state.value.copy(error = FleetErrorDialog(title, message))
    }

    private fun restoreSession() {
        // A stored access notice wins over any saved session and is consumed, so the forced logout
        // shows once.
        val notice = app.tokenStore.consumeAccessNotice()
        if (notice != null) {
            showForcedLogout(notice.code)
            return
        }

        if (app.tokenStore.read() == null) {
            // Check whether the configured server requires an update before
            // the first login.
            viewModelScope.launch {
                val policy = runCatching { app.api.version().optJSONObject("version") }.getOrNull()
                // Any failure of the version call, or a reply without a version object, leads to
                // Login rather than blocking the user.
                _state.value = if (policy != null && 7 < policy.optInt("minimumCode")) {
                    FleetUiState(screen = FleetScreen.UpdateRequired(policy))
                } else {
                    FleetUiState(screen = FleetScreen.Login)
                }
            }
        } else {
            refresh()
        }
    }

    private fun showBootstrap(json: JSONObject, preserveNotices: Boolean = false) {
        val profile = json.getJSONObject("profile")
        val role = profile.getString("role")
        app.tokenStore.updateRole(role)
        app.registerCurrentPushToken()
        val activeJourney = findActiveJourney(json)
        // A blank journey id is stored as no journey.
        app.tokenStore.updateJourney(activeJourney?.optString("id")?.takeIf { it.isNotBlank() })

        val policy = json.optJSONObject("updatePolicy")
        // The forced update screen appears only when a newer code exists and it is critical or no
        // journey is active; otherwise the driver finishes the active job first.
        val newerVersionAvailable = policy != null && 7 < policy.optInt("latestCode")
        val requiresUpdate = newerVersionAvailable &&
            (policy?.optBoolean("critical") == true || activeJourney == null)
        // With preserveNotices the current message and notices carry over; otherwise the state
        // starts fresh and drops them.
        val current = if (preserveNotices) _state.value else FleetUiState()
        if (requiresUpdate) {
            _state.value = current.copy(screen = FleetScreen.UpdateRequired(policy!!), loading = false)
            return
        }

        // Every role other than company_admin gets the driver screen.
        val nextScreen = if (role == "company_admin") FleetScreen.CompanyAdmin(json) else FleetScreen.Driver(json)
        _state.value = current.copy(
            screen = nextScreen,
            loading = false,
            message = current.message ?: if (newerVersionAvailable) {
                "An app update is required after the active job is finished."
            } else null
        )

        // Consume the pending rating check and pass it on to the lorry request.
        val sendFoundLorry = ratingLorryCheckPending
        // Cleared before the request so a pending rating check goes out with at most one lorry
        // request.
        ratingLorryCheckPending = false
        requestPendingLorry(includeRating = sendFoundLorry)
    }

}
