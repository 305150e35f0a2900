// Stands in for the fleet web service (API_BASE_URL: /api/fleet/mobile/*, its signed storage uploads, public logo
// files and customer tracking links) and the auth service (AUTH_BASE_URL: /auth/v1/token) that FleetApiClient talks to.
// One company, Contoso Haulage, with its administrator; everything else is made through the app and kept in memory.
package com.ralvitec.fleet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/*
 * Rows are JSONObjects with snake_case keys; keys starting with "_" (password, invitation code, device, file path)
 * stay on the server. GET bootstrap answers:
 * { profile: {id, role: "driver"|"company_admin", full_name, email, created_at, + a driver's fields below},
 *   company: {code, name, website, logoUrl (public URL or ""),
 *             settings: {locationUpdateIntervalMinutes, requirePodRecipientName, requirePodSignature}},
 *   updatePolicy: {minimumCode, latestCode, latestName, critical, updateUrl},
 *   journeys (driver: own, newest first): [journey],
 *   drivers (company admin): [{id, role, full_name, email, phone, employee_reference, vehicle_registration,
 *     vehicle_type, status: "active"|"disabled", activated, device_name ("" = no registered device), created_at,
 *     last_location? {latitude, longitude, accuracy?, recorded_at}, presence_requested_at?, journeys: [journey]}],
 *   notifications (company admin, newest first): [{id, message, created_at, read}] }
 * journey: {id, driver_id, status: "planned"|"active"|"paused"|"completed"|"cancelled", assigned, company_label,
 *   job_reference, destination_postcode, distance_miles? (after route), created_at, updated_at?, completed_at?,
 *   recipient_name, signature_captured, pod_available, pod_path, pod_customer_opens,
 *   documents: [{id, original_name, content_type, byte_size, sha256, width, height, created_at}],
 *   tracking_links: [{id, label, url, created_at}]}
 * activate verify answers {message, fullName, email, companyName, vehicleRegistration}; drivers POST and
 * reset_activation answer {message, activation: {code, email, fullName, companyName, companyCode}}.
 */
class FleetStubServer private constructor(private val http: HttpServer) {
    val base = "http://${http.address.address.hostAddress}:${http.address.port}"
    val company: JSONObject = JSONObject().put("code", "CONTOSO").put("name", "Contoso Haulage")
        .put("website", "https://contoso.example/").put("logoUrl", "")
        .put("settings", JSONObject().put("locationUpdateIntervalMinutes", 5).put("requirePodRecipientName", true).put("requirePodSignature", false))
    val version: JSONObject = JSONObject().put("minimumCode", 1).put("latestCode", 7).put("latestName", "0.4.2")
        .put("critical", false).put("updateUrl", "https://contoso.example/fleet-app")
    val admin: JSONObject = row("company_admin", "Contoso Administrator", ADMIN_EMAIL).put("_password", ADMIN_PASSWORD)
    val drivers = linkedMapOf<String, JSONObject>()
    val journeys = linkedMapOf<String, JSONObject>()
    val locations = mutableListOf<JSONObject>()
    val notifications = mutableListOf<JSONObject>()
    val pushTokens = mutableMapOf<String, JSONObject>() // installation id -> {user_id, token}
    val lorryEvents = mutableListOf<JSONObject>() // {user_id, type, delivery_id, action, recorded_at}
    val files = mutableMapOf<String, ByteArray>() // storage path -> bytes
    val tokens = mutableMapOf<String, Pair<String, Long>>() // access token -> user id, expiry (epoch millis)
    private val refreshTokens = mutableMapOf<String, String>()
    private val uploads = mutableMapOf<String, String>() // signed upload token -> storage path

    fun stop() = http.stop(0)

    private class Fail(val status: Int, val body: JSONObject) : Exception(body.toString())

    private fun fail(status: Int, message: String, code: String = CODES[status] ?: "INVALID_REQUEST"): Nothing =
        throw Fail(status, JSONObject().put("message", message).put("code", code))

