/*
 * When the effect is disposed, puts back the saved requested orientation, or unspecified if none
 * was saved. It does nothing if the activity is null.
 */
package com.ralvitec.fleet

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

internal class RestoreOrientationOnDispose(
  private val activity: Activity?,
  private val previousOrientation: Int?
) : DisposableEffectResult {
  override fun dispose() {
    activity?.requestedOrientation = previousOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
  }
}
