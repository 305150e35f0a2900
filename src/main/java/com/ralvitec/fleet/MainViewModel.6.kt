package com.ralvitec.fleet

import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import com.ralvitec.fleet.pod.PodPdfBuilder
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class MainViewModel(application: FleetApplication) : AndroidViewModel(application) {
    private val app = application
    private val _state = MutableStateFlow(FleetUiState())

    companion object

    /**
     * Fetches a fresh bootstrap so the journey and its document list are current, and any failure
     * is reported as "POD could not be completed".
     */
    fun completeJourney(journeyId: String, recipientName: String, signature: Bitmap?) = work("POD could not be completed") {
        val bootstrap = app.api.bootstrap()
        val journey = findJourney(bootstrap, journeyId) ?: throw IllegalStateException("Job not found.")
        val documents = journey.optJSONArray("documents")
        val packageFiles = mutableListOf<ByteArray>()
        // A journey without a "documents" array gets no attachments and the PDF relies on name and
        // signature alone.
        if (documents != null) for (i in 0 until documents.length()) {
            val id = documents.getJSONObject(i).getString("id")
            packageFiles += app.api.downloadFleetFile("/api/fleet/mobile/documents/$id")
        }
        val company = bootstrap.getJSONObject("company")
        val profile = bootstrap.getJSONObject("profile")
        var path: String? = null
        // A POD document is only built when there is something to put in it.
        if (packageFiles.isNotEmpty() || recipientName.isNotBlank() || signature != null) {
            val logoPath = company.optString("logoUrl").ifBlank { null }
            // A failed logo download yields null, so the PDF is built without a logo instead of
            // aborting completion.
            val logo = logoPath?.let { runCatching { app.api.downloadPublicFile(it) }.getOrNull() }
            val file = PodPdfBuilder.build(
                context = app,
                companyName = company.optString("name"),
                driverName = profile.optString("full_name"),
                jobReference = journey.optString("job_reference").ifBlank { null },
                destinationPostcode = journey.optString("destination_postcode"),
                recipientName = recipientName,
                signature = signature,
                attachmentFiles = packageFiles,
                logoBytes = logo,
            )
            // Prepared only after the PDF exists, because the request needs its byte size.
            val prepared = app.api.fleetRequest(
                "/api/fleet/mobile/documents",
                "POST",
                JSONObject()
                    .put("operation", "prepare_pod")
                    .put("journeyId", journeyId)
                    .put("byteSize", file.length()),
            )
            path = prepared.getString("path")
            app.api.uploadSigned(prepared.getString("uploadUrl"), file, "application/pdf")
            file.delete()
        }
        // Sent after the upload so podPath names a stored file, or "" when no POD was built.
        val updated = app.api.fleetRequest(
            "/api/fleet/mobile/journeys/$journeyId",
            "PATCH",
            JSONObject()
                .put("status", "completed")
                .put("recipientName", recipientName)
                .put("signatureCaptured", signature != null)
                .put("podPath", path ?: ""),
        )
        app.tokenStore.updateJourney(null)
        _state.value = _state.value.copy(notice = updated.optString("message"))
        // preserveNotices keeps the completion message just set.
        showBootstrap(app.api.bootstrap(), preserveNotices = true)
    }

    fun createTrackingLink(journeyId: String, label: String) = work {
        val result = app.api.fleetRequest(
            "/api/fleet/mobile/tracking-links",
            "POST",
            JSONObject().put("journeyId", journeyId).put("label", label),
        )
        _state.value = _state.value.copy(trackingUrl = result.getString("url"), notice = "Customer tracking link created.")
    }

}
