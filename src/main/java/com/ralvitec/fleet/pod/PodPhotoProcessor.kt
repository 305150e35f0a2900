/*
 * Reads a picture from a content URI, shrinks it, and saves it as a quality-85 JPEG in
 * filesDir/pod_pending. It returns the saved file together with a display name, the SHA-256 of the
 * saved bytes and the final size. Each call writes a new file because the name carries a random
 * UUID, so preparing the same picture twice leaves two files.
 */
package com.ralvitec.fleet.pod

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.UUID

/**
 * Turns a picked or taken picture into a JPEG of at most 1600 px on its longest side in
 * filesDir/pod_pending, named "<key>_<uuid>.jpg" so PodUploadWorker.pendingCount can count it.
 */
object PodPhotoProcessor {
    private const val MAX_SIDE = 1600

    fun prepare(context: Context, key: String, uri: Uri): PreparedPodPhoto {
        val resolver = context.contentResolver
        val source = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        source?.let { BitmapFactory.decodeByteArray(it, 0, it.size, bounds) }
        // The bounds-only decode reports width and height without allocating pixels. Unreadable
        // input leaves them non-positive, and the method then throws IllegalArgumentException.
        if (source == null || bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("The picture could not be read.")
        // Decoding at a power-of-two sample keeps a large camera picture from filling the memory.
        var sample = 1
        // For a 4000 by 3000 picture, 4000/2 = 2000 is at least 1600, so sample becomes 2. Then
        // 4000/4 = 1000 is not, so the loop stops and decoding yields about 2000 by 1500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(source, 0, source.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IllegalArgumentException("The picture could not be read.")
        // The exact shrink after sampling: for 2000 by 1500, scale 0.8 gives 1600 by 1200. A
        // picture already within 1600 keeps scale 1 and is not copied.
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height))
        val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true) else decoded
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        val file = File(File(context.filesDir, "pod_pending").apply { mkdirs() }, "${key}_${UUID.randomUUID()}.jpg")
        file.writeBytes(bytes)
        // The hash covers the JPEG bytes just written, as two lowercase hex digits per byte.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: file.name
        return PreparedPodPhoto(file, name, sha256, bitmap.width, bitmap.height)
    }
}
