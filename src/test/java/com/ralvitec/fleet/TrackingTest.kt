/*
 * Robolectric tests of background location tracking for a signed-in driver, run against a fresh
 * FleetStubServer for each test. Setup sets the company's update interval to 2 minutes and signs
 * Ana in. It then grants fine location, feeds a first GPS fix and waits until MainViewModel shows
 * the driver screen. Each test starts work through the view model and builds the
 * LocationTrackingService whose start Robolectric recorded. It then advances the paused main
 * looper's clock to check when positions are posted. waitFor polls while idling the main looper,
 * so main-thread callbacks keep running during each wait.
 */
package com.ralvitec.fleet

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.ralvitec.fleet.stubs.FleetStubServer
import com.ralvitec.fleet.stubs.FleetTestRunner
import com.ralvitec.fleet.tracking.LocationTrackingService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Ana, added by the stand-in's administrator and activated, is logged in on this device. */
internal fun FleetApplication.signInDriver(): JSONObject = runBlocking {
    // The administrator login is needed because only the administrator may POST drivers; that
    // answer carries the six-digit activation code read on the next lines.
    api.login(FleetStubServer.ADMIN_EMAIL, FleetStubServer.ADMIN_PASSWORD)
    val invite = JSONObject().put("fullName", "Ana Driver").put("email", "ana@contoso.example")
    val code = api.fleetRequest("/api/fleet/mobile/drivers", "POST", invite).getJSONObject("activation").getString("code")
    api.releaseDevice()
    api.logout()
    // Activation sets the password to drive-safe-1, which the login below must match; the server
    // refuses passwords shorter than 8 characters.
    api.activate("ana@contoso.example", code, "drive-safe-1")
    api.login("ana@contoso.example", "drive-safe-1")
}

/**
 * Makes at most 400 attempts about 25 ms apart, roughly 10 seconds in all, and returns the first
 * non-null value; otherwise it throws an AssertionError naming what was awaited.
 */
internal fun <T : Any> waitFor(what: String, value: () -> T?): T {
    repeat(400) { value()?.let { return it }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
    throw AssertionError("Timed out waiting for $what")
}

@RunWith(FleetTestRunner::class)
class TrackingTest {
    private val app get() = ApplicationProvider.getApplicationContext<FleetApplication>()
    private val main get() = shadowOf(Looper.getMainLooper())
    private lateinit var server: FleetStubServer
    private lateinit var model: MainViewModel

    @Before fun driverOnShift() {
        server = FleetStubServer.start()
        // The stub answers POST location with minutes * 60, so 2 here gives the 120 seconds that
        // both tests wait for.
        server.company.getJSONObject("settings").put("locationUpdateIntervalMinutes", 2)
        app.signInDriver()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Seeds the first fix; the first test expects this latitude, 53.8008, in the first posted
        // position.
        moveTo(53.8008, -1.5491)
        model = MainViewModel(app)
        // A failed cast gives null, so this keeps polling until the view model switches to the
        // driver screen.
        waitFor("driver screen") { model.state.value.screen as? FleetScreen.Driver }
    }

    /**
     * stop(0) shuts the server down at once; the next test's start() binds a new free port with
     * empty data.
     */
    @After fun stop() = server.stop()

    /**
     * The shadow LocationManager delivers this fix to registered listeners, with an 8 m accuracy
     * and timestamps set to the current moment.
     */
    private fun moveTo(latitude: Double, longitude: Double) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude; it.longitude = longitude; it.accuracy = 8f
            it.time = System.currentTimeMillis(); it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })

    // Robolectric only records the start: create the service and deliver the intent as the host would.
    private fun startedService(): LocationTrackingService {
        val intent = shadowOf(app).nextStartedService
        // If nothing was started, nextStartedService is null and this line throws.
        assertEquals(LocationTrackingService::class.java.name, intent.component!!.className)
        // Runs create() and then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(LocationTrackingService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test fun newJobPostsThePositionAtTheServersInterval() {
        model.startJourney("Tesco", "J1", "LS1 4AP")
        // Only a message starting with "Job started" ends the wait; any other message keeps it
        // polling until the timeout.
        waitFor("job start") { model.state.value.message?.takeIf { it.startsWith("Job started") } }
        val service = startedService()
        // The notification is only there if the service went to the foreground.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val first = waitFor("first position") { server.locations.firstOrNull() }
        assertEquals(53.8008, first.getDouble("latitude"), 1e-9)
        // The server holds exactly one journey, and the first position must be tied to it.
        assertEquals(server.journeys.keys.single(), first.getString("journey_id"))
        // The looper time below is counted from the interval the app stored from the server's
        // answer; the !! fails if the session was cleared.
        waitFor("interval") { app.tokenStore.read()!!.nextUpdateSeconds.takeIf { it == 120L } }
        // After 119 of the 120 seconds no second position may have been posted yet; the next
        // second reaches the interval.
        main.idleFor(Duration.ofSeconds(119))
        assertEquals(1, server.locations.size)
        main.idleFor(Duration.ofSeconds(1))
        moveTo(53.91, -1.61)
        // The post after the interval must carry the new fix, latitude 53.91, not the first fix's
        // 53.8008.
        assertEquals(53.91, waitFor("second position") { server.locations.getOrNull(1) }.getDouble("latitude"), 1e-9)
    }

    @Test fun revokedDeviceSessionShowsTheForcedLogoutDialog() {
        model.startWorkTracking()
        val service = startedService()
        waitFor("interval") { app.tokenStore.read()!!.nextUpdateSeconds.takeIf { it == 120L } }
        // From now on the server's device check answers DEVICE_SESSION_REVOKED to this
        // installation.
        server.drivers.values.single().put("_device", "revoked") // the administrator's "Log out registered device"
        // Passing the 120 s interval means the next fix leads to a post that the server rejects.
        main.idleFor(Duration.ofMinutes(2))
        moveTo(53.81, -1.55)
        // lastOrNull takes the newest broadcast with this action if several were sent.
        val broadcast = waitFor("access broadcast") { shadowOf(app).broadcastIntents.lastOrNull { it.action == "com.ralvitec.fleet.ACCESS_CHANGED" } }
        assertEquals(app.packageName, broadcast.`package`)
        // The service must have stopped itself after the rejection.
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The notice the service stored is shown at once, with no request.
        FleetReceiver(model).onReceive(app, broadcast)
        // forcedLogout stays null until the receiver has handled the broadcast.
        assertEquals("Device access ended", model.state.value.forcedLogout?.title)
        // The stored session must be gone after the forced logout.
        assertEquals(null, app.tokenStore.read())
    }
}
