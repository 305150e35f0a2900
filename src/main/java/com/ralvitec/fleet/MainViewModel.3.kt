package com.ralvitec.fleet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This throws ClassCastException unless the app's Application class is FleetApplication.
     */
    private val app = application as FleetApplication
    private val _state = MutableStateFlow(FleetUiState())
    fun markNotificationsRead() = work {
        app.api.fleetRequest("/api/fleet/mobile/notifications", "PATCH", JSONObject())
        showBootstrap(app.api.bootstrap())
    }


    fun postAssignedJob(driverId: String, companyLabel: String, jobReference: String, postcode: String) = work("Job could not be posted") {
        val response = app.api.fleetRequest("/api/fleet/mobile/journeys", "POST", JSONObject().put("driverId", driverId).put("companyLabel", companyLabel).put("jobReference", jobReference).put("destinationPostcode", postcode))
        showBootstrap(app.api.bootstrap(), true)
        _state.value = _state.value.copy(notice = response.optString("message"))
    }

    fun startJourney(companyLabel: String, jobReference: String, postcode: String) = work {
        // Location is read before the journey is created, so a location failure leaves no journey
        // behind to cancel.
        val origin = app.locationRepository.currentLocation()
        val journeyResponse = app.api.fleetRequest("/api/fleet/mobile/journeys", "POST", JSONObject().put("companyLabel", companyLabel).put("jobReference", jobReference).put("destinationPostcode", postcode))
        // This throws if the response lacks journey.id, and it runs outside the try, so no cancel
        // request is sent then.
        val journeyId = journeyResponse.getJSONObject("journey").getString("id")
        try {
            val routeResponse = app.api.fleetRequest("/api/fleet/mobile/route", "POST", JSONObject().put("journeyId", journeyId).put("originLatitude", origin.latitude).put("originLongitude", origin.longitude))
            app.tokenStore.updateJourney(journeyId)
            startWorkTracking()
            _state.value = _state.value.copy(notice = "Job started: ${routeResponse.optDouble("distanceMiles")} miles.")
        } catch (exception: Exception) {
            // Cancel the new journey when its route or tracking could not be set up.
            runCatching { app.api.fleetRequest("/api/fleet/mobile/journeys/$journeyId", "PATCH", JSONObject().put("status", "cancelled")) }
            // The runCatching around the cancel keeps a cancel failure from replacing this
            // original exception, which is rethrown so work still sees the failure.
            throw exception
        }
        showBootstrap(app.api.bootstrap(), true)
    }

    fun setJourneyStatus(journeyId: String, status: String) = work {
        val response = app.api.fleetRequest("/api/fleet/mobile/journeys/$journeyId", "PATCH", JSONObject().put("status", status))
        _state.value = _state.value.copy(notice = response.optString("message"))
        showBootstrap(app.api.bootstrap(), true)
    }

    companion object
}
