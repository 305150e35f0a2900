/*
 * Holds the fleet app's whole UI state in one StateFlow and turns each user action into calls on
 * the fleet API, the token store and the tracking service. Most actions run through work(), which
 * sets the busy flag, runs a suspend block in viewModelScope and turns failures into a forced
 * logout, the login screen or an error dialog. After a change, actions usually fetch fresh
 * bootstrap JSON and pass it to showBootstrap. showBootstrap stores the role and active journey,
 * picks the driver, company-admin or update-required screen, and starts a single pending-lorry
 * check. Session restore runs once at construction, and server error codes in FORCED_LOGOUT_CODES
 * end the session through forceLogout.
 */
package com.ralvitec.fleet

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvitec.fleet.data.FleetApiException
import com.ralvitec.fleet.pod.PodPdfBuilder
import com.ralvitec.fleet.tracking.LocationTrackingService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every member reads api, tokenStore and locationRepository through this FleetApplication
     * reference.
     */
    internal val app: FleetApplication = getApplication()

    /**
     * Each change replaces the whole value, usually through copy, so anything collecting state
     * sees one consistent snapshot at a time.
     */
    private val _state = MutableStateFlow(FleetUiState())
    val state: StateFlow<FleetUiState> = _state.asStateFlow()
    /**
     * Guards requestPendingLorry so only one pending-lorry request is in flight at once; the
     * launched coroutine resets it in its finally block.
     */
    private var lorryCheckRunning = false
    /**
     * Starts true so the first showBootstrap after construction asks for the lorry with
     * includeRating = true; showBootstrap clears it, and later checks ask without the rating.
     */
    private var ratingLorryCheckPending = true

    init {
        // Runs at construction, so the first state seen by the UI already reflects a forced-logout
        // notice, the version check or a refresh.
        restoreSession()
    }

    fun login(email: String, password: String) = work {
        // The login response is treated as bootstrap data, so it must carry a profile with a role
        // or showBootstrap throws inside work.
        showBootstrap(app.api.login(email, password))
    }

    fun verifyActivation(email: String, activationCode: String) = work {
        val verification = app.api.verifyActivation(email, activationCode)
        // Only the verification result and the cleared message change; the screen stays on
        // activation.
        _state.value = _state.value.copy(message = null, activationVerification = verification)
    }

    fun activate(email: String, activationCode: String, password: String) = work {
        app.api.activate(email, activationCode, password)
        // The state is replaced wholesale by a fresh Login state, so every field other than
        // activationSuccess is dropped.
        _state.value = FleetUiState(FleetScreen.Login, activationSuccess = true)
    }

    fun changePassword(currentPassword: String, newPassword: String) = work {
        val response = app.api.changePassword(currentPassword, newPassword)
        // optString gives an empty string, not null, when the response has no message key.
        _state.value = _state.value.copy(message = response.optString("message"))
    }

    /**
     * Runs directly on the caller's thread, not through work, and does nothing unless the stored
     * session role is "driver".
     */
    fun startWorkTracking() {
        val session = app.tokenStore.read()
        if (session?.role == "driver") {
            // Either the fine or the coarse location grant is enough; tracking is refused only
            // when both are missing.
            val fine = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val coarse = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (!fine && !coarse) {
                _state.value = _state.value.copy(message = "Allow location access to start work tracking.")
                return
            }
            // Starting a foreground service can throw, so the failure text becomes the on-screen
            // message instead of escaping to the caller.
            runCatching { ContextCompat.startForegroundService(app, Intent(app, LocationTrackingService::class.java)) }
                .onFailure { _state.value = _state.value.copy(message = it.message ?: "Work tracking could not be started.") }
        }
    }

    fun endWork() = work {
        // Steps run in order: end the shift on the server, drop the push token while the session
        // still exists, release the device, then stop tracking and log out locally. If the shift
        // or release call throws, work reports the error and the later steps are skipped.
        app.api.fleetRequest("/api/fleet/mobile/shift", "DELETE")
        unregisterPushToken()
        app.api.releaseDevice()
        stopTracking(); app.api.logout(); _state.value = FleetUiState(FleetScreen.Login, message = "Work ended. Drive safely.")
    }

    fun logoutAdmin() = work {
        // The same order as endWork, minus the shift request and stopping tracking.
        unregisterPushToken()
        app.api.releaseDevice()
        app.api.logout()
        _state.value = FleetUiState(FleetScreen.Login)
    }

    fun refresh(driverId: String? = null) = work {
        val screen = _state.value.screen
        // Login and activation screens have no session to reload, so refresh returns at once.
        if (screen == FleetScreen.Login || screen == FleetScreen.Activation) return@work
        val role = app.tokenStore.read()?.role
        // Drivers and company admins reload through refreshSession, with presence first for a given driver.
        val value = if (role == "admin") app.api.actionCenter(driverId) else return@work refreshSession(driverId)
        // showBootstrap without preserveNotices starts from a fresh FleetUiState, so the admin's
        // asset tab, expiry margin, half-filled trailer form and mileage history are copied back
        // from the snapshot taken just before. For example, a trailer registration typed before
        // the refresh is still in the form afterwards.
        if (role == "admin") {
            val current = _state.value
            showBootstrap(value)
            _state.value = _state.value.copy(
                assetTab = current.assetTab,
                expiryMarginDays = current.expiryMarginDays,
                newTrailerReg = current.newTrailerReg,
                newTrailerFleetNumber = current.newTrailerFleetNumber,
                newTrailerType = current.newTrailerType,
                newTrailerMotCutoff = current.newTrailerMotCutoff,
                mileageHistoryLorryId = current.mileageHistoryLorryId,
                mileageHistory = current.mileageHistory
            )
        } else {
            showBootstrap(value)
        }
    }

    fun checkAccess() {
        // A pending access notice wins over everything: the forced-logout screen is shown and no
        // network call is made.
        app.tokenStore.consumeAccessNotice()?.let { notice -> showForcedLogout(notice.code); return }
        if (_state.value.screen == FleetScreen.Login || app.tokenStore.read() == null) return
        // Reloads in the background without the busy flag; any failure other than a forced-logout
        // code is ignored and the current screen stays.
        viewModelScope.launch { try { showBootstrap(app.api.bootstrap()) } catch (error: Exception) {
            // The set holds only non-null codes, so a match means errorCode is not null when the
            // !! is applied.
            if (error is FleetApiException && error.errorCode in FORCED_LOGOUT_CODES) forceLogout(error.errorCode!!)
        } }
    }

    /**
     * Driver and company-settings actions: each sends a request to the fleet API and then
     * reloads the bootstrap data.
     */
    fun createDriver(fullName: String, email: String, phone: String, employeeReference: String, registration: String, vehicleType: String) {
        // No error title is passed, but on the driver and company-admin screens work still reports
        // failures in a dialog.
        work {
            val body = JSONObject()
                .put("fullName", fullName)
                .put("email", email)
                .put("phone", phone)
                .put("employeeReference", employeeReference)
                .put("vehicleRegistration", registration)
                .put("vehicleType", vehicleType)
            val response = app.api.fleetRequest("/api/fleet/mobile/drivers", "POST", body)
            // The activation object from the response is kept so the UI can show the new driver's
            // activation details; preserveNotices keeps it and the message through the reload.
            _state.value = _state.value.copy(message = response.optString("message"), activation = response.optJSONObject("activation"))
            showBootstrap(app.api.bootstrap(), preserveNotices = true)
        }
    }

    fun setDriverStatus(driverId: String, active: Boolean) {
        work {
            // The boolean maps to "active" or "disabled"; the reload afterwards does not preserve
            // notices, so existing messages are cleared.
            val body = JSONObject().put("status", if (active) "active" else "disabled")
            app.api.fleetRequest("/api/fleet/mobile/drivers/$driverId", "PATCH", body)
            showBootstrap(app.api.bootstrap())
        }
    }

    fun resetDriverActivation(driverId: String) {
        work {
            val body = JSONObject().put("action", "reset_activation")
            // The server answers with a new activation object, kept in state like the one from
            // createDriver.
            val response = app.api.fleetRequest("/api/fleet/mobile/drivers/$driverId", "PATCH", body)
            _state.value = _state.value.copy(message = response.optString("message"), activation = response.optJSONObject("activation"))
            showBootstrap(app.api.bootstrap(), preserveNotices = true)
        }
    }

    fun removeDriver(driverId: String) {
        work {
            // The server's message is kept through the reload by preserveNotices.
            val response = app.api.fleetRequest("/api/fleet/mobile/drivers/$driverId", "DELETE")
            _state.value = _state.value.copy(message = response.optString("message"))
            showBootstrap(app.api.bootstrap(), preserveNotices = true)
        }
    }

    fun logoutDriverDevice(driverId: String) {
        work {
            // Sends the same PATCH route as resetDriverActivation, with action logout_device
            // instead.
            val body = JSONObject().put("action", "logout_device")
            val response = app.api.fleetRequest("/api/fleet/mobile/drivers/$driverId", "PATCH", body)
            _state.value = _state.value.copy(message = response.optString("message"))
            showBootstrap(app.api.bootstrap(), preserveNotices = true)
        }
    }

    fun saveCompanySettings(intervalMinutes: Int, requireName: Boolean, requireSignature: Boolean) {
        work {
            // Values are sent as given; no range check on the interval happens here.
            val body = JSONObject()
                .put("locationUpdateIntervalMinutes", intervalMinutes)
                .put("requirePodRecipientName", requireName)
                .put("requirePodSignature", requireSignature)
            val response = app.api.fleetRequest("/api/fleet/mobile/company-settings", "PATCH", body)
            _state.value = _state.value.copy(message = response.optString("message"))
            showBootstrap(app.api.bootstrap(), preserveNotices = true)
        }
    }

    fun markNotificationsRead() = work {
        // An empty JSON body is sent; the reload after it does not preserve notices.
        app.api.fleetRequest("/api/fleet/mobile/notifications", "PATCH", JSONObject())
        showBootstrap(app.api.bootstrap())
    }

    fun postAssignedJob(driverId: String, companyLabel: String, jobReference: String, postcode: String) = work("Job could not be posted") {
        val response = app.api.fleetRequest("/api/fleet/mobile/journeys", "POST", JSONObject().put("driverId", driverId).put("companyLabel", companyLabel).put("jobReference", jobReference).put("destinationPostcode", postcode))
        // The positional true is preserveNotices; the message is set after the reload so the
        // server's reply replaces any older message that was kept.
        showBootstrap(app.api.bootstrap(), true)
        _state.value = _state.value.copy(message = response.optString("message"))
    }

    fun startJourney(companyLabel: String, jobReference: String, postcode: String) = work {
        // The location is read before the journey is created, so a location failure leaves no
        // journey on the server.
        val origin = app.locationRepository.currentLocation()
        val journeyResponse = app.api.fleetRequest("/api/fleet/mobile/journeys", "POST", JSONObject().put("companyLabel", companyLabel).put("jobReference", jobReference).put("destinationPostcode", postcode))
        // getJSONObject and getString throw when the journey or its id is missing, which work
        // reports as a failure.
        val journeyId = journeyResponse.getJSONObject("journey").getString("id")
        // The route, the stored journey id and tracking are set up together, so a failure in any
        // of them cancels the journey.
        try {
            val routeResponse = app.api.fleetRequest("/api/fleet/mobile/route", "POST", JSONObject().put("journeyId", journeyId).put("originLatitude", origin.latitude).put("originLongitude", origin.longitude))
            app.tokenStore.updateJourney(journeyId)
            startWorkTracking()
            _state.value = _state.value.copy(message = "Job started: ${routeResponse.optDouble("distanceMiles")} miles.")
        } catch (exception: Exception) {
            // Cancel the new journey when its route or tracking could not be set up.
            runCatching { app.api.fleetRequest("/api/fleet/mobile/journeys/$journeyId", "PATCH", JSONObject().put("status", "cancelled")) }
            // The outcome of the cancel request is ignored and the original exception is rethrown,
            // so work reports the route or tracking failure.
            throw exception
        }
        // Reached only on success, since the catch block always rethrows.
        showBootstrap(app.api.bootstrap(), true)
    }

    fun setJourneyStatus(journeyId: String, status: String) = work {
        val response = app.api.fleetRequest("/api/fleet/mobile/journeys/$journeyId", "PATCH", JSONObject().put("status", status))
        _state.value = _state.value.copy(message = response.optString("message"))
        // Any status string is passed through to the server unchanged.
        showBootstrap(app.api.bootstrap(), true)
    }

