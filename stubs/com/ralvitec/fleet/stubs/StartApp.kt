// The start command's harness (README): the server stand-in and the app on the Robolectric host.
package com.ralvitec.fleet.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.ralvitec.fleet.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's harness (README): the server stand-in, then MainActivity on the Robolectric host pointed at it.
 * Leaves target/start.png, drawn from the window views, and prints the texts on the screen.
 * -Dstart.seconds sets how long the app runs before the picture is taken.
 */
@RunWith(FleetTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    private val server = FleetStubServer.start()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val until = System.currentTimeMillis() + 1000L * (System.getProperty("start.seconds") ?: "3").toLong()
        while (System.currentTimeMillis() < until) { rule.mainClock.advanceTimeBy(100); Thread.sleep(50) }
        rule.waitForIdle()
        val views = WindowManagerGlobal.getInstance().windowViews
        val root = views[0]
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        views.forEach { view ->
            val at = IntArray(2).also(view::getLocationOnScreen)
            Canvas(shot).apply { translate(at[0].toFloat(), at[1].toFloat()) }.also(view::draw)
        }
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        fun texts(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)))
                .map { it.text } + node.children.flatMap(::texts)
        println("Screen texts: " + rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts).joinToString(" | "))
        println("Screenshot: target/start.png")
        server.stop()
    }
}
