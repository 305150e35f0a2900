package com.ralvitec.fleet

import org.json.JSONObject

/** Which top-level screen the app is showing. */
sealed interface FleetScreen {
    data object Loading : FleetScreen
    data object Login : FleetScreen
    /** "Activate your account": invitation code check, then a password. */
    data object Activation : FleetScreen
    /**
     * Driver and CompanyAdmin screens both carry the bootstrap JSON they were opened with.
     */
    data class Driver(val bootstrap: JSONObject) : FleetScreen
    data class CompanyAdmin(val bootstrap: JSONObject) : FleetScreen

    /** The app must be updated before it can continue; carries the update policy. */
    data class UpdateRequired(val policy: JSONObject) : FleetScreen
}
