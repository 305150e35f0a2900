package com.ralvitec.fleet

import androidx.test.core.app.ApplicationProvider
import com.ralvitec.fleet.data.FleetApiException
import com.ralvitec.fleet.stubs.FleetStubServer
import com.ralvitec.fleet.stubs.FleetTestRunner
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(FleetTestRunner::class)
class StubServerTest {
    private lateinit var server: FleetStubServer
    private val app get() = ApplicationProvider.getApplicationContext<FleetApplication>()
    private val api get() = app.api

    @Before fun start() { server = FleetStubServer.start() }
    @After fun stop() = server.stop()

    private suspend fun addDriverAndLogIn(): JSONObject {
        api.login(FleetStubServer.ADMIN_EMAIL, FleetStubServer.ADMIN_PASSWORD)
        val body = JSONObject().put("fullName", "Ana Driver").put("email", "ana@contoso.example").put("vehicleRegistration", "AB12 CDE")
        val code = api.fleetRequest("/api/fleet/mobile/drivers", "POST", body).getJSONObject("activation").getString("code")
        api.releaseDevice()
        api.logout()
        assertEquals("Ana Driver", api.verifyActivation("ana@contoso.example", code).getString("fullName"))
        api.activate("ana@contoso.example", code, "drive-safe-1")
        return api.login("ana@contoso.example", "drive-safe-1")
    }

    @Test fun driverCompletesAJobWhosePodDownloads() = runBlocking {
        val bootstrap = addDriverAndLogIn()
        assertEquals("driver", bootstrap.getJSONObject("profile").getString("role"))
        val journeyId = api.fleetRequest(
            "/api/fleet/mobile/journeys", "POST",
            JSONObject().put("companyLabel", "Tesco").put("jobReference", "J1").put("destinationPostcode", "LS1 4AP"),
        ).getJSONObject("journey").getString("id")
        val route = api.fleetRequest(
            "/api/fleet/mobile/route", "POST",
            JSONObject().put("journeyId", journeyId).put("originLatitude", 51.5).put("originLongitude", -0.12),
        )
        assertTrue(route.getDouble("distanceMiles") in 160.0..180.0)
        val pdf = File(app.cacheDir, "pod.pdf").apply { writeBytes("%PDF-1.4 proof of delivery".toByteArray()) }
        val prepared = api.fleetRequest(
            "/api/fleet/mobile/documents", "POST",
            JSONObject().put("operation", "prepare_pod").put("journeyId", journeyId).put("byteSize", pdf.length()),
        )
        api.uploadSigned(prepared.getString("uploadUrl"), pdf, "application/pdf")
        api.fleetRequest(
            "/api/fleet/mobile/journeys/$journeyId", "PATCH",
            JSONObject().put("status", "completed").put("recipientName", "Bob").put("signatureCaptured", true)
                .put("podPath", prepared.getString("path")),
        )

        assertArrayEquals(pdf.readBytes(), api.downloadFleetFile("/api/fleet/mobile/pod/$journeyId"))
        assertEquals("completed", server.journeys.getValue(journeyId).getString("status"))
        assertEquals("Ana Driver completed job J1.", server.notifications.last().getString("message"))
    }

    @Test fun wrongPasswordIsRejected() = runBlocking {
        val error = runCatching { api.login(FleetStubServer.ADMIN_EMAIL, "not-the-password") }.exceptionOrNull() as FleetApiException
        assertEquals(400, error.statusCode)
        assertTrue(error.message!!.contains("Invalid login credentials"))
        assertEquals(null, app.tokenStore.read())
    }

    @Test fun deviceLoggedOutByTheAdministratorIsRevoked() = runBlocking {
        addDriverAndLogIn()
        val driverSession = app.tokenStore.read()!!
        val driverId = server.drivers.keys.single()
        api.login(FleetStubServer.ADMIN_EMAIL, FleetStubServer.ADMIN_PASSWORD)
        api.fleetRequest("/api/fleet/mobile/drivers/$driverId", "PATCH", JSONObject().put("action", "logout_device"))
        app.tokenStore.save(driverSession)

        val error = runCatching { api.bootstrap() }.exceptionOrNull() as FleetApiException
        assertEquals(403, error.statusCode)
        assertEquals("DEVICE_SESSION_REVOKED", error.errorCode)
    }
}
