package com.ralvitec.fleet.tracking

import android.content.Context
import android.location.Location

class LocationRepository(private val context: Context) {
    suspend fun currentLocation(): Location = throw IllegalStateException("Location is not available.")
}
