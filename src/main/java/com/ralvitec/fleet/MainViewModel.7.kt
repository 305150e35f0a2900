package com.ralvitec.fleet

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val app = getApplication<FleetApplication>()
    private val _state = MutableStateFlow(FleetUiState())

    fun revokeTrackingLink(trackingLinkId: String) = work {
        val body = JSONObject().put("trackingLinkId", trackingLinkId)
        val json = app.api.fleetRequest("/api/fleet/mobile/tracking-links", "DELETE", body)
        _state.value = _state.value.copy(message = json.optString("message"))
        showBootstrap(app.api.bootstrap(), preserveNotices = true)
    }

    /** Fetches the POD PDF for [journeyId] and stores it for sharing. */
    fun sharePod(journeyId: String) = work {
        val bytes = app.api.downloadFleetFile("/api/fleet/mobile/pod/$journeyId")
        // The share and view copies live in separate cache folders.
        val dir = File(app.cacheDir, "shared").apply { mkdirs() }
        // Each journey has one file name, so fetching it again overwrites the earlier copy.
        val file = File(dir, "fleet-pod-$journeyId.pdf").apply { writeBytes(bytes) }
        _state.value = _state.value.copy(sharedPodFile = file)
    }

    /** Fetches the POD PDF for [journeyId] and stores it for viewing in the app. */
    fun viewPod(journeyId: String) = work(errorTitle = "POD could not be opened") {
        val bytes = app.api.downloadFleetFile("/api/fleet/mobile/pod/$journeyId")
        val dir = File(app.cacheDir, "viewed").apply { mkdirs() }
        val file = File(dir, "fleet-pod-$journeyId.pdf").apply { writeBytes(bytes) }
        _state.value = _state.value.copy(viewedPodFile = file)
    }

    /** Resets the customer opens of the POD for [journeyId]. */
    fun resetPodCustomerOpens(journeyId: String) = work {
        val body = JSONObject().put("action", "reset_customer_opens")
        val json = app.api.fleetRequest("/api/fleet/mobile/pod/$journeyId", "PATCH", body)
        _state.value = _state.value.copy(message = json.optString("message"))
        showBootstrap(app.api.bootstrap(), preserveNotices = true)
    }

    /**
     * Three steps in fixed order: prepare returns the upload URL and path, the bytes go to that
     * URL, then confirm names the same path.
     */
    fun uploadCompanyLogo(uri: Uri) = work(errorTitle = "Company logo could not be uploaded") {
        // Preparing the photo touches the file system, so it runs on the IO dispatcher.
        val photo = withContext(Dispatchers.IO) { preparePhoto(uri) }
        try {
            // The byte size sent here is the length of the very file uploaded next.
            val prepare = app.api.fleetRequest(
                "/api/fleet/mobile/company-logo",
                method = "POST",
                body = JSONObject()
                    .put("operation", "prepare")
                    .put("contentType", "image/jpeg")
                    .put("byteSize", photo.file.length()),
            )
            app.api.uploadSigned(prepare.getString("uploadUrl"), photo.file, "image/jpeg")
            val confirm = app.api.fleetRequest(
                "/api/fleet/mobile/company-logo",
                method = "POST",
                body = JSONObject()
                    .put("operation", "confirm")
                    .put("path", prepare.getString("path")),
            )
            _state.value = _state.value.copy(message = confirm.optString("message"))
        } finally {
            // The prepared file is removed whether or not the upload succeeds.
            photo.file.delete()
        }
        // Reached only if every step above succeeded, since an exception skips this refresh.
        showBootstrap(app.api.bootstrap(), preserveNotices = true)
    }

    fun removeCompanyLogo() = work {
        val json = app.api.fleetRequest("/api/fleet/mobile/company-logo", method = "DELETE")
        _state.value = _state.value.copy(message = json.optString("message"))
        showBootstrap(app.api.bootstrap(), preserveNotices = true)
    }
}
