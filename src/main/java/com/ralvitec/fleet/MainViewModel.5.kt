package com.ralvitec.fleet

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as FleetApplication
    private val _state = MutableStateFlow(FleetUiState())

    fun addPodPhotos(journeyId: String, uris: List<Uri>) = work("Picture could not be uploaded") {
        // An unknown journey or one with no documents counts as zero.
        val existing = currentJourney(journeyId)?.optJSONArray("documents")?.length() ?: 0
        // Nine pictures per job at most, counting those already attached: with 7 existing, only
        // the first 2 URIs are sent and the rest are dropped without notice. The coercion keeps
        // the count at zero when more than nine already exist.
        val allowance = (9 - existing).coerceAtLeast(0)
        if (allowance == 0) error("This job already has nine pictures.")
        var uploaded = 0
        var duplicates = 0
        uris.take(allowance).forEach { uri ->
            val photo = withContext(Dispatchers.IO) { preparePhoto(getApplication(), journeyId, uri) }
            try {
                val prepare = JSONObject()
                    .put("operation", "prepare_photo")
                    .put("journeyId", journeyId)
                    .put("contentType", "image/jpeg")
                    .put("byteSize", photo.file.length())
                    .put("sha256", photo.sha256)
                val prepared = app.api.fleetRequest("/api/fleet/mobile/documents", "POST", prepare)
                // The server reports a matching SHA-256 as a duplicate; that photo gets no upload
                // or confirm and counts only as skipped.
                if (prepared.optBoolean("duplicate")) {
                    duplicates += 1
                } else {
                    // The bytes go to the signed URL before confirm, so the confirm names a path
                    // that already holds the file.
                    app.api.uploadSigned(prepared.getString("uploadUrl"), photo.file, "image/jpeg")
                    val confirm = JSONObject()
                        .put("operation", "confirm_photo")
                        .put("journeyId", journeyId)
                        .put("path", prepared.getString("path"))
                        .put("contentType", "image/jpeg")
                        .put("byteSize", photo.file.length())
                        .put("sha256", photo.sha256)
                        .put("originalName", photo.originalName)
                        .put("width", photo.width)
                        .put("height", photo.height)
                    app.api.fleetRequest("/api/fleet/mobile/documents", "POST", confirm)
                    uploaded += 1
                }
            } finally {
                // The prepared photo is a local working copy; it is removed whatever the outcome.
                photo.file.delete()
            }
        }
        showBootstrap(app.api.bootstrap(), true)
        val duplicateText = if (duplicates > 0) " $duplicates duplicate(s) were skipped." else ""
        _state.value = _state.value.copy(
            message = "$uploaded picture(s) uploaded.$duplicateText The customer can see everything uploaded here. This is not optional.",
        )
    }

    fun deleteDocument(documentId: String) = work {
        val response = app.api.fleetRequest(
            "/api/fleet/mobile/documents",
            "DELETE",
            JSONObject().put("documentId", documentId),
        )
        _state.value = _state.value.copy(message = response.optString("message"))
        showBootstrap(app.api.bootstrap(), true)
    }

}
