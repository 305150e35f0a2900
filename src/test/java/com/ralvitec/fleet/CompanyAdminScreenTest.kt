/*
 * Robolectric Compose tests that drive MainActivity as a logged-in company administrator against
 * FleetStubServer and check both the screen and the stub's stored JSON. Each test taps by visible
 * text and waits with until for the server or UI to settle. It reads the outside activities the
 * app starts through Robolectric's shadow of the application. Tests that need a driver and a
 * completed job call seedDriver first; the others begin from an empty company.
 */
package com.ralvitec.fleet

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.ralvitec.fleet.stubs.FleetStubServer
import com.ralvitec.fleet.stubs.FleetTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The qualifiers give every test in the class a 411 by 1600 dp screen.
 */
@RunWith(FleetTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class CompanyAdminScreenTest {
    private lateinit var server: FleetStubServer
    private val app get() = RuntimeEnvironment.getApplication() as FleetApplication
    private val rule = createAndroidComposeRule<MainActivity>()

    /** The server starts and the administrator logs in (greeting lorry already seen) before MainActivity opens. */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Runs before the activity rule, so the server and the stored session exist before
        // MainActivity first composes. The chain stops the server only after the activity rule has
        // finished.
        override fun before() {
            server = FleetStubServer.start()
            server.lorryEvents += JSONObject().put("user_id", server.admin["id"]).put("type", "greeting").put("action", "seen").put("recorded_at", Instant.now().toString())
            // Logs in through the app's own API, so the token store already holds the admin
            // session.
            runBlocking { app.api.login(FleetStubServer.ADMIN_EMAIL, FleetStubServer.ADMIN_PASSWORD) }
        }
        override fun after() = server.stop()
    }).around(rule)

    /**
     * waitForIdle lets pending compositions and coroutines settle before each check; the wait
     * fails after 10 seconds.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }
    private fun shown(text: String) = until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Clicks the last exact-text match. That picks a dialog's confirm button over the button that
     * opened the dialog, as with the two Delete POD taps.
     */
    private fun tap(text: String) { shown(text); rule.onAllNodes(hasText(text)).onLast().performClick() }
    /**
     * Pops the recorded start, so each call consumes one started activity in order.
     */
    private fun started(): Intent { until { shadowOf(app).peekNextStartedActivity() != null }; return shadowOf(app).nextStartedActivity }

    /** A driver with a device and a last position, and one completed job with a POD, as the stand-in holds them. */
    private fun seedDriver(): JSONObject {
        val id = "d1"
        server.drivers[id] = JSONObject().put("id", id).put("role", "driver").put("full_name", "Ana Driver").put("email", "ana@contoso.example")
            .put("vehicle_registration", "AB12 CDE").put("status", "active").put("activated", true).put("_device", "phone-1").put("device_name", "Pixel 8")
            .put("last_location", JSONObject().put("latitude", 53.8).put("longitude", -1.55).put("recorded_at", Instant.now().toString()))
        // The POD bytes only need to exist at pod_path for View POD and Share POD.
        server.files["journeys/j1/pod/p.pdf"] = "%PDF-1.4 pod".toByteArray()
        server.journeys["j1"] = JSONObject().put("id", "j1").put("driver_id", id).put("status", "completed").put("assigned", true)
            .put("company_label", "Tesco").put("job_reference", "J1").put("destination_postcode", "LS1 4AP").put("created_at", Instant.now().toString())
            .put("recipient_name", "Bob").put("pod_available", true).put("pod_path", "journeys/j1/pod/p.pdf").put("pod_customer_opens", 1)
            .put("documents", JSONArray()).put("tracking_links", JSONArray())
        tap("↻ Refresh")
        shown("Ana Driver")
        return server.drivers.getValue(id)
    }

    @Test fun addDriverShowsInvitationThenActivityAndLogOut() {
        // Both empty-state texts show on a fresh admin screen before any driver exists.
        shown("No drivers yet. Add the first driver above.")
        shown("No activity notifications yet.")
        tap("Add driver")
        listOf("Full name" to "Ben Haul", "Email" to "ben@contoso.example", "Vehicle registration" to "xy34 zzz")
            .forEach { (field, value) -> rule.onNodeWithText(field).performTextInput(value) }
        tap("Create and show code")
        until { server.drivers.size == 1 }
        val driver = server.drivers.values.single()
        // The lower-case registration that was typed is stored in upper case.
        assertEquals("XY34 ZZZ", driver.getString("vehicle_registration"))
        // The access check rebuilds the state without the invitation; the dialog keeps it.
        val model = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        // Waits until the model holds the invitation and no call is in flight before moving the
        // clock.
        until { !model.state.value.busy && model.state.value.activation != null }
        // Moves the compose clock 31 seconds, so the next check sees activation cleared while the
        // dialog still shows the code.
        rule.mainClock.advanceTimeBy(31_000)
        until { model.state.value.activation == null }
        shown("Six-digit invitation code: ${driver.getString("_code")}")
        tap("Copy invitation details")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The copied text must hold both the invitation code and the driver's email.
        assertEquals(true, driver.getString("_code") in clip && "ben@contoso.example" in clip)
        tap("Done")
        shown("XY34 ZZZ · active")

        server.notifications += JSONObject().put("id", "n1").put("message", "Ben Haul activated their account.").put("created_at", Instant.now().toString()).put("read", false)
        tap("↻ Refresh")
        shown("Ben Haul activated their account.")
        tap("Mark all read")
        // Mark all read must reach the server, not only the list on screen.
        until { server.notifications.single().getBoolean("read") }

        // Logging out returns to a login-side screen, clears the stored token and removes the
        // admin's device from the stub.
        tap("Log out")
        shown("Activate your account")
        assertEquals(null, app.tokenStore.read())
        assertEquals(false, server.admin.has("_device"))
    }

    @Test fun driverDetailManagesTheDriver() {
        val driver = seedDriver()
        tap("Ana Driver")
        // The status switch is the last toggleable on the driver detail; turning it off sets the
        // stub's status to disabled.
        rule.onAllNodes(isToggleable()).onLast().performClick()
        until { rule.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().size == 1 }
        assertEquals("disabled", driver.getString("status"))
        tap("Reset activation")
        until { driver.has("_code") }
        shown("Six-digit invitation code: ${driver.getString("_code")}")
        tap("Done")
        tap("Open location")
        // The geo URI repeats the last position as both the point and the query.
        assertEquals("geo:53.8,-1.55?q=53.8,-1.55", started().dataString)
        tap("Log out registered device")
        shown("Log out this device?")
        tap("Log out device")
        // Logging out the device blanks device_name on the stub.
        until { driver.getString("device_name") == "" }
        shown("No registered device")
        tap("Remove driver")
        shown("Remove driver?")
        tap("Remove")
        until { server.drivers.isEmpty() }
        shown("No drivers yet. Add the first driver above.")
    }

    @Test fun postedJobAndAccurateEta() {
        val driver = seedDriver()
        tap("Ana Driver")
        listOf("Company label" to "Asda", "Job reference" to "J2", "Destination postcode" to "M1 1AE")
            .forEach { (field, value) -> rule.onNodeWithText(field).performTextInput(value) }
        tap("Post job")
        until { server.journeys.size == 2 }
        val posted = server.journeys.values.last()
        // The posted job belongs to d1, starts planned and assigned, and has the typed postcode.
        assertEquals(listOf("d1", "planned", true, "M1 1AE"), listOf("driver_id", "status", "assigned", "destination_postcode").map(posted::get))
        tap("← Back")
        // The job card text is staff name, postcode and status joined by dots, as CompactJobCard
        // builds it.
        shown("Ana Driver · M1 1AE · planned")
        rule.onAllNodes(hasText("Accurate ETA"))[0].performClick()
        // Accurate ETA on the first job card records presence_requested_at on the driver.
        until { driver.has("presence_requested_at") }
    }

    @Test fun jobDetailLinksPodAndRemoval() {
        seedDriver()
        val job = server.journeys.getValue("j1")
        tap("Ana Driver · LS1 4AP · completed")
        tap("Share customer tracking link")
        until { job.getJSONArray("tracking_links").length() == 1 }
        val url = job.getJSONArray("tracking_links").getJSONObject(0).getString("url")
        // The share chooser wraps the send intent, whose EXTRA_TEXT must be the new link's url.
        assertEquals(url, started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        tap("↻ Refresh")
        shown("Customer link: $url")
        tap("Revoke customer link")
        until { job.getJSONArray("tracking_links").length() == 0 }
        tap("View POD")
        // View POD starts ACTION_VIEW typed application/pdf; Share POD starts a chooser.
        assertEquals("application/pdf", started().type)
        tap("Share POD")
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        tap("Allow one new customer view")
        shown("Allow one new customer view?")
        tap("Allow one view")
        // Allowing one view resets the stub's opens counter from 1 to 0.
        until { job.getInt("pod_customer_opens") == 0 }
        tap("Delete POD")
        shown("Delete this POD?")
        // This second Delete POD tap hits the dialog's confirm button, which tap picks through
        // onLast.
        tap("Delete POD")
        until { !job.getBoolean("pod_available") }
        tap("Permanently remove job")
        shown("Permanently remove this job?")
        tap("Remove permanently")
        until { server.journeys.isEmpty() }
        shown("Job J1 was removed.")
    }

    /**
     * Native graphics mode makes Bitmap.compress produce real PNG bytes for the logo upload.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun companySettingsAndLogo() {
        tap("Company settings")
        shown("Tracking and POD settings")
        rule.onNodeWithText("Location interval (minutes)").performTextReplacement("10")
        // The second toggle inside the dialog is the one the final assertion reads as
        // requirePodSignature.
        rule.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[1].performClick()
        tap("Upload or replace company logo")
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        // The picker asks for any image through ACTION_GET_CONTENT; the test answers with a file
        // URI to an 80 by 40 PNG.
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*"), listOf(picker.intent.action, picker.intent.type))
        val logo = File(app.cacheDir, "logo.png").apply { writeBytes(ByteArrayOutputStream().also { Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()) }
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(logo)))
        until { server.company.getString("logoUrl").isNotEmpty() }
        // The header's logo Image appears once the uploaded logoUrl reaches the app.
        until { rule.onAllNodes(hasContentDescription("Company logo")).fetchSemanticsNodes().isNotEmpty() }
        tap("Remove company logo")
        // Removing the logo empties logoUrl and deletes the stored file.
        until { server.company.getString("logoUrl").isEmpty() && server.files.isEmpty() }
        tap("Save")
        val settings = server.company.getJSONObject("settings")
        // The interval typed earlier reaches the server only after Save.
        until { settings.getInt("locationUpdateIntervalMinutes") == 10 }
        assertEquals(true, settings.getBoolean("requirePodSignature"))
    }
}
