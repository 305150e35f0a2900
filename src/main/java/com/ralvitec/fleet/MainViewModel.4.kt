package com.ralvitec.fleet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as FleetApplication
    private val _state = MutableStateFlow(FleetUiState())

// Planned jobs get a route from the current location; other jobs are set active. Then the bootstrap data is reloaded.
fun startOrResumeJourney(journeyId: String) = work("Job could not be started") {
        // A missing journey stops here, before any location lookup or request is made.
        val existing = currentJourney(journeyId) ?: error("Job not found.")
        // optString gives an empty string for an absent status, so such a journey takes the
        // activation branch.
        if (existing.optString("status") == "planned") {
            val origin = app.locationRepository.currentLocation()
            val route = app.api.fleetRequest("/api/fleet/mobile/route", "POST",
                JSONObject().put("journeyId", journeyId).put("originLatitude", origin.latitude).put("originLongitude", origin.longitude))
            // Stored only after the route request returns; if it throws, the saved journey and
            // work tracking stay unchanged.
            app.tokenStore.updateJourney(journeyId)
            startWorkTracking()
            _state.value = _state.value.copy(message = "Job started: ${route.optDouble("distanceMiles")} miles.")
        } else {
            val activated = app.api.fleetRequest("/api/fleet/mobile/journeys/$journeyId", "PATCH", JSONObject().put("status", "active"))
            app.tokenStore.updateJourney(journeyId)
            _state.value = _state.value.copy(message = activated.optString("message"))
        }
        showBootstrap(app.api.bootstrap(), true)
    }

}
