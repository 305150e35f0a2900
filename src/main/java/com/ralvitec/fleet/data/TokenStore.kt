/*
 * Persists the session in encrypted shared preferences, with AES256-SIV for keys and AES256-GCM
 * for values. save writes a whole StoredSession and the update methods change one field each. read
 * rebuilds a session only while both tokens exist. forceLogout drops the credentials and leaves a
 * notice that consumeAccessNotice returns once. clear keeps the installation id and any pending
 * notice.
 */
package com.ralvitec.fleet.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

class TokenStore(context: Context) {
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "kvl_fleet_secure_session",
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Returns null unless both tokens exist. A missing expiry reads as 0, and the interval is
     * clamped, so 20 becomes 60 and 3600 becomes 1800.
     */
    fun read(): StoredSession? {
        val access = preferences.getString("access", null) ?: return null
        val refresh = preferences.getString("refresh", null) ?: return null
        return StoredSession(
            accessToken = access,
            refreshToken = refresh,
            expiresAtEpochSeconds = preferences.getLong("expires", 0L),
            companyCode = preferences.getString("company_code", "").orEmpty(),
            role = preferences.getString("role", null),
            activeJourneyId = preferences.getString("journey", null),
            nextUpdateSeconds = preferences.getLong("next_update_seconds", 300L).coerceIn(60L, 1800L),
        )
    }

    fun save(session: StoredSession) {
        preferences.edit()
            .putString("access", session.accessToken)
            .putString("refresh", session.refreshToken)
            .putLong("expires", session.expiresAtEpochSeconds)
            .putString("company_code", session.companyCode)
            .putString("role", session.role)
            .putString("journey", session.activeJourneyId)
            .putLong("next_update_seconds", session.nextUpdateSeconds)
            .apply()
    }

    fun updateRole(role: String) = preferences.edit().putString("role", role).apply()
    /**
     * Normalises the code, so " abc " is stored as "ABC", while save writes companyCode unchanged.
     */
    fun updateCompanyCode(companyCode: String) = preferences.edit().putString("company_code", companyCode.trim().uppercase()).apply()
    /**
     * A null journey id removes the entry, because SharedPreferences treats putString with null as
     * a removal.
     */
    fun updateJourney(journeyId: String?) = preferences.edit().putString("journey", journeyId).apply()
    fun updateInterval(seconds: Long) = preferences.edit().putLong("next_update_seconds", seconds.coerceIn(60L, 1800L)).apply()

    /**
     * Generates a random UUID on the first call and reuses it afterwards, and commit writes it
     * synchronously so the next call finds it.
     */
    fun installationId(): String {
        val existing = preferences.getString("installation_id", null)
        if (existing != null) return existing

        val generated = UUID.randomUUID().toString()
        preferences.edit().putString("installation_id", generated).commit()
        return generated
    }

    /**
     * Uses commit so the credentials are gone before returning, while the interval and
     * installation id are kept.
     */
    fun forceLogout(code: String, message: String) {
        preferences.edit()
            .remove("access")
            .remove("refresh")
            .remove("expires")
            .remove("company_code")
            .remove("role")
            .remove("journey")
            .putString("forced_logout_code", code)
            .putString("forced_logout_message", message)
            .commit()
    }

    /**
     * Returns the forced logout notice once and removes it, so later calls get null; a missing
     * message becomes empty.
     */
    fun consumeAccessNotice(): StoredAccessNotice? {
        val code = preferences.getString("forced_logout_code", null) ?: return null
        val message = preferences.getString("forced_logout_message", null).orEmpty()
        preferences.edit()
            .remove("forced_logout_code")
            .remove("forced_logout_message")
            .apply()
        return StoredAccessNotice(code, message)
    }

    /**
     * Unlike forceLogout, this also drops the interval, writes asynchronously and records no
     * notice.
     */
    fun clear() = preferences.edit()
        .remove("access")
        .remove("refresh")
        .remove("expires")
        .remove("company_code")
        .remove("role")
        .remove("journey")
        .remove("next_update_seconds")
        .apply()
}
