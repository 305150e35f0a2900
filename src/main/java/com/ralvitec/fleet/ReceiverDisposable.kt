/*
 * Unregisters the fleet receiver when the effect that registered it leaves composition.
 */
package com.ralvitec.fleet

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class ReceiverDisposable(private val scope: DisposableEffectScope, private val context: Context, private val receiver: FleetReceiver) : DisposableEffectResult {
    /**
     * runCatching drops the exception unregisterReceiver throws if the receiver is not registered.
     */
    override fun dispose() { runCatching { context.unregisterReceiver(receiver) } }
}
