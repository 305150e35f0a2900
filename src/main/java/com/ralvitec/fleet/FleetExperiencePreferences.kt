/*
 * Keeps a sounds flag, on by default, and a last-snoozed time for each notice key in one private
 * preferences file.
 */
package com.ralvitec.fleet

import android.content.Context
import androidx.core.content.edit

object FleetExperiencePreferences {
  private const val FILE = "kvl_fleet_experience"

  fun soundsEnabled(context: Context): Boolean =
    context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean("sounds", true)

  fun setSoundsEnabled(context: Context, enabled: Boolean) {
    context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit { putBoolean("sounds", enabled) }
  }

  /**
   * Returns true once the last snooze is at least days old; an unsnoozed key reads 0 and is always
   * due. For example, days = 7 needs a gap of 604,800,000 ms.
   */
  fun noticeDue(context: Context, key: String, days: Int): Boolean {
    val last = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong("notice_$key", 0L)
    // The 24L factor makes the product Long, so it does not overflow Int.
    return last <= System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L
  }

  fun snoozeNotice(context: Context, key: String) {
    context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit {
      putLong("notice_$key", System.currentTimeMillis())
    }
  }
}
