/*
 * Launches MainActivity under Robolectric and checks sign-in, the update check, stored sessions
 * and forced-logout notices, activation, password change, refresh triggers, access checks, the
 * header and push-token handling. Each test first sets server state or a stored session, then
 * calls launch() itself, because the empty compose rule attaches to whatever activity is started.
 * Helpers find nodes by text, replace field contents, tap clickable nodes and read the next
 * started intent, unwrapping a chooser. Scenarios are collected and closed in @After before the
 * server stops.
 */
package com.ralvitec.fleet

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.ralvitec.fleet.stubs.FleetStubServer
import com.ralvitec.fleet.stubs.FleetStubServer.Companion.ADMIN_EMAIL
import com.ralvitec.fleet.stubs.FleetStubServer.Companion.ADMIN_PASSWORD
import com.ralvitec.fleet.stubs.FleetTestRunner
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Start, sign-in and the shell around the signed-in screens, each from MainActivity against the server stand-in. */
@RunWith(FleetTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FleetAppTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a freshly started server
     * before its body runs.
     */
    private val server = FleetStubServer.start()
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<FleetApplication>()

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /**
     * Scenarios are closed before the server stops.
     */
    @After fun stop() { scenarios.forEach { it.close() }; server.stop() }

    /** Firebase's delivery is the host's: the service gets the message or token as Firebase would hand it on. */
    private fun messaging() = Robolectric.buildService(FleetMessagingService::class.java).create().get()
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    /**
     * Substring match, polled for up to 10 seconds.
     */
    private fun see(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Only a node that accepts text and shows the label matches; replacement clears whatever was
     * in the field before.
     */
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    /**
     * Requiring a click action skips nodes that show the same text but are not buttons.
     */
    private fun tap(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    private fun startedIntent(): Intent {
        // Advances the Compose clock one frame per poll, so the code that starts the activity can
        // run.
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeByFrame(); shadowOf(app).peekNextStartedActivity() != null }
        // If the intent is a chooser, its inner EXTRA_INTENT is returned; otherwise the intent
        // itself.
        return shadowOf(app).nextStartedActivity.let { it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: it }
    }

    /** An invited driver, through the administrator's own requests; returns the invitation code. */
    private fun inviteDriver(): String = runBlocking {
        app.api.login(ADMIN_EMAIL, ADMIN_PASSWORD)
        val body = JSONObject().put("fullName", "Ana Driver").put("email", "ana@contoso.example").put("vehicleRegistration", "AB12 CDE")
        // Logs out afterwards, so the next launch starts signed out.
        app.api.fleetRequest("/api/fleet/mobile/drivers", "POST", body).getJSONObject("activation").getString("code").also { app.api.logout() }
    }

    @Test fun wrongPasswordStaysOnLoginAndTheRightOneOpensTheAdminScreen() {
        launch()
        see("Activate your account")
        type("Email", ADMIN_EMAIL); type("Password", "wrong"); tap("Log in")
        see("Invalid login credentials")
        // The failed login leaves the login screen showing.
        rule.onNodeWithText("Activate your account").assertExists()
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement(ADMIN_PASSWORD)
        tap("Log in")
        see("Contoso Haulage")
        // The stored session carries the admin role.
        assertEquals("company_admin", app.tokenStore.read()!!.role)
    }

    @Test fun startChecksTheVersionAndOffersTheUpdate() {
        // Sets the server's minimum code so that start offers the update.
        server.version.put("minimumCode", 8)
        launch()
        see("Update now"); tap("Update now")
        // The opened link must be the server's updateUrl.
        assertEquals(server.version.getString("updateUrl"), startedIntent().dataString)
    }

    @Test fun storedSessionOpensItsScreenAndAStoredNoticeTheForcedLogout() {
        runBlocking { app.api.login(ADMIN_EMAIL, ADMIN_PASSWORD) }
        // use closes this first scenario before the forced logout is stored.
        launch().use { see("Contoso Haulage") }
        // The notice is stored before the next launch, which must show it once; after OK, the
        // login screen remains.
        app.tokenStore.forceLogout("DRIVER_REMOVED", "")
        launch()
        see("Driver access removed"); tap("OK")
        rule.onNodeWithText("Driver access removed").assertDoesNotExist()
        rule.onNodeWithText("Log in").assertExists()
    }

    @Test fun activationChecksTheCodeThenSetsThePassword() {
        val code = inviteDriver()
        launch()
        see("Activate your account"); tap("Activate your account")
        // A code that does not match must be rejected before the real one is tried.
        type("Email", "ana@contoso.example"); type("Six-digit invitation code", "000000"); tap("Check code")
        see("does not match")
        tap("Activate your account")
        type("Email", "ana@contoso.example"); type("Six-digit invitation code", code); tap("Check code")
        see("Ana Driver")
        type("Choose a password", "drive-safe-1"); tap("Activate")
        see("Log in now")
        // The one driver on the server is now marked activated.
        assertTrue(server.drivers.values.single().getBoolean("activated"))
        tap("Log in now")
        rule.onNodeWithText("Log in now").assertDoesNotExist()
    }

    @Test fun changePasswordShowsTheServersAnswerOrItsError() {
        runBlocking { app.api.login(ADMIN_EMAIL, ADMIN_PASSWORD) }
        launch()
        see("Change my password")
        tap("Change my password")
        type("Current password", "wrong"); type("New password", "Contoso-Admin-2"); tap("Change password")
        // A wrong current password shows the generic error, which Close dismisses.
        see("Something went wrong"); tap("Close")
        rule.onNodeWithText("Something went wrong").assertDoesNotExist()
        tap("Change my password")
        type("Current password", ADMIN_PASSWORD); type("New password", "Contoso-Admin-2"); tap("Change password")
        see("Password changed."); tap("Dismiss")
        // The final login uses the new password, so the change must have reached the server.
        runBlocking { app.api.logout(); app.api.login(ADMIN_EMAIL, "Contoso-Admin-2") }
    }

    @Test fun refreshComesFromTheButtonAPushMessageAndTheIdleTimer() {
        runBlocking { app.api.login(ADMIN_EMAIL, ADMIN_PASSWORD) }
        launch()
        see("Contoso Haulage")
        server.company.put("name", "Contoso Freight"); tap("↻ Refresh"); see("Contoso Freight")
        // An empty push message alone triggers the refresh.
        server.company.put("name", "Contoso Logistics"); messaging().onMessageReceived(RemoteMessage.Builder("fleet@fcm.googleapis.com").build()); see("Contoso Logistics")
        server.company.put("name", "Contoso Roads")
        // 61 seconds of the test clock pass with no input, and the idle refresh must pick up the
        // new name.
        rule.mainClock.advanceTimeBy(61_000); see("Contoso Roads")
    }

    @Test fun accessCheckLogsOutADisabledDriver() {
        app.signInDriver()
        launch()
        see("Contoso Haulage")
        server.drivers.values.single().put("status", "disabled")
        // The broadcast is limited to the app's package; the app then sees the driver's disabled
        // status.
        app.sendBroadcast(Intent("com.ralvitec.fleet.ACCESS_CHANGED").setPackage(app.packageName))
        see("Access restricted"); tap("Contact support")
        assertEquals("https://vendor.example/contact", startedIntent().dataString)
        // The stored session is cleared once access is restricted.
        assertEquals(null, app.tokenStore.read())
    }

    @Test fun headerShowsTheLogoAndTheSoundsSwitchAndTheLorryOpensItsLink() {
        runBlocking { app.api.login(ADMIN_EMAIL, ADMIN_PASSWORD) }
        server.files["logos/l.png"] = app.resources.openRawResource(R.drawable.kvl_software_logo).readBytes()
        server.company.put("_logo", "logos/l.png").put("logoUrl", server.base + "/public/logos/l.png")
        // Seeds a seen greeting event for the admin; the list is cleared before the refresh below.
        server.lorryEvents += JSONObject().put("user_id", server.admin["id"]).put("type", "greeting").put("action", "seen").put("recorded_at", java.time.Instant.now().toString())
        launch()
        see("Contoso Haulage")
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Company logo")).fetchSemanticsNodes().isNotEmpty() }
        // Toggling the one switch must turn sounds off in the stored preferences.
        rule.onNode(isToggleable()).performClick()
        assertFalse(FleetExperiencePreferences.soundsEnabled(app))
        server.lorryEvents.clear()
        // With autoAdvance off, the clock is moved by hand 500 ms per poll until the lorry node
        // appears.
        rule.mainClock.autoAdvance = false
        tap("↻ Refresh")
        val lorry = hasContentDescription("Tap the Contoso Haulage lorry", substring = true)
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeBy(500); rule.onAllNodes(lorry).fetchSemanticsNodes().isNotEmpty() }
        // The click is sent as a semantics action on the lorry node.
        rule.onNode(lorry).performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("https://contoso.example/", startedIntent().dataString)
        // Both seen and clicked events must be recorded again after the clear.
        rule.waitUntil(10_000) { server.lorryEvents.map { it.getString("action") }.containsAll(listOf("seen", "clicked")) }

    }

    @Test fun pushTokenIsRegisteredWithTheSessionAndRemovedAtLogout() {
        runBlocking { app.api.login(ADMIN_EMAIL, ADMIN_PASSWORD) }
        messaging().onNewToken("push-1")
        // Registering the new token needs the stored session from the login above.
        rule.waitUntil(10_000) { server.pushTokens.values.any { it.getString("token") == "push-1" } }
        // Calls logout directly on the activity's view model, not through the UI.
        launch().onActivity { ViewModelProvider(it)[MainViewModel::class.java].logoutAdmin() }
        see("Log in")
        // The string form of an empty collection, so no token is left after logout.
        assertEquals("{}", server.pushTokens.toString())
    }
}
