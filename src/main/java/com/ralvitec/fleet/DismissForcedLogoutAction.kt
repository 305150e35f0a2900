/*
 * Forwards a call to the model so it dismisses its forced-logout notice.
 */
package com.ralvitec.fleet

internal class DismissForcedLogoutAction(private val model: MainViewModel) : () -> Unit {
    override fun invoke() = model.dismissForcedLogout()
}
