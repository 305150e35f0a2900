/*
 * Builds a proof-of-delivery PDF with Android's PdfDocument. build draws a first page of text rows
 * with an optional logo and signature, then one full page for each attachment that decodes as a
 * picture. It writes the document to a new temp file in cacheDir. drawFitted does all image
 * placement and returns the rectangle it used, which build reads to place the text after the logo
 * and to frame the signature.
 */
package com.ralvitec.fleet.pod

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * A4 proof of delivery: a details page (logo, company, driver, job, postcode, recipient, date
 * and time, signature) and one page per attached picture, written to cacheDir.
 */
object PodPdfBuilder {
    /**
     * 595 by 842 is A4 measured in PDF points.
     */
    private const val WIDTH = 595
    private const val HEIGHT = 842
    private const val MARGIN = 40f

    fun build(
        context: Context,
        companyName: String,
        driverName: String,
        jobReference: String?,
        destinationPostcode: String,
        recipientName: String,
        signature: Bitmap?,
        attachmentFiles: List<ByteArray>,
        logoBytes: ByteArray?,
    ): File {
        val document = PdfDocument()
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 12f }
        val title = Paint(text).apply { textSize = 22f; typeface = Typeface.DEFAULT_BOLD }
        // The finally closes the document whether writing succeeds or throws.
        try {
            var page = document.startPage(PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, 1).create())
            var y = MARGIN
            // Undecodable logo bytes give no logo and leave y at the margin. A logo is fitted into
            // a 180 by 70 box, and the title goes 20 below where the logo actually ended. For
            // example, a 400 by 200 logo scales by 0.35 to 140 by 70.
            logoBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { y = page.canvas.drawFitted(it, RectF(MARGIN, y, MARGIN + 180f, y + 70f)).bottom + 20f }
            page.canvas.drawText("Proof of delivery", MARGIN, y + 22f, title)
            // Moves past the title. Each detail row then moves y down by 22.
            y += 56f
            listOf(
                "Company" to companyName,
                "Driver" to driverName,
                "Job reference" to (jobReference ?: "-"),
                "Destination postcode" to destinationPostcode,
                "Recipient" to recipientName.ifBlank { "-" },
                "Date and time" to DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date()),
            ).forEach { (label, value) -> page.canvas.drawText("$label: $value", MARGIN, y, text); y += 22f }
            if (signature != null) {
                page.canvas.drawText("Signature:", MARGIN, y + 10f, text)
                // The signature is fitted into a 320 by 160 box below its label, and the outline
                // is drawn round the fitted picture rather than the whole box.
                val box = page.canvas.drawFitted(signature, RectF(MARGIN, y + 20f, MARGIN + 320f, y + 180f))
                page.canvas.drawRect(box, Paint(text).apply { style = Paint.Style.STROKE })
            }
            document.finishPage(page)
            // Bytes that are not a picture get no page.
            attachmentFiles.asSequence().mapNotNull { BitmapFactory.decodeByteArray(it, 0, it.size) }.forEachIndexed { index, picture ->
                page = document.startPage(PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, index + 2).create())
                page.canvas.drawFitted(picture, RectF(MARGIN, MARGIN, WIDTH - MARGIN, HEIGHT - MARGIN))
                document.finishPage(page)
            }
            // The temp file is left in cacheDir for the caller; nothing here removes it.
            return File.createTempFile("pod-", ".pdf", context.cacheDir).also { file -> file.outputStream().use { document.writeTo(it) } }
        } finally {
            document.close()
        }
    }

    // Draws the bitmap as large as fits in the box, keeping its proportions; returns where it went.
    private fun Canvas.drawFitted(bitmap: Bitmap, box: RectF): RectF {
        // The smaller ratio wins, so neither side overflows. The result sits at the box's top-left
        // corner and is not centred.
        val scale = minOf(box.width() / bitmap.width, box.height() / bitmap.height)
        val target = RectF(box.left, box.top, box.left + bitmap.width * scale, box.top + bitmap.height * scale)
        drawBitmap(bitmap, null, target, Paint(Paint.FILTER_BITMAP_FLAG))
        return target
    }
}
