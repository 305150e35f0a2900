/*
 * Drives the signed-in driver's screen in MainActivity under Robolectric, against a stub fleet
 * server, and checks both the UI and the server records it changes. A rule chain prepares
 * everything before the activity rule launches MainActivity: it starts the server, seeds one
 * driver, grants location permission, sets a GPS fix and logs in. Small helpers poll the Compose
 * tree for text, and tap nodes either anywhere or only inside a dialog. openJob creates a journey
 * through the app's own API and forces its status on the server record before the UI refreshes.
 * Each test then reads journeys, documents, files, locations or started intents to confirm the
 * effect.
 */
package com.ralvitec.fleet

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeDown
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ralvitec.fleet.stubs.FleetStubServer
import com.ralvitec.fleet.stubs.FleetTestRunner
import com.ralvitec.fleet.stubs.RasterPdfDocumentShadow
import com.ralvitec.fleet.tracking.LocationTrackingService
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(FleetTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [RasterPdfDocumentShadow::class])
class DriverScreenTest {
    /**
     * A getter rather than a stored value, so the application is looked up again on every use.
     */
    private val app get() = RuntimeEnvironment.getApplication() as FleetApplication
    /**
     * Assigned in the rule's before(), so any use before the chain has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var server: FleetStubServer
    /**
     * The same instance is put into server.drivers, and workTrackingStartsAndEndWorkLogsOut later
     * reads it directly rather than through the map.
     */
    private val driver = JSONObject().put("id", "d1").put("role", "driver").put("full_name", "Dana Driver").put("email", "dana@contoso.example")
        .put("status", "active").put("activated", true).put("device_name", "").put("_password", "Dana-Pass-1")
    /**
     * Not annotated as a rule on its own: it only runs inside the chain, so the setup in before()
     * has finished before MainActivity launches.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    /** A driver with a stored session and a location fix, before MainActivity starts. */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Started first, because the login at the end of before() has to reach it.
            server = FleetStubServer.start()
            server.drivers["d1"] = driver
            // Granted before launch, so the screen finds location access already allowed.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // The fix is stamped with the current clock rather than left at time zero.
            locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.12; time = System.currentTimeMillis() })
            // Blocking, so the stored session exists before the activity rule starts MainActivity.
            runBlocking { app.api.login("dana@contoso.example", "Dana-Pass-1") }
        }
        // ExternalResource calls after() even when the test fails, so the server is stopped in
        // every case.
        override fun after() = server.stop()
    }).around(rule)

    /**
     * Exact match unless substring is true; true as soon as at least one node carries the text.
     */
    private fun has(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 10 seconds; on timeout waitUntil throws and the test fails.
     */
    private fun await(text: String, substring: Boolean = false) = rule.waitUntil(10_000) { has(text, substring) }
    /**
     * Lets Compose go idle before each check, so recompositions caused by server replies have
     * settled first.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); check() }
    /**
     * With inDialog, only a node that has a dialog ancestor matches; "End work" and "Cancel job"
     * show on both the screen and the confirm dialog, and onFirst could pick the screen's button.
     */
    private fun tap(text: String, inDialog: Boolean = false) {
        await(text)
        val node = if (inDialog) rule.onNode(hasText(text) and hasAnyAncestor(isDialog())) else rule.onAllNodesWithText(text).onFirst()
        // performScrollTo throws when no scrollable parent exists, and runCatching ignores that
        // case.
        runCatching { node.performScrollTo() }
        node.performClick()
    }
    /**
     * The !! throws if the server has no journey with that id.
     */
    private fun status(id: String) = server.journeys[id]!!.getString("status")

    /** A job of the driver's in the given status, shown after a refresh and opened. */
    private fun openJob(status: String, reference: String, refresh: () -> Unit = { tap("↻ Refresh") }): String {
        // Waiting for this button confirms the driver screen has loaded before the journey is
        // created.
        await("Start new job")
        val body = JSONObject().put("companyLabel", "Acme").put("jobReference", reference).put("destinationPostcode", "M1 1AA")
        // Creates the journey through the app's API instead of the form, and returns its id from
        // the response's journey object.
        val id = runBlocking { app.api.fleetRequest("/api/fleet/mobile/journeys", "POST", body) }.getJSONObject("journey").getString("id")
        // Overwrites the status straight on the server record, so the job appears in that state
        // without going through the UI.
        server.journeys[id]!!.put("status", status)
        // The default taps the refresh button; callers can pass a pull-down swipe, or seed server
        // data before refreshing.
        refresh()
        tap(reference)
        return id
    }

    /**
     * Writes a solid blue JPEG at quality 90 into cacheDir under the given name and returns the
     * file.
     */
    private fun jpeg(name: String, width: Int = 64, height: Int = 48) = File(app.cacheDir, name).apply {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        writeBytes(ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray())
    }

    @Test fun workTrackingStartsAndEndWorkLogsOut() {
        await("Work tracking is active. Pull down to check for assigned jobs. Tracking stops when you tap End work.")
        // Robolectric only records the start and the stop: the service is run as the host would.
        val service = Robolectric.buildService(LocationTrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Exactly one location must reach the server while the service is running.
        until { server.locations.size == 1 }
        tap("End work")
        // The second tap confirms inside the dialog.
        tap("End work", inDialog = true)
        await("Work ended. Drive safely.")
        // After End work, the driver record's _device field is empty.
        assertEquals("", driver.optString("_device"))
        // The recorded stop must be for the tracking service.
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // Ten minutes of main-looper time pass after destroy; the count must still be 1, so no
        // further location was posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertEquals(1, server.locations.size)
    }

    @Test fun startNewJobRoutesFromCurrentLocation() {
        tap("Start new job")
        await("Enter the destination postcode.", substring = true)
        // The first attempt with empty fields shows a validation message, which Close dismisses
        // before the form is filled.
        tap("Close")
        rule.onNodeWithText("Company").performTextInput("Acme")
        rule.onNodeWithText("Job reference").performTextInput("PO-77")
        rule.onNodeWithText("Destination postcode").performTextInput("M1 1AA")
        tap("Start new job")
        // singleOrNull gives null while there are zero or several journeys, so the wait only
        // passes for exactly one active journey.
        until { server.journeys.values.singleOrNull()?.optString("status") == "active" }
        // Builds the expected text from the server's distance_miles using Kotlin's Double form;
        // for example, 12.0 gives "Job started: 12.0 miles.".
        await("Job started: ${server.journeys.values.single().getDouble("distance_miles")} miles.")
        await("PO-77")
    }

    @Test fun assignedJobIsStartedPausedNavigatedAndCancelled() {
        // The refresh here swipes down on the first scrollable node (pull to refresh) instead of
        // tapping the button.
        val id = openJob("planned", "PO-1") { rule.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() } }
        tap("Start job")
        until { status(id) == "active" }
        tap("Pause job")
        until { status(id) == "paused" }
        tap("Open navigation")
        val navigation = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, navigation.action)
        // The space in the postcode is encoded as %20 in the geo query.
        assertEquals("geo:0,0?q=M1%201AA", navigation.dataString)
        tap("Cancel job")
        // Keep job closes the dialog, and the status must stay paused.
        tap("Keep job")
        assertEquals("paused", status(id))
        tap("Cancel job")
        tap("Cancel job", inDialog = true)
        until { status(id) == "cancelled" }
        tap("← Back")
        await("Start new job")
    }

    @Test fun galleryAndCameraPicturesAreUploadedAndDeleted() {
        val id = openJob("active", "PO-2")
        val documents = { server.journeys[id]!!.getJSONArray("documents") }
        val activity = shadowOf(rule.activity)
        tap("Gallery")
        val pick = activity.nextStartedActivityForResult
        // Both files are the same size and the same solid colour, so their bytes match and one
        // counts as a duplicate: 1 uploaded, 1 skipped.
        val picked = ClipData.newRawUri("", Uri.fromFile(jpeg("a.jpg", 3000, 2000))).apply { addItem(ClipData.Item(Uri.fromFile(jpeg("b.jpg", 3000, 2000)))) }
        rule.runOnUiThread { activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = picked }) }
        await("1 picture(s) uploaded. 1 duplicate(s) were skipped.", substring = true)
        // 3000x2000 is scaled to 1600 wide, and 2000 × 1600 / 3000 = 1066.67 is stored as 1066.
        assertEquals("1600x1066", documents().getJSONObject(0).run { "${get("width")}x${get("height")}" })
        tap("Delete")
        until { documents().length() == 0 }

        tap("Camera")
        val shot = activity.nextStartedActivityForResult
        // Reads the output URI that the app passed in the camera intent.
        val output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Acts as the camera app: writes a JPEG under cacheDir/camera, named after the URI's last
        // path segment.
        jpeg("camera/${output.lastPathSegment}")
        // The result intent is null because the picture comes back through EXTRA_OUTPUT, not the
        // result data.
        rule.runOnUiThread { activity.receiveResult(shot.intent, Activity.RESULT_OK, null) }
        // The camera picture is queued rather than uploaded at once.
        await("1 picture(s) waiting to upload.")
        // Work tagged pod-<id> runs under the WorkManager test driver only after its constraints
        // are marked as met.
        WorkManager.getInstance(app).getWorkInfosByTag("pod-$id").get().forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        // Passes once the server holds the document and the pending notice has gone.
        until { documents().length() == 1 && !has("1 picture(s) waiting to upload.") }
    }

    @Test fun completingJobEnforcesSettingsAndStoresSignedPod() {
        // With both settings on, completion fails first without a name, then without a signature,
        // and succeeds only on the third attempt.
        server.company.getJSONObject("settings").put("requirePodRecipientName", true).put("requirePodSignature", true)
        val id = openJob("active", "PO-3")
        server.files["journeys/$id/p.jpg"] = jpeg("p.jpg").readBytes()
        // Seeds a document whose bytes the server can serve, so the PDF has a picture to include.
        server.journeys[id]!!.getJSONArray("documents").put(JSONObject().put("id", "doc1").put("original_name", "p.jpg").put("_path", "journeys/$id/p.jpg"))
        tap("Complete job and finalise POD")
        tap("Complete and create PDF", inDialog = true)
        await("Enter the recipient's name.", substring = true)
        tap("Close")
        tap("Complete job and finalise POD")
        rule.onNodeWithText("Recipient name").performTextInput("Ann Smith")
        tap("Complete and create PDF", inDialog = true)
        await("The recipient's signature is required.", substring = true)
        tap("Close")
        tap("Complete job and finalise POD")
        rule.onNodeWithText("Recipient name").performTextInput("Ann Smith")
        tap("Add signature")
        // A swipe from the left edge to the centre draws one stroke on the pad.
        rule.onNodeWithTag("signature").performTouchInput { swipe(centerLeft, center) }
        // The pad forces landscape while open; after Save the orientation must return to
        // unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rule.activity.requestedOrientation)
        tap("Save")
        await("Remove signature")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
        tap("Complete and create PDF", inDialog = true)
        until { status(id) == "completed" }
        val journey = server.journeys[id]!!
        assertEquals("Ann Smith", journey["recipient_name"])
        assertTrue(journey.getBoolean("signature_captured"))
        val pdf = server.files[journey.getString("pod_path")]!!
        assertEquals("%PDF", String(pdf, 0, 4))
        // ISO_8859_1 maps every byte to one char, so binary streams cannot break the decoding; the
        // trailing " /" keeps /Pages objects out of the count of two page objects.
        assertEquals(2, Regex("/Type /Page /").findAll(String(pdf, Charsets.ISO_8859_1)).count())
        await("View POD")
    }

    @Test fun completedJobPodIsViewedAndShared() {
        // The lambda seeds a PDF file and marks the POD available before tapping refresh.
        openJob("completed", "PO-4") {
            val id = server.journeys.keys.single()
            server.files["journeys/$id/pod/p.pdf"] = "%PDF-1.4 test".toByteArray()
            server.journeys[id]!!.put("pod_path", "journeys/$id/pod/p.pdf").put("pod_available", true)
            tap("↻ Refresh")
        }
        // Each of the two passes must again start both the view and the share intent.
        repeat(2) {
            tap("View POD")
            // The viewer opens asynchronously, so this polls until an activity has been recorded.
            until { shadowOf(app).peekNextStartedActivity() != null }
            val view = shadowOf(app).nextStartedActivity
            assertEquals("application/pdf", view.type)
            // Reading through the content resolver checks that the granted URI serves the server's
            // exact bytes.
            assertEquals("%PDF-1.4 test", app.contentResolver.openInputStream(view.data!!)!!.use { String(it.readBytes()) })
            tap("Share POD")
            until { shadowOf(app).peekNextStartedActivity() != null }
            // Share goes through a chooser, so the recorded action is ACTION_CHOOSER.
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        }
    }
}
