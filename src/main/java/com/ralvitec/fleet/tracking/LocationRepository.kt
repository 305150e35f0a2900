package com.ralvitec.fleet.tracking

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// Reads the device position from Android's LocationManager; Play services are not used.
class LocationRepository(context: Context) {
    private val context = context.applicationContext
    private val manager = context.getSystemService(LocationManager::class.java)!!

    private fun granted(permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * A fresh fix from GPS (fine permission) or the network provider; when none arrives the last
     * known position of that provider is used. Throws with a message the screens show.
     */
    @SuppressLint("MissingPermission")
    suspend fun currentLocation(): Location {
        val fine = granted(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!fine && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) throw SecurityException("Allow location access to use your current location.")
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { (fine || it == LocationManager.NETWORK_PROVIDER) && manager.isProviderEnabled(it) }
            ?: throw IllegalStateException("Turn on location services to use your current location.")
        val fix = suspendCancellableCoroutine { continuation ->
            val signal = CancellationSignal()
            continuation.invokeOnCancellation { signal.cancel() }
            LocationManagerCompat.getCurrentLocation(manager, provider, signal, ContextCompat.getMainExecutor(context)) { if (continuation.isActive) continuation.resume(it) }
        }
        return fix ?: manager.getLastKnownLocation(provider) ?: throw IllegalStateException("Your current location could not be found. Try again outdoors.")
    }
}
