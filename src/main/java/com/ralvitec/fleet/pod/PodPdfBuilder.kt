package com.ralvitec.fleet.pod

import android.content.Context
import android.graphics.Bitmap
import java.io.File

object PodPdfBuilder {
    fun build(context: Context, companyName: String, driverName: String, jobReference: String?, destinationPostcode: String, recipientName: String, signature: Bitmap?, attachmentFiles: List<ByteArray>, logoBytes: ByteArray?): File = TODO()
}