    private fun msg(text: String) = JSONObject().put("message", text)
    private fun now() = Instant.now().toString()
    private fun uuid() = UUID.randomUUID().toString()
    private fun row(role: String, name: String, email: String) =
        JSONObject().put("id", uuid()).put("role", role).put("full_name", name).put("email", email).put("created_at", now())
    private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
    private fun users() = drivers.values + admin
    private fun own(user: JSONObject) = journeys.values.filter { it["driver_id"] == user["id"] }
    private fun label(j: JSONObject) = j.getString("job_reference").ifBlank { j.getString("destination_postcode") }
    private fun settings() = company.getJSONObject("settings")

    private fun pub(o: JSONObject): JSONObject = JSONObject().also { copy ->
        o.keys().forEach { k ->
            if (!k.startsWith("_")) copy.put(k, when (val v = o[k]) {
                is JSONObject -> pub(v)
                is JSONArray -> JSONArray(v.objs().map(::pub))
                else -> v
            })
        }
    }

    private fun note(text: String) {
        notifications += JSONObject().put("id", uuid()).put("message", text).put("created_at", now()).put("read", false)
    }

    private fun signed(path: String) =
        JSONObject().put("uploadUrl", "$base/upload/${uuid().also { uploads[it] = path }}").put("path", path)

    private fun checkPassword(password: String) {
        if (password.length < 8) fail(400, "Use a password of at least 8 characters.")
    }

    private fun invite(d: JSONObject): JSONObject {
        val code = "%06d".format(Random.nextInt(1_000_000))
        d.put("activated", false).put("_code", code).remove("_password")
        return JSONObject().put("code", code).put("email", d["email"]).put("fullName", d["full_name"])
            .put("companyName", company["name"]).put("companyCode", company["code"])
    }

    private fun area(postcode: String): Pair<Double, Double> = UK_POSTCODE_AREAS[postcode.trim().uppercase().takeWhile { it.isLetter() }]
        ?: fail(400, if (postcode.isBlank()) "Enter the destination postcode." else "Unknown postcode area: $postcode.")

    private fun setStatus(j: JSONObject, status: String, verb: String) {
        if (status == "active") own(drivers[j.getString("driver_id")]!!).filter { it !== j && it["status"] == "active" }.forEach { it.put("status", "paused") }
        j.put("status", status).put("updated_at", now())
        note("${drivers[j.getString("driver_id")]!!.getString("full_name")} $verb job ${label(j)}.")
    }

