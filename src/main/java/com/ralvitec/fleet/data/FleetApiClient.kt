/*
 * Wraps the fleet HTTP API and the auth token endpoint for the mobile app, running blocking
 * HttpURLConnection calls on Dispatchers.IO. Login exchanges credentials for tokens and stores
 * them in TokenStore. It then claims the device and fetches bootstrap data to fill in the role and
 * company code, and clears the store if either step fails. Authenticated calls go through
 * fleetRequest or downloadFleetFile. Both first refresh a session that expires within 60 seconds,
 * then retry once with a forced refresh after a 401. JSON traffic shares request, which turns
 * non-2xx replies into FleetApiException carrying the server's message.
 */
package com.ralvitec.fleet.data

import android.os.Build
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * TokenStore is the shared state here: authenticated calls read the session from it, and login,
 * refresh and logout write or clear it.
 */
class FleetApiClient(private val tokenStore: TokenStore) {
    suspend fun login(email: String, password: String): JSONObject = withContext(Dispatchers.IO) {
        // Fails before any network call when either base URL is blank; the email is trimmed and
        // lowercased before sending.
        requireConfiguration()
        val auth = try {
            request(
                url = "$AUTH_BASE_URL/auth/v1/token?grant_type=password",
                method = "POST",
                body = JSONObject().put("email", email.trim().lowercase()).put("password", password),
                headers = mapOf("apikey" to AUTH_PUBLISHABLE_KEY),
            )
        } catch (error: FleetApiException) {
            // Rewraps with a "Login:" prefix but keeps the status and error code, so callers can
            // still branch on them.
            throw FleetApiException("Login: ${error.message}", error.statusCode, error.errorCode)
        }
        // Missing expiry defaults to 3600 seconds and is stored as absolute epoch seconds, e.g.
        // now 1000 plus 3600 gives 4600.
        val expiresIn = auth.optLong("expires_in", 3600)
        // Saved before claimDevice and the bootstrap call because both read the token from the
        // store; role and company code stay blank until bootstrap answers.
        tokenStore.save(
            StoredSession(
                accessToken = auth.getString("access_token"),
                refreshToken = auth.getString("refresh_token"),
                expiresAtEpochSeconds = System.currentTimeMillis() / 1000 + expiresIn,
                companyCode = "", role = "",
            ),
        )
        try {
            claimDevice()
            val bootstrap = fleetRequest("/api/fleet/mobile/bootstrap")
            val role = bootstrap.getJSONObject("profile").getString("role")
            tokenStore.updateRole(role)
            val companyCode = bootstrap.getJSONObject("company").getString("code")
            tokenStore.updateCompanyCode(companyCode)
            bootstrap
        } catch (error: Exception) {
            // Any failure in claiming or bootstrap clears the store so no half-set-up session
            // remains; non-API exceptions such as JSON parsing errors are rethrown unchanged.
            tokenStore.clear()
            throw if (error is FleetApiException) FleetApiException("Fleet website: ${error.message}", error.statusCode, error.errorCode) else error
        }
    }

    /**
     * Both activation calls post to the same endpoint, told apart by the stage field, and send no
     * auth headers, so they work with no stored session.
     */
    suspend fun verifyActivation(email: String, activationCode: String): JSONObject = withContext(Dispatchers.IO) {
        request(
            url = "$API_BASE_URL/api/fleet/mobile/activate",
            method = "POST",
            body = JSONObject().put("email", email.trim().lowercase())
                .put("activationCode", activationCode.trim()).put("stage", "verify"),
            headers = emptyMap(),
        )
    }

    suspend fun activate(email: String, activationCode: String, password: String): JSONObject = withContext(Dispatchers.IO) {
        request(
            url = "$API_BASE_URL/api/fleet/mobile/activate",
            method = "POST",
            body = JSONObject().put("email", email.trim().lowercase())
                .put("activationCode", activationCode.trim()).put("stage", "complete").put("password", password),
            headers = emptyMap(),
        )
    }

