package com.ralvitec.fleet.data

/** A forced-logout code and message kept until the app shows them. */
data class StoredAccessNotice(val code: String, val message: String)