    private fun handle(ex: HttpExchange) {
        try {
            val (status, out) = try { 200 to route(ex) } catch (e: Fail) { e.status to e.body } catch (e: Exception) {
                500 to JSONObject().put("message", "Server error: $e").put("code", "SERVER_ERROR")
            }
            val bytes = out as? ByteArray ?: out.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", when {
                out !is ByteArray -> "application/json; charset=utf-8"
                String(bytes.take(4).toByteArray()) == "%PDF" -> "application/pdf"
                else -> "image/jpeg"
            })
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally { ex.close() }
    }

    private fun route(ex: HttpExchange): Any {
        val path = ex.requestURI.path
        val raw = ex.requestBody.readBytes()
        val b = JSONObject(String(raw).takeIf { it.startsWith("{") } ?: "{}")
        if (path == "/auth/v1/token") return token(ex.requestURI.query.orEmpty(), b)
        if (path.startsWith("/upload/") && ex.requestMethod == "PUT") {
            val target = uploads.remove(path.removePrefix("/upload/")) ?: fail(403, "The upload link is not valid.")
            files[target] = raw
            return JSONObject().put("Key", target)
        }
        if (path.startsWith("/public/logos/") && path.removePrefix("/public/") == company.optString("_logo")) return files.getValue(company.getString("_logo"))
        if (path.startsWith("/track/")) return track(path.removePrefix("/track/"))
        if (!path.startsWith(API)) fail(404, "Not found.")
        val parts = path.removePrefix(API).split("/")
        val id = parts.getOrElse(1) { "" }
        val key = "${ex.requestMethod} ${parts[0]}${if (parts.size > 1) "/" else ""}"
        if (key == "GET version") return JSONObject().put("version", version)
        if (key == "POST activate") return activate(b)

        val (userId, expires) = tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: fail(401, "Authentication was rejected.")
        if (expires < System.currentTimeMillis()) fail(401, "The session has expired.")
        val user = if (userId == admin["id"]) admin else drivers[userId] ?: fail(403, "Your company has removed your driver access.", "DRIVER_REMOVED")
        val isAdmin = user === admin
        if (!user.optBoolean("activated", true)) fail(403, "Your login was reset. Activate your account again.", "ACTIVATION_REQUIRED")
        if (user.optString("status") == "disabled") fail(403, "Your company has restricted your driver access.", "DRIVER_RESTRICTED")
        val installation = ex.requestHeaders.getFirst("X-Fleet-Installation-Id").orEmpty()
        if (key == "POST device-session") {
            if (installation.isBlank()) fail(400, "The installation id is missing.")
            user.put("_device", installation).put("device_name", b.optString("deviceName"))
            return msg("Device registered.")
        }
        when (user.optString("_device")) {
            "" -> fail(403, "Log in on this device first.", "DEVICE_LOGIN_REQUIRED")
            installation -> {}
            else -> fail(403, "This account was logged out from this device.", "DEVICE_SESSION_REVOKED")
        }
        fun adminOnly() { if (!isAdmin) fail(403, "Only the company administrator can do this.") }
        fun driverOnly() { if (isAdmin) fail(403, "Only drivers can do this.") }
        fun driver(driverId: String) = drivers[driverId] ?: fail(404, "Driver not found.")
        fun journey(journeyId: String) = journeys[journeyId]?.takeIf { isAdmin || it["driver_id"] == user["id"] }
            ?: fail(404, "Job not found.")
        fun open(j: JSONObject) = j.also { if (it["status"] == "completed" || it["status"] == "cancelled") fail(409, "This job is already ${it["status"]}.") }
        fun find(list: String, itemId: String): Pair<JSONArray, Int> {
            for (j in journeys.values) {
                val items = j.getJSONArray(list)
                val i = items.objs().indexOfFirst { it["id"] == itemId }
                if (i >= 0) return journey(j.getString("id")).getJSONArray(list) to i
            }
            fail(404, "Not found.")
        }

        return when (key) {
            "GET bootstrap" -> JSONObject().put("profile", pub(user)).put("company", pub(company)).put("updatePolicy", version).also {
                if (isAdmin) it.put("drivers", JSONArray(drivers.values.map { d -> pub(d).put("journeys", JSONArray(own(d).reversed().map(::pub))) }))
                    .put("notifications", JSONArray(notifications.reversed()))
                else it.put("journeys", JSONArray(own(user).reversed().map(::pub)))
            }
            "DELETE device-session" -> { user.remove("_device"); user.put("device_name", ""); msg("Device released.") }
            "POST password" -> {
                if (user.optString("_password") != b.optString("currentPassword")) fail(400, "The current password is incorrect.")
                checkPassword(b.optString("newPassword"))
                user.put("_password", b.getString("newPassword"))
                msg("Password changed.")
            }
            "POST push-token" -> {
                pushTokens[b.getString("installationId")] = JSONObject().put("user_id", user["id"]).put("token", b.getString("token"))
                msg("Push token registered.")
            }
            "DELETE push-token" -> { pushTokens.remove(b.optString("installationId")); msg("Push token removed.") }
            "DELETE shift" -> {
                driverOnly()
                own(user).filter { it["status"] == "active" }.forEach { setStatus(it, "paused", "paused") }
                note("${user["full_name"]} ended work.")
                msg("Work ended.")
            }
            "POST drivers" -> {
                adminOnly()
                val email = b.optString("email").trim().lowercase()
                val name = b.optString("fullName").trim()
                if (name.isEmpty() || "@" !in email) fail(400, "Enter the driver's full name and email address.")
                if (users().any { it["email"] == email }) fail(409, "$email already has a Fleet account.")
                val d = row("driver", name, email).put("phone", b.optString("phone").trim())
                    .put("employee_reference", b.optString("employeeReference").trim())
                    .put("vehicle_registration", b.optString("vehicleRegistration").trim().uppercase())
                    .put("vehicle_type", b.optString("vehicleType").trim()).put("status", "active").put("device_name", "")
                drivers[d.getString("id")] = d
                msg("$name was added. Share the invitation code.").put("activation", invite(d))
            }
            "PATCH drivers/" -> {
                adminOnly()
                val d = driver(id)
                val name = d.getString("full_name")
                when (b.optString("action")) {
                    "reset_activation" -> msg("Activation reset for $name. Share the new invitation code.").put("activation", invite(d))
                    "logout_device" -> { d.put("_device", "revoked").put("device_name", ""); msg("$name was logged out from the registered device.") }
                    "" -> {
                        val status = b.optString("status")
                        if (status != "active" && status != "disabled") fail(400, "Unknown driver status: $status.")
                        d.put("status", status)
                        msg("$name is now $status.")
                    }
                    else -> fail(400, "Unknown driver action.")
                }
            }
            "DELETE drivers/" -> {
                adminOnly()
                val d = driver(id)
                drivers.remove(id)
                own(d).forEach { j -> journeys.remove(j.getString("id")); files.keys.removeAll { it.startsWith("journeys/${j["id"]}/") } }
                msg("${d["full_name"]} was removed.")
            }
            "PATCH company-settings" -> {
                adminOnly()
                val s = settings()
                val minutes = b.optInt("locationUpdateIntervalMinutes", s.getInt("locationUpdateIntervalMinutes"))
                if (minutes !in 1..30) fail(400, "The location interval must be 1 to 30 minutes.")
                s.put("locationUpdateIntervalMinutes", minutes)
                    .put("requirePodRecipientName", b.optBoolean("requirePodRecipientName", s.getBoolean("requirePodRecipientName")))
                    .put("requirePodSignature", b.optBoolean("requirePodSignature", s.getBoolean("requirePodSignature")))
                msg("Company settings saved.")
            }
            "PATCH notifications" -> { adminOnly(); notifications.forEach { it.put("read", true) }; msg("All notifications marked read.") }
            "POST journeys" -> {
                val d = if (isAdmin) driver(b.optString("driverId")) else user
                val postcode = b.optString("destinationPostcode").trim().uppercase().also { area(it) }
                val j = JSONObject().put("id", uuid()).put("driver_id", d["id"]).put("status", "planned").put("assigned", isAdmin)
                    .put("company_label", b.optString("companyLabel").trim()).put("job_reference", b.optString("jobReference").trim())
                    .put("destination_postcode", postcode).put("created_at", now()).put("recipient_name", "")
                    .put("signature_captured", false).put("pod_available", false).put("pod_path", "").put("pod_customer_opens", 0)
                    .put("documents", JSONArray()).put("tracking_links", JSONArray())
                journeys[j.getString("id")] = j
                msg(if (isAdmin) "Job ${label(j)} was posted to ${d["full_name"]}." else "Job ${label(j)} created.").put("journey", pub(j))
            }
            "PATCH journeys/" -> {
                val j = open(journey(id))
                when (val status = b.optString("status")) {
                    "active" -> setStatus(j, status, "resumed")
                    "paused", "cancelled" -> setStatus(j, status, status)
                    "completed" -> {
                        val recipient = b.optString("recipientName").trim()
                        val pod = b.optString("podPath")
                        if (settings().getBoolean("requirePodRecipientName") && recipient.isEmpty()) fail(400, "Enter the recipient's name.")
                        if (settings().getBoolean("requirePodSignature") && !b.optBoolean("signatureCaptured")) fail(400, "The recipient's signature is required.")
                        if (pod.isNotEmpty() && (!pod.startsWith("journeys/$id/pod/") || pod !in files)) fail(400, "The POD file was not uploaded.")
                        j.put("recipient_name", recipient).put("signature_captured", b.optBoolean("signatureCaptured"))
                            .put("pod_path", pod).put("pod_available", pod.isNotEmpty()).put("completed_at", now())
                        setStatus(j, status, "completed")
                    }
                    else -> fail(400, "Unknown job status: $status.")
                }
                msg("Job ${label(j)} is ${j["status"]}.")
            }
            "DELETE journeys/" -> {
                adminOnly()
                val j = journey(id)
                journeys.remove(id)
                files.keys.removeAll { it.startsWith("journeys/$id/") }
                msg("Job ${label(j)} was removed.")
            }
            "POST route" -> {
                val j = open(journey(b.getString("journeyId")))
                val (lat, lng) = area(j.getString("destination_postcode"))
                val lat0 = b.getDouble("originLatitude")
                val lng0 = b.getDouble("originLongitude")
                val rad = Math.PI / 180
                val h = sin((lat - lat0) * rad / 2).pow(2) + cos(lat0 * rad) * cos(lat * rad) * sin((lng - lng0) * rad / 2).pow(2)
                val miles = (2 * 3958.8 * asin(sqrt(h)) * 10).roundToInt() / 10.0
                j.put("distance_miles", miles)
                if (j["status"] == "planned") setStatus(j, "active", "started")
                JSONObject().put("distanceMiles", miles).put("message", "Route to ${j["destination_postcode"]}: $miles miles.")
            }
            "POST documents" -> {
                val j = journey(b.getString("journeyId"))
                val jid = j.getString("id")
                val docs = j.getJSONArray("documents")
                when (b.optString("operation")) {
                    "prepare_photo" -> when {
                        docs.objs().any { it["sha256"] == b.optString("sha256") } -> msg("This picture is already attached.").put("duplicate", true)
                        docs.length() >= 9 -> fail(400, "This job already has nine pictures.")
                        else -> signed("journeys/$jid/photos/${uuid()}.jpg")
                    }
                    "confirm_photo" -> {
                        val p = b.getString("path")
                        if (!p.startsWith("journeys/$jid/photos/") || p !in files) fail(400, "The picture was not uploaded.")
                        val doc = JSONObject().put("id", uuid()).put("original_name", b.optString("originalName"))
                            .put("content_type", b.optString("contentType")).put("byte_size", files[p]!!.size)
                            .put("sha256", b.optString("sha256")).put("width", b.optInt("width")).put("height", b.optInt("height"))
                            .put("created_at", now()).put("_path", p)
                        docs.put(doc)
                        msg("Picture attached.").put("document", pub(doc))
                    }
                    "prepare_pod" -> signed("journeys/$jid/pod/${uuid()}.pdf")
                    else -> fail(400, "Unknown document operation.")
                }
            }
            "DELETE documents" -> {
                val (docs, i) = find("documents", b.optString("documentId"))
                files.remove(docs.getJSONObject(i).getString("_path"))
                docs.remove(i)
                msg("Picture deleted.")
            }
            "GET documents/" -> find("documents", id).let { (docs, i) -> files[docs.getJSONObject(i).getString("_path")]!! }
            "POST tracking-links" -> {
                val link = JSONObject().put("id", uuid()).put("label", b.optString("label")).put("url", "$base/track/${uuid()}").put("created_at", now())
                journey(b.getString("journeyId")).getJSONArray("tracking_links").put(link)
                msg("Customer tracking link created.").put("url", link["url"]).put("trackingLink", link)
            }
            "DELETE tracking-links" -> find("tracking_links", b.optString("trackingLinkId")).let { (links, i) -> links.remove(i); msg("Customer link revoked.") }
            "GET pod/" -> files[journey(id).getString("pod_path")] ?: fail(404, "This job has no POD.")
            "PATCH pod/" -> {
                adminOnly()
                if (b.optString("action") != "reset_customer_opens") fail(400, "Unknown POD action.")
                journey(id).put("pod_customer_opens", 0)
                msg("The customer can open the POD once more.")
            }
            "DELETE pod/" -> {
                adminOnly()
                val j = journey(id)
                files.remove(j.getString("pod_path"))
                j.put("pod_path", "").put("pod_available", false)
                msg("POD deleted.")
            }
            "POST company-logo" -> {
                adminOnly()
                when (b.optString("operation")) {
                    "prepare" -> signed("logos/${uuid()}.jpg")
                    "confirm" -> {
                        val p = b.getString("path")
                        if (!p.startsWith("logos/") || p !in files) fail(400, "The logo was not uploaded.")
                        files.remove(company.optString("_logo"))
                        company.put("_logo", p).put("logoUrl", "$base/public/$p")
                        msg("Company logo saved.")
                    }
                    else -> fail(400, "Unknown logo operation.")
                }
            }
            "DELETE company-logo" -> {
                adminOnly()
                files.remove(company.optString("_logo"))
                company.remove("_logo")
                company.put("logoUrl", "")
                msg("Company logo removed.")
            }
            "POST presence" -> {
                adminOnly()
                val d = driver(b.getString("driverId")).put("presence_requested_at", now())
                msg("A fresh location was requested from ${d["full_name"]}.")
            }
            "GET lorry" -> {
                val seen = lorryEvents.filter { it["user_id"] == user["id"] && it["action"] == "seen" }
                val delivered = own(user).lastOrNull { j -> j["status"] == "completed" && seen.none { it["delivery_id"] == j["id"] } }
                val lorry = when {
                    "includeRating=true" in ex.requestURI.query.orEmpty() && delivered != null -> JSONObject().put("type", "rating")
                        .put("deliveryId", delivered["id"]).put("message", "Thank you for delivering ${label(delivered)}!")
                    seen.none { it["type"] == "greeting" && it.getString("recorded_at").take(10) == now().take(10) } ->
                        JSONObject().put("type", "greeting").put("message", "A quick hello from ${company["name"]}!")
                    else -> return JSONObject()
                }
                JSONObject().put("lorry", lorry.put("id", "${lorry["type"]}-${lorry.optString("deliveryId", now().take(10))}").put("destinationUrl", company["website"]))
            }
            "PATCH lorry" -> {
                lorryEvents += JSONObject().put("user_id", user["id"]).put("type", b.optString("type"))
                    .put("delivery_id", b.optString("deliveryId")).put("action", b.optString("action")).put("recorded_at", now())
                msg("Recorded.")
            }
            "POST location" -> {
                driverOnly()
                val fix = JSONObject().put("latitude", b.getDouble("latitude")).put("longitude", b.getDouble("longitude"))
                    .put("accuracy", b.opt("accuracy")).put("recorded_at", now())
                val journeyId = b.optString("journeyId").ifBlank { null }?.let { journey(it).getString("id") }
                user.put("last_location", fix).remove("presence_requested_at")
                locations += JSONObject(fix.toString()).put("driver_id", user["id"]).put("journey_id", journeyId)
                JSONObject().put("nextUpdateSeconds", settings().getInt("locationUpdateIntervalMinutes") * 60)
            }
            else -> fail(404, "The Fleet API endpoint was not found.")
        }
    }

    private fun token(query: String, b: JSONObject): JSONObject {
        fun reject(text: String): Nothing = throw Fail(400, JSONObject().put("error", "invalid_grant").put("error_description", text))
        // In this stub, a grant_type other than password or refresh_token is rejected with the
        // error invalid_grant, while an OAuth 2.0 token endpoint answers that case with
        // unsupported_grant_type.
        val userId = when (query) {
            "grant_type=password" -> users().firstOrNull {
                it["email"] == b.optString("email").trim().lowercase() && it.optString("_password").let { p -> p.isNotEmpty() && p == b.optString("password") }
            }?.getString("id") ?: reject("Invalid login credentials")
            "grant_type=refresh_token" -> refreshTokens.remove(b.optString("refresh_token")) ?: reject("Invalid Refresh Token")
            else -> reject("Unsupported grant type")
        }
        val access = uuid()
        val refresh = uuid()
        tokens[access] = userId to System.currentTimeMillis() + 3_600_000
        refreshTokens[refresh] = userId
        // The reply here carries only access_token, refresh_token and expires_in, while an OAuth
        // 2.0 token response must also name token_type.
        return JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3600)
    }

    private fun activate(b: JSONObject): JSONObject {
        val d = drivers.values.firstOrNull {
            it["email"] == b.optString("email").trim().lowercase() && it.has("_code") && it["_code"] == b.optString("activationCode").trim()
        } ?: fail(400, "The invitation code does not match this email address.")
        return when (b.optString("stage")) {
            "verify" -> msg("Invitation verified.").put("fullName", d["full_name"]).put("email", d["email"])
                .put("companyName", company["name"]).put("vehicleRegistration", d["vehicle_registration"])
            "complete" -> {
                checkPassword(b.optString("password"))
                d.put("_password", b.getString("password")).put("activated", true).remove("_code")
                note("${d["full_name"]} activated their account.")
                msg("Your account is active. Log in now.")
            }
            else -> fail(400, "Unknown activation stage.")
        }
    }

    private fun track(rest: String): Any {
        val url = "$base/track/${rest.substringBefore("/")}"
        val j = journeys.values.firstOrNull { j -> j.getJSONArray("tracking_links").objs().any { it["url"] == url } }
            ?: fail(404, "This tracking link is no longer available.")
        if (rest.endsWith("/pod")) {
            if (!j.getBoolean("pod_available")) fail(404, "The proof of delivery is not available yet.")
            if (j.getInt("pod_customer_opens") >= 1) fail(403, "This proof of delivery was already opened. Ask ${company["name"]} for a new view.")
            j.put("pod_customer_opens", j.getInt("pod_customer_opens") + 1)
            return files[j.getString("pod_path")]!!
        }
        return JSONObject().put("company", company["name"]).put("job_reference", j["job_reference"]).put("status", j["status"])
            .put("destination_postcode", j["destination_postcode"]).put("distance_miles", j.opt("distance_miles"))
            .put("pod_available", j["pod_available"])
            .put("last_location", if (j["status"] == "active") drivers[j.getString("driver_id")]?.opt("last_location") else null)
    }

    companion object {
        const val ADMIN_EMAIL = "admin@contoso.example"
        const val ADMIN_PASSWORD = "Contoso-Admin-1"
        private const val API = "/api/fleet/mobile/"
        private val CODES = mapOf(401 to "UNAUTHORIZED", 403 to "FORBIDDEN", 404 to "NOT_FOUND", 409 to "CONFLICT")

        /** Binds the loopback address on a free port and points fleet.apiBaseUrl and fleet.authBaseUrl at it. */
        fun start(): FleetStubServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val server = FleetStubServer(http)
            http.createContext("/") { server.handle(it) }
            http.start()
            System.setProperty("fleet.apiBaseUrl", server.base)
            System.setProperty("fleet.authBaseUrl", server.base)
            println("Fleet stub server at ${server.base}: ${server.company["name"]} (${server.company["code"]}), administrator $ADMIN_EMAIL / $ADMIN_PASSWORD")
            return server
        }
    }
}