// Planned jobs get a route from the current location; other jobs are set active. Then the bootstrap data is reloaded.
fun startOrResumeJourney(journeyId: String) = work("Job could not be started") {
        // currentJourney only looks in Driver screen data, so on any other screen this fails with
        // "Job not found." shown under the given title.
        val existing = currentJourney(journeyId) ?: error("Job not found.")
        // Only a planned job gets a route from the current location and starts tracking; any other
        // status is set active and its id stored without a route request.
        if (existing.optString("status") == "planned") {
            val origin = app.locationRepository.currentLocation()
            val route = app.api.fleetRequest("/api/fleet/mobile/route", "POST",
                JSONObject().put("journeyId", journeyId).put("originLatitude", origin.latitude).put("originLongitude", origin.longitude))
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

    fun addPodPhotos(journeyId: String, uris: List<Uri>) = work("Picture could not be uploaded") {
        // Counts every document the current screen data lists for the job; a missing job or
        // documents array counts as zero.
        val existing = currentJourney(journeyId)?.optJSONArray("documents")?.length() ?: 0
        // Nine pictures is the limit; coerceAtLeast keeps the allowance at zero when more than
        // nine are already listed. Example: 7 existing and 5 chosen gives an allowance of 2, so
        // only the first two URIs are used and the rest are dropped.
        val allowance = (9 - existing).coerceAtLeast(0)
        if (allowance == 0) error("This job already has nine pictures.")
        var uploaded = 0
        var duplicates = 0
        // Photos are handled one at a time; a failure stops the loop, and pictures already
        // confirmed stay on the server.
        uris.take(allowance).forEach { uri ->
            val photo = withContext(Dispatchers.IO) { preparePodPhoto(journeyId, uri) }
            try {
                val prepare = JSONObject()
                    .put("operation", "prepare_photo")
                    .put("journeyId", journeyId)
                    .put("contentType", "image/jpeg")
                    .put("byteSize", photo.file.length())
                    .put("sha256", photo.sha256)
                // The prepare step sends size and SHA-256 so the server can answer duplicate
                // instead of giving an upload URL.
                val prepared = app.api.fleetRequest("/api/fleet/mobile/documents", "POST", prepare)
                if (prepared.optBoolean("duplicate")) {
                    duplicates += 1
                } else {
                    // The file goes to the signed URL first, then confirm_photo registers the
                    // stored path with its metadata; without the confirm the upload is not
                    // recorded as a document.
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
        // One reload after all photos, not one per photo.
        showBootstrap(app.api.bootstrap(), true)
        // Example: 3 uploaded and 1 duplicate gives "3 picture(s) uploaded. 1 duplicate(s) were
        // skipped." followed by the customer notice.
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


    /**
     * Fetches fresh bootstrap data rather than reading screen state, and findJourney also searches
     * the team's journeys, so the job is found on either screen.
     */
    fun completeJourney(journeyId: String, recipientName: String, signature: Bitmap?) = work("POD could not be completed") {
        val bootstrap = app.api.bootstrap()
        val journey = bootstrap.findJourney(journeyId) ?: throw IllegalStateException("Job not found.")
        val documents = journey.optJSONArray("documents")
        val packageFiles = mutableListOf<ByteArray>()
        // Every document is downloaded in full into memory, one after another, to be embedded in
        // the POD.
        if (documents != null) for (i in 0 until documents.length()) {
            val id = documents.getJSONObject(i).getString("id")
            packageFiles += app.api.downloadFleetFile("/api/fleet/mobile/documents/$id")
        }
        val company = bootstrap.getJSONObject("company")
        val profile = bootstrap.getJSONObject("profile")
        var path: String? = null
        // A POD document is only built when there is something to put in it.
        if (packageFiles.isNotEmpty() || recipientName.isNotBlank() || signature != null) {
            // A blank logoUrl means no download; a failed download gives null and the PDF is built
            // without a logo.
            val logoPath = company.optString("logoUrl").ifBlank { null }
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
            // prepare_pod answers with the storage path and a signed upload URL for the built PDF.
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
        // Without a built PDF the path stays null and an empty podPath is sent. Example: no
        // pictures, a blank name and no signature complete the job with podPath "".
        val updated = app.api.fleetRequest(
            "/api/fleet/mobile/journeys/$journeyId",
            "PATCH",
            JSONObject()
                .put("status", "completed")
                .put("recipientName", recipientName)
                .put("signatureCaptured", signature != null)
                .put("podPath", path ?: ""),
        )
        // Clears the stored journey because the job is finished.
        app.tokenStore.updateJourney(null)
        _state.value = _state.value.copy(message = updated.optString("message"))
        showBootstrap(app.api.bootstrap(), preserveNotices = true)
    }

    fun createTrackingLink(journeyId: String, label: String) = work {
        val result = app.api.fleetRequest(
            "/api/fleet/mobile/tracking-links",
            "POST",
            JSONObject().put("journeyId", journeyId).put("label", label),
        )
        // Only the URL and a message are stored; there is no reload, so the links list shown stays
        // as it was until the next one.
        _state.value = _state.value.copy(shareUrl = result.getString("url"), message = "Customer tracking link created.")
    }

    fun revokeTrackingLink(trackingLinkId: String) = work {
        val body = JSONObject().put("trackingLinkId", trackingLinkId)
        val json = app.api.fleetRequest("/api/fleet/mobile/tracking-links", "DELETE", body)
        _state.value = _state.value.copy(message = json.optString("message"))
        showBootstrap(app.api.bootstrap(), preserveNotices = true)
    }

    /** Fetches the POD PDF for [journeyId] and stores it for sharing. */
    fun sharePod(journeyId: String) = work {
        // The file name depends only on the journey id, so sharing the same POD again overwrites
        // the earlier copy in the cache.
        val bytes = app.api.downloadFleetFile("/api/fleet/mobile/pod/$journeyId")
        val dir = File(app.cacheDir, "shared").apply { mkdirs() }
        val file = File(dir, "fleet-pod-$journeyId.pdf").apply { writeBytes(bytes) }
        _state.value = _state.value.copy(shareFile = file)
    }

    /** Fetches the POD PDF for [journeyId] and stores it for viewing in the app. */
    fun viewPod(journeyId: String) = work(errorTitle = "POD could not be opened") {
        // Uses a separate cache folder from sharePod, so a viewed copy and a shared copy of the
        // same POD do not overwrite each other.
        val bytes = app.api.downloadFleetFile("/api/fleet/mobile/pod/$journeyId")
        val dir = File(app.cacheDir, "viewed").apply { mkdirs() }
        val file = File(dir, "fleet-pod-$journeyId.pdf").apply { writeBytes(bytes) }
        _state.value = _state.value.copy(viewFile = file)
    }

    /** Resets the customer opens of the POD for [journeyId]. */
    fun resetPodCustomerOpens(journeyId: String) = work {
        val body = JSONObject().put("action", "reset_customer_opens")
        // Sends the reset as a PATCH on the same pod path that sharePod and viewPod download from.
        val json = app.api.fleetRequest("/api/fleet/mobile/pod/$journeyId", "PATCH", body)
        _state.value = _state.value.copy(message = json.optString("message"))
        showBootstrap(app.api.bootstrap(), preserveNotices = true)
    }

    fun uploadCompanyLogo(uri: Uri) = work(errorTitle = "Company logo could not be uploaded") {
        // The logo is prepared on the IO dispatcher and then follows the prepare, signed upload
        // and confirm sequence used for photos.
        val photo = withContext(Dispatchers.IO) { prepareCompanyLogoPhoto(uri) }
        try {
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
            // The local working copy is removed whether or not the upload succeeded.
            photo.file.delete()
        }
        // The reload runs only when the try block completed.
        showBootstrap(app.api.bootstrap(), preserveNotices = true)
    }

    fun removeCompanyLogo() = work {
        val json = app.api.fleetRequest("/api/fleet/mobile/company-logo", method = "DELETE")
        _state.value = _state.value.copy(message = json.optString("message"))
        showBootstrap(app.api.bootstrap(), preserveNotices = true)
    }

    /**
     * Reports asynchronously outside work: there is no busy flag and failures are dropped. A blank
     * deliveryId is sent as null.
     */
    fun markLorrySeen(lorry: JSONObject) {
        viewModelScope.launch {
            runCatching {
                app.api.recordLorry(
                    lorry.optString("type"),
                    lorry.optString("deliveryId").takeIf { it.isNotBlank() },
                    "seen"
                )
            }
        }
    }

    /**
     * Same as markLorrySeen but records "clicked".
     */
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
        // Once lorry is null, requestPendingLorry may fetch another one.
        _state.value = _state.value.copy(lorry = null)
    }

    fun pollLorry() {
        // Polls never ask for the rating; only the first bootstrap does.
        requestPendingLorry(includeRating = false)
    }

    fun deletePod(journeyId: String) {
        work {
            // The server's message is kept through the reload by preserveNotices.
            val response = app.api.fleetRequest("/api/fleet/mobile/pod/$journeyId", "DELETE")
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
            // The message is set after the reload so the server's reply is the one shown.
            _state.value = _state.value.copy(message = response.optString("message"))
        }
    }

    fun clearNotices() {
        // Resets every notice field together, including ratingSubmitted, so the next notice starts
        // clean.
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
        // Clears only the verification and message, leaving the activation screen as it is.
        _state.value = _state.value.copy(message = null, activationVerification = null)
    }

    /** Moves between Login and "Activate your account"; each opens fresh. */
    fun showActivation(show: Boolean) {
        _state.value = FleetUiState(if (show) FleetScreen.Activation else FleetScreen.Login)
    }

    fun dismissForcedLogout() {
        _state.value = _state.value.copy(forcedLogout = null)
    }

    fun clearErrorDialog() {
        _state.value = _state.value.copy(errorDialog = null)
    }

    fun clearMessage() {
        _state.value = _state.value.copy(message = null)
    }

    fun showError(title: String, message: String) {
        // Lets the UI raise a dialog in the same form work uses for failures.
        _state.value = _state.value.copy(errorDialog = FleetErrorDialog(title, message))
    }

    private fun restoreSession() {
        // A stored access notice is consumed first; when there is one, the forced-logout screen is
        // shown and nothing else runs.
        val notice = app.tokenStore.consumeAccessNotice()
        if (notice != null) {
            showForcedLogout(notice.code)
            return
        }

        if (app.tokenStore.read() == null) {
            // Check whether the configured server requires an update before
            // the first login.
            viewModelScope.launch {
                // A failed or malformed version call gives null, which leads to the Login screen.
                val policy = runCatching { app.api.version().optJSONObject("version") }.getOrNull()
                // Only a minimumCode above 7 blocks login. Example: 8 gives UpdateRequired, while
                // 7 or a missing value (optInt gives 0) gives Login.
                _state.value = if (policy != null && 7 < policy.optInt("minimumCode")) {
                    FleetUiState(screen = FleetScreen.UpdateRequired(policy))
                } else {
                    FleetUiState(screen = FleetScreen.Login)
                }
            }
        } else {
            // With a stored session, the normal refresh path reloads the screen.
            refresh()
        }
    }

    internal fun showBootstrap(json: JSONObject, preserveNotices: Boolean = false) {
        // getJSONObject and getString throw when profile or role is missing; inside work that
        // becomes an error state.
        val profile = json.getJSONObject("profile")
        val role = profile.getString("role")
        app.tokenStore.updateRole(role)
        // The push token is registered again on every bootstrap, not only after login.
        app.registerCurrentPushToken()
        val activeJourney = json.findActiveJourney()
        // The stored journey follows the server on each reload: the active journey's id, or null
        // when there is none or the id is blank.
        app.tokenStore.updateJourney(activeJourney?.optString("id")?.takeIf { it.isNotBlank() })

        val policy = json.optJSONObject("updatePolicy")
        // Example: latestCode 9 makes a newer version available; 7 or a missing value does not.
        val newerVersionAvailable = policy != null && 7 < policy.optInt("latestCode")
        // A non-critical update waits while a job is active. Example: latestCode 9, critical false
        // and an active job give the normal screen plus a notice; the first bootstrap with no
        // active job gives UpdateRequired.
        val requiresUpdate = newerVersionAvailable &&
            (policy?.optBoolean("critical") == true || activeJourney == null)
        // With preserveNotices the current state is the base, keeping messages and other fields;
        // otherwise everything starts fresh.
        val current = if (preserveNotices) _state.value else FleetUiState()
        if (requiresUpdate) {
            // The !! holds because newerVersionAvailable already requires a non-null policy;
            // returning here also skips the lorry check.
            _state.value = current.copy(screen = FleetScreen.UpdateRequired(policy!!), loading = false)
            return
        }

        // Any role other than "company_admin" gets the driver screen.
        val nextScreen = if (role == "company_admin") FleetScreen.CompanyAdmin(json) else FleetScreen.Driver(json)
        // An existing message wins over the update notice, which only fills an empty slot.
        _state.value = current.copy(
            screen = nextScreen,
            loading = false,
            message = current.message ?: if (newerVersionAvailable) {
                "An app update is required after the active job is finished."
            } else null
        )

        // Consume the pending rating check and pass it on to the lorry request.
        val includeRating = ratingLorryCheckPending
        // The flag is cleared before the call, so the rating is asked for at most once even when
        // the request below returns early or fails.
        ratingLorryCheckPending = false
        requestPendingLorry(includeRating = includeRating)
    }

    private fun requestPendingLorry(includeRating: Boolean) {
        // A request already in flight makes further calls return without doing anything.
        if (lorryCheckRunning) return
        val screen = _state.value.screen
        // A lorry already on screen, or a screen other than driver or company admin, skips the
        // request.
        if (_state.value.lorry != null || (screen !is FleetScreen.Driver && screen !is FleetScreen.CompanyAdmin)) return
        // The flag is set before launching, so a second call made before the coroutine starts also
        // returns early.
        lorryCheckRunning = true
        viewModelScope.launch {
            try {
                // Any failure, including a non-JSON reply, counts as no lorry.
                val response = try { app.api.pendingLorry(includeRating) } catch (_: Throwable) { null }
                val data = response?.optJSONObject("lorry") ?: return@launch
                val currentScreen = _state.value.screen
                // The state is checked again because the screen or lorry may have changed during
                // the network call.
                if (_state.value.lorry == null && (currentScreen is FleetScreen.Driver || currentScreen is FleetScreen.CompanyAdmin)) {
                    _state.value = _state.value.copy(lorry = data)
                }
            } finally {
                // Reset in finally so early returns and cancellation do not leave the guard set.
                lorryCheckRunning = false
            }
        }
    }

    /**
     * Reads only Driver screen data; on any other screen the result is null.
     */
    private fun currentJourney(journeyId: String): JSONObject? =
        (_state.value.screen as? FleetScreen.Driver)?.bootstrap?.findJourney(journeyId)

    private fun JSONObject.findActiveJourney(): JSONObject? {
        // Only drivers have an active journey here; the first journey with status "active" wins.
        if (getJSONObject("profile").optString("role") != "driver") return null
        val journeys = optJSONArray("journeys") ?: return null
        for (i in 0 until journeys.length()) {
            val journey = journeys.optJSONObject(i) ?: continue
            if (journey.optString("status") == "active") return journey
        }
        return null
    }

    /**
     * Searches the bootstrap's own journeys, then each driver's journeys in the "drivers" array;
     * the first id match wins.
     */
    private fun JSONObject.findJourney(journeyId: String): JSONObject? {
        val ownJourneys = optJSONArray("journeys")
        for (i in 0 until (ownJourneys?.length() ?: 0)) {
            val journey = ownJourneys.optJSONObject(i) ?: continue
            if (journey.optString("id") == journeyId) return journey
        }
        val team = optJSONArray("drivers") ?: return null
        for (teamIndex in 0 until team.length()) {
            val journeys = team.optJSONObject(teamIndex)?.optJSONArray("journeys") ?: continue
            for (journeyIndex in 0 until journeys.length()) {
                val journey = journeys.optJSONObject(journeyIndex) ?: continue
                if (journey.optString("id") == journeyId) return journey
            }
        }
        return null
    }

    // Runs the block while busy; failures lead to a forced logout, the login screen or an error message.
    private fun work(errorTitle: String? = null, block: suspend () -> Unit) { viewModelScope.launch {
        // Taken before busy is set: a failure during the first load goes to the login screen even
        // when a session exists.
        val initial = _state.value.screen == FleetScreen.Loading
        // Errors and dialogs from the previous action are cleared before the new one runs.
        _state.value = _state.value.copy(busy = true, error = null, errorDialog = null)
        try { block() } catch (error: Exception) {
            if (error is FleetApiException && error.errorCode in FORCED_LOGOUT_CODES) forceLogout(error.errorCode!!) else {
                // The session is kept only when a token is stored and the error is not an HTTP
                // 401.
                val shouldRetainSession = app.tokenStore.read() != null && !(error is FleetApiException && error.statusCode == 401)
                // Example: a network error while on the Loading screen gives the login screen with
                // the error text; the same error on the driver screen gives a dialog titled
                // errorTitle, or "Something went wrong" when none was passed.
                _state.value = if (!shouldRetainSession || initial) {
                    FleetUiState(screen = FleetScreen.Login, error = error.message ?: "Please log in again.")
                } else if (errorTitle != null || _state.value.screen is FleetScreen.Driver || _state.value.screen is FleetScreen.CompanyAdmin) {
                    _state.value.copy(screen = _state.value.screen, busy = false, error = null, errorDialog = FleetErrorDialog(errorTitle ?: "Something went wrong", error.message ?: "Something went wrong."))
                } else {
                    // Without a title and outside the driver and admin screens, the error is shown
                    // inline through the error field.
                    _state.value.copy(screen = _state.value.screen, busy = false, error = error.message ?: "Something went wrong.")
                }
            }
        } finally { if (_state.value.busy) _state.value = _state.value.copy(busy = false) }
    } }

    /**
     * stopService ends the service whatever action the intent carries.
     */
    private fun stopTracking() {
        app.stopService(Intent(app, LocationTrackingService::class.java).setAction("com.ralvitec.fleet.STOP_TRACKING"))
    }

    private suspend fun unregisterPushToken() {
        // Without a stored session nothing is sent.
        if (app.tokenStore.read() == null) return
        try {
            app.api.fleetRequest(
                "/api/fleet/mobile/push-token",
                "DELETE",
                JSONObject().put("installationId", app.tokenStore.installationId()),
            )
        } catch (_: Throwable) {
            // Failures are ignored.
        }
    }

    /**
     * Stops tracking and logs out locally before showing the notice.
     */
    private fun forceLogout(reason: String) {
        stopTracking()
        app.api.logout()
        showForcedLogout(reason)
    }

    private fun showForcedLogout(reason: String) {
        // Codes without their own branch, such as ACCOUNT_REMOVED, COMPANY_RESTRICTED or
        // ACCOUNT_DEACTIVATED, get the generic "Access restricted" notice.
        val notice = when (reason) {
            "DRIVER_REMOVED" -> ForcedLogoutNotice("Driver access removed", "Your company has removed your driver access.")
            "ACTIVATION_REQUIRED" -> ForcedLogoutNotice("Account activation required", "Your login was reset. Use the new six-digit invitation code supplied by your administrator.")
            "DEVICE_LOGIN_REQUIRED", "DEVICE_SESSION_REVOKED" -> ForcedLogoutNotice(
                "Device access ended",
                "This account was logged out from the registered device. Log in again or contact your administrator if the account is active elsewhere.",
            )
            "ADMIN_REMOVED" -> ForcedLogoutNotice("Administrator access removed", "Your Company Administrator access has been removed.")
            "COMPANY_DISSOLVED" -> ForcedLogoutNotice(
                "Company account closed",
                "Your company has been dissolved and Fleet access has ended.",
            )
            else -> ForcedLogoutNotice(
                "Access restricted",
                "Access to this Fleet account is restricted. Contact support at vendor.example/contact.",
            )
        }
        // The whole state is replaced, so only the Login screen and the notice remain.
        _state.value = FleetUiState(
            screen = FleetScreen.Login,
            forcedLogout = notice,
        )
    }
    /**
     * work and checkAccess look up error codes here to choose a forced logout over an ordinary
     * error.
     */
    companion object {
        // Server error codes that end the current session.
        internal val FORCED_LOGOUT_CODES = setOf(
            "ACCOUNT_REMOVED",
            "ACTIVATION_REQUIRED",
            "ACCESS_RESTRICTED",
            "COMPANY_DISSOLVED",
            "COMPANY_RESTRICTED",
            "DRIVER_REMOVED",
            "DRIVER_RESTRICTED",
            "ADMIN_REMOVED",
            "DEVICE_LOGIN_REQUIRED",
            "DEVICE_SESSION_REVOKED",
            "ACCOUNT_DEACTIVATED",
            "COMPANY_DEACTIVATED",
        )
    }
}
