/*
 * Shows a one-time animated lorry banner built from a JSON object. The lorry drives across the
 * screen from right to left, carrying a logo and the object's message, and then tells the view
 * model it is gone. A LaunchedEffect keyed on the lorry id moves one Animatable from 0 to 1. Each
 * frame turns that progress into a single horizontal pixel offset, which both the dust puffs and
 * the lorry Box read. The model is called in order: markLorrySeen at the start, clickLorry on a
 * tap, and dismissLorry when the run ends.
 */
package com.ralvitec.fleet

import android.animation.ValueAnimator
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject
import kotlin.math.roundToInt

@Composable
fun FleetLorryOverlay(
    lorry: JSONObject?,
    model: MainViewModel,
    modifier: Modifier = Modifier,
) {
    if (lorry == null) return
    val context = LocalContext.current
    val id = lorry.optString("id")
    // Both this state and the visibility flag are keyed on the id, so a different lorry restarts
    // from zero and is shown again.
    val progress = remember(id) { Animatable(0f) }
    var visible by remember(id) { mutableStateOf(true) }
    // The system animator setting is read only once, so a change to it while the banner is showing
    // has no effect.
    val animatorsEnabled = remember { ValueAnimator.areAnimatorsEnabled() }
    LaunchedEffect(id) {
        model.markLorrySeen(lorry)
        if (!animatorsEnabled) {
            // A progress of 0.5 puts the lorry at (maxWidth - lorryWidth) / 2, which centres it
            // and holds it still for five seconds.
            progress.snapTo(0.5f)
            delay(5_000)
        } else {
            FleetSounds.hornPair(context)
            // The two legs take 6.5 s in total at nearly the same speed: 0.86 / 5.6 s is about
            // 0.154 per second, and 0.14 / 0.9 s is about 0.156 per second. The second horn sounds
            // as the lorry nears the left edge.
            progress.animateTo(0.86f, tween(5_600, easing = LinearEasing))
            FleetSounds.hornPair(context)
            progress.animateTo(1f, tween(900, easing = LinearEasing))
        }
        // Hiding happens before dismissLorry, so the banner disappears even if the model does not
        // drop this lorry.
        visible = false
        model.dismissLorry()
    }
    if (!visible) return
    val message = lorry.optString("message", "A quick hello from Contoso Haulage!")
    val description = "$message. Tap the Contoso Haulage lorry to open the link."
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(196.dp)
            .semantics { contentDescription = description }
            .clickable {
                model.clickLorry(lorry)
                val url = lorry.optString("destinationUrl")
                if (url.startsWith("https://")) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            },
        contentAlignment = Alignment.BottomStart,
    ) {
        val density = LocalDensity.current
        // For example, a 360 dp wide area gives 345.6 dp, and a 300 dp area gives 288 dp, which is
        // raised to 320 dp.
        val lorryWidth = (maxWidth * 0.96f).coerceIn(320.dp, 390.dp)
        val lorryHeight = lorryWidth / 2f
        val lorryWidthPx = with(density) { lorryWidth.toPx() }
        val travelDistance = lorryWidthPx + constraints.maxWidth.toFloat()
        // At progress 0, x equals the container width, just off the right edge. At progress 1, x
        // equals minus the lorry width, fully off the left edge. With 1080 px and a 1000 px lorry,
        // progress 0.5 gives x = 40.
        val xPx = constraints.maxWidth.toFloat() - (travelDistance * progress.value)
        val logoStartX = lorryWidth * 0.285f

        Canvas(Modifier.matchParentSize()) {
            // The exhaust point sits at 94% of the lorry's width and 28 px above the bottom, so
            // the puffs follow the lorry.
            val tail = Offset(xPx + (lorryWidthPx * 0.94f), size.height - 28f)
            repeat(8) { index ->
                val drift = (progress.value * 53f) + index * 17f
                drawCircle(
                    color = Color(0x389CA3AF),
                    radius = 2.5f + (index % 3),
                    center = Offset(tail.x + index * 12f + drift % 31f, tail.y - (index % 3) * 6f),
                )
            }
        }

        Box(
            modifier = Modifier
                .offset { IntOffset(xPx.roundToInt(), 0) }
                .width(lorryWidth)
                .height(lorryHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                painter = painterResource(R.drawable.kvl_lorry_left),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.matchParentSize(),
            )
            Image(
                painter = painterResource(R.drawable.kvl_software_logo),
                contentDescription = "Contoso Haulage",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .offset(x = logoStartX, y = lorryHeight * 0.19f)
                    .width(lorryWidth * 0.16f)
                    .aspectRatio(1.74f)
                    .background(Color(0xE607182D), RoundedCornerShape(3.dp)),
            )

            Box(
                modifier = Modifier
                    .offset(x = logoStartX, y = lorryHeight * 0.30f)
                    .width(lorryWidth * 0.645f)
                    .height(lorryHeight * 0.38f),
                contentAlignment = Alignment.Center,
            ) {
                // At most two lines at 13 sp with 15 sp spacing, centred inside a box 38% of the
                // lorry's height.
                Text(
                    text = message,
                    color = Color(0xFF07182D),
                    style = MaterialTheme.typography.labelLarge,
                    fontSize = 13.sp,
                    lineHeight = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                )
            }
        }
    }
}
