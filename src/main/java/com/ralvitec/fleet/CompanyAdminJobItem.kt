/*
 * Renders one admin job row as a compact card: one callback refreshes the job's driver through the
 * model, the other selects the job.
 */
package com.ralvitec.fleet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.CompanyAdminJobItem(
    index: Int,
    items: List<AdminJob>,
    model: MainViewModel,
    selectedJobId: MutableState<String>,
) {
    val job = items[index]
    CompactJobCard(job.journey, job.driverName, { model.refresh(job.driverId) }) {
        selectedJobId.value = job.journey.optString("id")
    }
}