    suspend fun changePassword(currentPassword: String, newPassword: String): JSONObject =
        fleetRequest(
            "/api/fleet/mobile/password",
            "POST",
            JSONObject().put("currentPassword", currentPassword).put("newPassword", newPassword),
        )

    suspend fun bootstrap(): JSONObject {
        if (tokenStore.read() == null) throw FleetApiException("Please log in.", 401)
        return fleetRequest("/api/fleet/mobile/bootstrap")
    }

    suspend fun releaseDevice(): JSONObject =
        fleetRequest("/api/fleet/mobile/device-session", "DELETE")

    suspend fun pendingLorry(includeRating: Boolean): JSONObject =
        fleetRequest("/api/fleet/mobile/lorry?includeRating=$includeRating")

    /**
     * A null deliveryId is sent as an empty string, not as JSON null.
     */
    suspend fun recordLorry(type: String, deliveryId: String?, action: String): JSONObject =
        fleetRequest(
            "/api/fleet/mobile/lorry",
            "PATCH",
            JSONObject().put("type", type).put("deliveryId", deliveryId.orEmpty()).put("action", action),
        )

    /**
     * When driverId is null the path carries no query string at all.
     */
    suspend fun actionCenter(driverId: String?): JSONObject =
        fleetRequest("/api/fleet/mobile/action-center" + driverId?.let { "?driverId=$it" }.orEmpty())

    /**
     * Sent without auth headers and without the configuration check that login does.
     */
    suspend fun version(): JSONObject = withContext(Dispatchers.IO) {
        request("$API_BASE_URL/api/fleet/mobile/version", "GET", null, emptyMap())
    }

