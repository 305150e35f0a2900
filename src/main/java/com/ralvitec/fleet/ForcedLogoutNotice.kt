/*
 * Pairs a title with a message for a forced-logout notice.
 */
package com.ralvitec.fleet

data class ForcedLogoutNotice(
    val title: String,
    val message: String
)
