/*
 * Loops until its coroutine is cancelled, calling refresh once per minute but skipping any tick
 * where the busy flag is set.
 */
package com.ralvitec.fleet

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun refreshWhileIdle(model: MainViewModel, latestBusy: State<Boolean>) {
    while (true) {
        delay(60_000)
        if (!latestBusy.value) model.refresh()
    }
}
