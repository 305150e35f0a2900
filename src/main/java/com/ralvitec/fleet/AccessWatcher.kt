package com.ralvitec.fleet

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

// Re-checks access every 30 seconds, skipping the check while the model is busy.
internal suspend fun watchAccess(model: MainViewModel, latestBusy: State<Boolean>) {
    // Runs until the calling coroutine is cancelled; delay is where cancellation takes effect.
    while (true) {
        if (!latestBusy.value) model.checkAccess()
        delay(30_000)
    }
}
