/*
 * Holds the tokens, expiry in epoch seconds, company, role, journey and poll interval that
 * TokenStore persists.
 */
package com.ralvitec.fleet.data

data class StoredSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtEpochSeconds: Long,
    val companyCode: String,
    val role: String? = null,
    val activeJourneyId: String? = null,
    val nextUpdateSeconds: Long = 300,
)
