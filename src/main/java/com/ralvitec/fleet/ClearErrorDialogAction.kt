/*
 * Forwards a call to the model so it clears its error dialog.
 */
package com.ralvitec.fleet

internal class ClearErrorDialogAction(private val model: MainViewModel) : () -> Unit {
    override fun invoke() = model.clearErrorDialog()
}
