/*
 * Holds the whole screen state as one immutable value. Every field has a default, so a bare
 * instance starts on the Loading screen with no flags set and no notices, files or records. Being
 * a data class, it gets copy() for building the next state with only the changed fields.
 */
package com.ralvitec.fleet

import java.io.File
import org.json.JSONObject

/**
 * The JSON fields hold records as parsed objects rather than typed models.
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
    val errorDialog: FleetErrorDialog? = null,
    val error: String? = null,
    val loading: Boolean = false,
    val rating: JSONObject? = null,
    val ratingSubmitted: Boolean = false,
    val podNotice: String? = null,
    val journeyNotice: String? = null,
    val syncNotice: String? = null,
    val assetTab: String? = null,
    val expiryMarginDays: Int? = null,
    val newTrailerReg: String? = null,
    val newTrailerFleetNumber: String? = null,
    val newTrailerType: String? = null,
    val newTrailerMotCutoff: String? = null,
    val mileageHistoryLorryId: String? = null,
    val mileageHistory: JSONObject? = null
)
