/*
 * Draws the journey at a lazy-list index as a compact job card. Tapping the card writes the
 * journey's id into the shared selected-job state.
 */
package com.ralvitec.fleet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class JourneyListItem(
  private val items: List<JSONObject>,
  private val profile: JSONObject,
  private val selectedJobId: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val journey = items[index]
    val staffName = profile.optString("full_name")
    // Keyed on the state and the journey, so the click lambda is only rebuilt when the row's
    // journey changes.
    val openJob = remember(selectedJobId, journey) {
      { selectedJobId.value = journey.optString("id") }
    }
    CompactJobCard(
      job = journey,
      staffName = staffName,
      onClick = openJob
    )
  }
}
