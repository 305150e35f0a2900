/*
 * Checks that a POD photo queued while the server cannot be reached is uploaded once it can.
 * @Before starts the stub server, signs a driver in and creates a journey through the API. The
 * test prepares the photo, enqueues unique upload work and drives WorkManager's test driver
 * through a failed attempt and a retry. It reads the pending count and the journey's documents
 * along the way.
 */
package com.ralvitec.fleet

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ralvitec.fleet.pod.PodPhotoProcessor
import com.ralvitec.fleet.pod.PodUploadWorker
import com.ralvitec.fleet.stubs.FleetStubServer
import com.ralvitec.fleet.stubs.FleetTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(FleetTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PodTest {
    private val app get() = ApplicationProvider.getApplicationContext<FleetApplication>()
    private lateinit var server: FleetStubServer
    private lateinit var journeyId: String

    @Before fun driverWithAJob() {
        server = FleetStubServer.start()
        app.signInDriver()
        val job = JSONObject().put("companyLabel", "Tesco").put("jobReference", "J7").put("destinationPostcode", "LS1 4AP")
        journeyId = runBlocking { app.api.fleetRequest("/api/fleet/mobile/journeys", "POST", job) }.getJSONObject("journey").getString("id")
    }

    @After fun stop() = server.stop()

    // A JPEG written by the JDK, served by the host's content resolver.
    private fun picture(name: String, width: Int, height: Int, rgb: Int): Uri {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = java.awt.Color(rgb); fillRect(0, 0, width, height); color = java.awt.Color.WHITE; fillOval(width / 4, height / 4, width / 2, height / 2) }.dispose()
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        return Uri.parse("content://media/external/images/media/$name").also { uri -> shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() } }
    }

    @Test fun cameraPictureQueuedWhileTheServerIsDownIsUploadedLater() {
        // The photo is prepared while the server is still reachable.
        val photo = PodPhotoProcessor.prepare(app, journeyId, picture("camera.jpg", 1600, 1200, 0xE53935))
        FleetStubServer.start().stop() // the settings now name a closed port
        PodUploadWorker.enqueue(app, journeyId, photo)
        // The unique work name comes from the photo's sha256.
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("pod-${photo.sha256}").get().single().id
        fun info() = WorkManager.getInstance(app).getWorkInfoById(id).get()!!
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        driver.setAllConstraintsMet(id)
        // One run attempt with the state back at ENQUEUED means the first run ended in a retry.
        waitFor("retry") { info().takeIf { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }
        assertEquals(1, PodUploadWorker.pendingCount(app, journeyId))
        // Points both base URLs back at the running server before the retry.
        System.setProperty("fleet.apiBaseUrl", server.base)
        System.setProperty("fleet.authBaseUrl", server.base)
        // Marks the retry's delay as met so the second attempt runs now.
        driver.setInitialDelayMet(id)
        driver.setAllConstraintsMet(id)
        waitFor("upload") { info().takeIf { it.state == WorkInfo.State.SUCCEEDED } }
        // Success leaves nothing pending for the journey.
        assertEquals(0, PodUploadWorker.pendingCount(app, journeyId))
        assertEquals("camera.jpg", server.journeys.getValue(journeyId).getJSONArray("documents").getJSONObject(0).getString("original_name"))
    }
}
