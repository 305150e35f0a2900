package com.ralvitec.fleet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * Driver and company-settings actions: each sends a request to the fleet API and then
 * reloads the bootstrap data.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val app: FleetApplication = getApplication()
    private val _state = MutableStateFlow(FleetUiState())

    fun createDriver(fullName: String, email: String, phone: String, employeeReference: String, registration: String, vehicleType: String) {
        work {
            val body = JSONObject()
                .put("fullName", fullName)
                .put("email", email)
                .put("phone", phone)
                .put("employeeReference", employeeReference)
                .put("vehicleRegistration", registration)
                .put("vehicleType", vehicleType)
            val response = app.api.fleetRequest("/api/fleet/mobile/drivers", "POST", body)
            // optString yields an empty string when "message" is absent, and optJSONObject yields
            // null, so a response without "activation" clears any earlier activation.
            _state.value = _state.value.copy(notice = response.optString("message"), activation = response.optJSONObject("activation"))
            // The notice is written before the reload, which passes preserveNotices = true so the
            // reload runs after that notice is set.
            showBootstrap(app.api.bootstrap(), preserveNotices = true)
        }
    }

    fun setDriverStatus(driverId: String, active: Boolean) {
        work {
            // Any false value is sent as "disabled"; only true maps to "active".
            val body = JSONObject().put("status", if (active) "active" else "disabled")
            app.api.fleetRequest("/api/fleet/mobile/drivers/$driverId", "PATCH", body)
            // The PATCH response is ignored here: no notice is set, and the reload uses the
            // default preserveNotices.
            showBootstrap(app.api.bootstrap())
        }
    }

    fun resetDriverActivation(driverId: String) {
        work {
            val body = JSONObject().put("action", "reset_activation")
            // Same endpoint and method as status changes; the "action" field selects the operation
            // instead of "status".
            val response = app.api.fleetRequest("/api/fleet/mobile/drivers/$driverId", "PATCH", body)
            _state.value = _state.value.copy(notice = response.optString("message"), activation = response.optJSONObject("activation"))
            showBootstrap(app.api.bootstrap(), preserveNotices = true)
        }
    }

    fun removeDriver(driverId: String) {
        work {
            val response = app.api.fleetRequest("/api/fleet/mobile/drivers/$driverId", "DELETE")
            // Only the notice is replaced; any activation from an earlier action stays in state.
            _state.value = _state.value.copy(notice = response.optString("message"))
            showBootstrap(app.api.bootstrap(), preserveNotices = true)
        }
    }

    fun logoutDriverDevice(driverId: String) {
        work {
            val body = JSONObject().put("action", "logout_device")
            val response = app.api.fleetRequest("/api/fleet/mobile/drivers/$driverId", "PATCH", body)
            _state.value = _state.value.copy(notice = response.optString("message"))
            showBootstrap(app.api.bootstrap(), preserveNotices = true)
        }
    }

    fun saveCompanySettings(intervalMinutes: Int, requireName: Boolean, requireSignature: Boolean) {
        work {
            val body = JSONObject()
                .put("locationUpdateIntervalMinutes", intervalMinutes)
                .put("requirePodRecipientName", requireName)
                .put("requirePodSignature", requireSignature)
            val response = app.api.fleetRequest("/api/fleet/mobile/company-settings", "PATCH", body)
            _state.value = _state.value.copy(notice = response.optString("message"))
            showBootstrap(app.api.bootstrap(), preserveNotices = true)
        }
    }
}
