package com.ralvitec.fleet

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL

/**
 * Fetches a company logo. Returns null when the URL is unreachable or not a bitmap.
 */
internal suspend fun companyLogoBitmap(url: String): ImageBitmap? = runCatching {
    // Malformed URLs also yield null, and use closes the stream even when decoding fails.
    URL(url).openStream().use { android.graphics.BitmapFactory.decodeStream(it)?.asImageBitmap() }
}.getOrNull()