    /**
     * Targets the given URL directly rather than the API base; fixed-length streaming sets
     * Content-Length from the file size and streams the file instead of buffering it.
     */
    suspend fun uploadSigned(url: String, file: File, contentType: String): Unit = withContext(Dispatchers.IO) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"; connectTimeout = 20_000; readTimeout = 60_000; doOutput = true
            setFixedLengthStreamingMode(file.length())
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", contentType)
            setRequestProperty("cache-control", "max-age=3600")
            setRequestProperty("x-upsert", "false")
            if (STORAGE_PUBLISHABLE_KEY.isNotBlank()) {
                setRequestProperty("apikey", STORAGE_PUBLISHABLE_KEY)
            }
        }
        try {
            file.inputStream().buffered().use { input -> connection.outputStream.buffered().use { output -> input.copyTo(output) } }
            // Reading the response code after the body is written completes the request.
            val status = connection.responseCode
            if (status !in 200..299) {
                // The error body becomes the message when present; a missing or blank one falls
                // back to the status-only text.
                val message = connection.errorStream?.use { InputStreamReader(it, StandardCharsets.UTF_8).buffered().readText() }.orEmpty()
                throw FleetApiException(
                    if (message.isBlank()) "Upload failed (HTTP $status)." else "Upload failed: $message",
                    status,
                )
            }
        } finally {
            // Disconnecting in finally releases the connection on both success and failure.
            connection.disconnect()
        }
    }

    /**
     * Same refresh-and-retry pattern as fleetRequest, but returns the raw response bytes via
     * download.
     */
    suspend fun downloadFleetFile(path: String): ByteArray = withContext(Dispatchers.IO) {
        var session = ensureFreshSession()
        try {
            return@withContext download("$API_BASE_URL$path", session.accessToken)
        } catch (error: FleetApiException) {
            // Only a 401 triggers the single retry; errors from the second attempt propagate to
            // the caller.
            if (error.statusCode != 401) throw error
            session = refreshSession(force = true)
        }
        download("$API_BASE_URL$path", session.accessToken)
    }

    /**
     * No auth or installation headers are sent, and any URL is accepted.
     */
    suspend fun downloadPublicFile(url: String): ByteArray = withContext(Dispatchers.IO) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        try {
            val status = connection.responseCode
            if (status !in 200..299) {
                throw FleetApiException("File could not be downloaded (HTTP $status).", status)
            }
            connection.inputStream.buffered().use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Refreshes a nearly expired session first. On a 401 it forces a refresh, because the stored
     * expiry may still look valid, and resends the same method and body exactly once.
     */
    suspend fun fleetRequest(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        var session = ensureFreshSession()
        try {
            return@withContext request(
                url = "$API_BASE_URL$path",
                method = method,
                body = body,
                headers = fleetHeaders(session.accessToken),
            )
        } catch (error: FleetApiException) {
            if (error.statusCode != 401) throw error
            session = refreshSession(force = true)
        }
        request(
            url = "$API_BASE_URL$path",
            method = method,
            body = body,
            headers = fleetHeaders(session.accessToken),
        )
    }

    /**
     * Only local tokens are cleared; releaseDevice needs the token, so it must be called before
     * this if the server should drop the device session.
     */
    fun logout() {
        tokenStore.clear()
    }

    private suspend fun claimDevice() {
        // Uses the token login has just saved; the device name is manufacturer plus model, trimmed
        // in case either is blank.
        val session = tokenStore.read() ?: throw FleetApiException("Please log in.", 401)
        request(
            url = "$API_BASE_URL/api/fleet/mobile/device-session",
            method = "POST",
            body = JSONObject().put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim()),
            headers = fleetHeaders(session.accessToken),
        )
    }

    /**
     * Headers attached to every JSON fleet call; download sends the bearer and installation id but
     * not the version header.
     */
    private fun fleetHeaders(accessToken: String): Map<String, String> =
        mapOf(
            "Authorization" to "Bearer $accessToken",
            "X-Fleet-Installation-Id" to tokenStore.installationId(),
            "X-Fleet-App-Version" to "7",
        )

    private fun requireConfiguration() {
        if (API_BASE_URL.isBlank() || AUTH_BASE_URL.isBlank()) {
            throw FleetApiException("Fleet app configuration is missing.")
        }
    }

    /**
     * Uses a 60-second margin: with expiry 1000 and now 940, 1000 <= 1000 so it refreshes before
     * the token actually lapses.
     */
    private suspend fun ensureFreshSession(): StoredSession {
        val session = tokenStore.read() ?: throw FleetApiException("Please log in.", 401)
        return if (session.expiresAtEpochSeconds <= System.currentTimeMillis() / 1000 + 60) {
            refreshSession()
        } else session
    }

    /**
     * force skips the expiry check and is used after a 401, when the stored expiry still claims
     * the token is valid.
     */
    private suspend fun refreshSession(force: Boolean = false): StoredSession = withContext(Dispatchers.IO) {
        val current = tokenStore.read() ?: throw FleetApiException("Please log in.", 401)
        if (!force && current.expiresAtEpochSeconds > System.currentTimeMillis() / 1000 + 60) return@withContext current
        val refreshed = try {
            request(
                url = "$AUTH_BASE_URL/auth/v1/token?grant_type=refresh_token",
                method = "POST",
                body = JSONObject().put("refresh_token", current.refreshToken),
                headers = mapOf("apikey" to AUTH_PUBLISHABLE_KEY),
            )
        } catch (error: FleetApiException) {
            // A rejected refresh token means the stored session is no longer usable.
            if (error.statusCode == 400 || error.statusCode == 401) {
                tokenStore.clear()
            }
            // Other failures, such as server errors, leave the stored tokens in place so a later
            // call can try again.
            throw error
        }
        // copy keeps the role and company code; the old refresh token is kept when the response
        // omits a new one.
        val session = current.copy(
            accessToken = refreshed.getString("access_token"),
            refreshToken = refreshed.optString("refresh_token", current.refreshToken),
            expiresAtEpochSeconds = System.currentTimeMillis() / 1000 + refreshed.optLong("expires_in", 3600),
        )
        // The new session is persisted before returning, so later reads pick up the refreshed
        // token.
        tokenStore.save(session)
        session
    }

    /**
     * Blocks on network I/O, so it must run off the main thread; callers wrap it in
     * Dispatchers.IO, and claimDevice runs inside login's IO context.
     */
    private fun request(
        url: String,
        method: String,
        body: JSONObject?,
        headers: Map<String, String>,
    ): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            headers.forEach { setRequestProperty(it.key, it.value) }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                // The body is written before responseCode is read, because reading the code sends
                // the request.
                connection.outputStream.bufferedWriter(StandardCharsets.UTF_8).use { it.write(body.toString()) }
            }
            val status = connection.responseCode
            // Non-2xx replies read the error stream, so the server's JSON error text can be
            // reported.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { InputStreamReader(it, StandardCharsets.UTF_8).buffered().readText() }
            // Empty or non-JSON bodies yield null instead of throwing, so the status check below
            // still runs.
            val json = try {
                JSONObject(text.orEmpty())
            } catch (error: Exception) {
                null
            }
            if (status !in 200..299 || json?.optBoolean("", true) == false) {
                // The first non-blank of message, msg, error_description and error wins, otherwise
                // a status-based text; e.g. a 404 with an HTML body gives "The Fleet API endpoint
                // was not found. (HTTP 404)".
                val message = json?.optString("message").takeIf { !it.isNullOrBlank() }
                    ?: json?.optString("msg").takeIf { !it.isNullOrBlank() }
                    ?: json?.optString("error_description").takeIf { !it.isNullOrBlank() }
                    ?: json?.optString("error").takeIf { !it.isNullOrBlank() }
                    ?: when (status) {
                        401 -> "Authentication was rejected."
                        403 -> "Access was denied."
                        404 -> "The Fleet API endpoint was not found."
                        in 500..599 -> "The Fleet service returned a server error."
                        else -> "Fleet request failed."
                    }
                throw FleetApiException("$message (HTTP $status)", status, json?.optString("code")?.takeIf { it.isNotBlank() })
            }
            // A 2xx reply whose body does not parse as JSON is still treated as a failure.
            return json ?: throw FleetApiException("Fleet service returned an invalid response (HTTP $status).", status)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns the body as bytes on 2xx; otherwise it throws with the JSON message, or a generic
     * text when there is none.
     */
    private fun download(url: String, accessToken: String): ByteArray {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("X-Fleet-Installation-Id", tokenStore.installationId())
            setRequestProperty("Accept", "application/pdf")
        }
        try {
            val status = connection.responseCode
            if (status in 200..299) {
                return connection.inputStream.buffered().use { it.readBytes() }
            }
            val text = connection.errorStream?.use { InputStreamReader(it, StandardCharsets.UTF_8).buffered().readText() }.orEmpty()
            // runCatching covers a non-JSON or empty error body, which then falls back to the
            // status-only message.
            val message = runCatching { JSONObject(text).optString("message") }.getOrNull()
                .orEmpty()
                .ifBlank { "Download failed (HTTP $status)." }
            throw FleetApiException(message, status)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        // Service endpoints come from the fleet.apiBaseUrl and fleet.authBaseUrl settings (system properties) and the
        // keys are empty in this build; requireConfiguration rejects blank base URLs.
        val API_BASE_URL: String get() = System.getProperty("fleet.apiBaseUrl").orEmpty()
        /**
         * Both base URLs are getters, so the system properties are re-read on every access rather
         * than cached.
         */
        val AUTH_BASE_URL: String get() = System.getProperty("fleet.authBaseUrl").orEmpty()
        const val AUTH_PUBLISHABLE_KEY = ""
        const val STORAGE_PUBLISHABLE_KEY = ""
    }
}
