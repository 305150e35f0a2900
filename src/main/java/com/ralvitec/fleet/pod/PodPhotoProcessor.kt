package com.ralvitec.fleet.pod

import android.content.Context
import android.net.Uri

object PodPhotoProcessor {
    fun prepare(context: Context, key: String, uri: Uri): PreparedPodPhoto = TODO()
}
