package com.ralvitec.fleet

import java.io.File
import org.json.JSONObject

/**
 * Every field has a default, so FleetUiState() starts on Loading, not busy, with no message,
 * dialog or files.
 */
data class FleetUiState(
    val screen: FleetScreen = FleetScreen.Loading,
    val busy: Boolean = false,
    val message: String? = null,
    val activation: JSONObject? = null,
    val activationVerification: JSONObject? = null,
    val activationSuccess: Boolean = false,
    val shareUrl: String? = null,
    val shareFile: File? = null,
    val viewFile: File? = null,
    val lorry: JSONObject? = null,
    val forcedLogout: ForcedLogoutNotice? = null,
    val errorDialog: FleetErrorDialog? = null
)
