/*
 * Renders one driver row of a lazy list as a compact card whose tap selects that driver.
 */
package com.ralvitec.fleet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun LazyItemScope.CompanyAdminDriverItem(
    index: Int,
    items: List<JSONObject>,
    selectedDriverId: MutableState<String>,
) {
    // index must lie within items, or the lookup throws.
    val driver = items[index]
    CompactDriverCard(driver) { selectedDriverId.value = driver.optString("id") }
}
