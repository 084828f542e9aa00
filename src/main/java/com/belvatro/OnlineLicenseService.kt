/*
 * Keeps a UUID-format software ID in both a read-only file and shared preferences, and checks
 * serial numbers against a license server over HttpURLConnection. verifyAndCache calls verify,
 * which sends its request through post, and records the serial and the current time only when the
 * result is valid. hasFreshValidLicense reads that record back, so callers can skip the network
 * for up to seven days for the same serial. Network failures, non-2xx statuses and unparseable
 * replies are all raised as QueryException with a user-facing message.
 */
package com.belvatro

import android.content.Context
import android.util.Log
import app.postgres.QueryException
import java.io.File
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.UUID
import org.json.JSONObject

class OnlineLicenseService(private val context: Context) {

    /**
     * Every read and write goes through the same private "belvatro" preferences store, so the
     * cache, owner and software ID keys live together.
     */
    private fun prefs() = context.getSharedPreferences("belvatro", Context.MODE_PRIVATE)

    // A stable software ID: taken from the file in the app's files dir if valid,
    // otherwise from preferences, otherwise newly generated; then stored in both.
    fun getOrCreateSoftwareId(): String {
        val persisted = softwareIdFile()
        // The file takes priority over preferences, and a file whose trimmed text is not a UUID is
        // treated as absent.
        val existing = readSoftwareId(persisted)
        if (existing != null) return existing
        var id = prefs().getString(SOFTWARE_ID_PREFS_KEY, null)?.trim()
        // A stored value that fails the UUID pattern is replaced rather than repaired, so a
        // corrupt entry yields a brand-new ID.
        if (id.isNullOrEmpty() || !UUID_RE.matches(id)) {
            id = UUID.randomUUID().toString()
        }
        // Both stores are written again here, so a file that was deleted is restored from the
        // preferences value on this call.
        prefs().edit().putString(SOFTWARE_ID_PREFS_KEY, id).apply()
        writeSoftwareId(persisted, id)
        Log.i(TAG, "software id ready")
        return id
    }

    private fun softwareIdFile(): File = File(context.filesDir, SOFTWARE_ID_FILE)

    private fun readSoftwareId(file: File): String? = try {
        if (!file.isFile) null else file.readText().trim().takeIf { it.matches(UUID_RE) }
    } catch (_: Throwable) { null }

    private fun writeSoftwareId(file: File, id: String) {
        try {
            file.writeText(id)
            // Because the file is read-only, a later attempt to overwrite an invalid file can
            // fail; that failure is only logged, and the caller still gets the ID.
            file.setReadOnly()
        } catch (e: Throwable) {
            Log.w(TAG, "could not persist software id file", e)
        }
    }

    fun hasFreshValidLicense(serialNumber: String): Boolean {
        val p = prefs()
        // The cache counts only for the exact serial last verified, so a different serial, or none
        // stored, forces a new check.
        if (p.getString(LAST_VALID_SERIAL_KEY, null) != serialNumber) return false
        val last = p.getString(LAST_VALID_CHECK_KEY, null)?.toLongOrNull() ?: return false
        val age = System.currentTimeMillis() - last
        // A negative age, such as after the clock is set back, counts as stale. A check six days
        // ago gives an age of 518,400,000 ms, which is below 604,800,000, so the result is true.
        return age in 0 until VALID_CHECK_INTERVAL_MS
    }

    private fun rememberValidCheck(serialNumber: String) {
        prefs().edit()
            .putString(LAST_VALID_SERIAL_KEY, serialNumber)
            .putString(LAST_VALID_CHECK_KEY, System.currentTimeMillis().toString())
            .apply()
    }

    /**
     * An invalid result or a thrown QueryException leaves any earlier cached success in place.
     */
    fun verifyAndCache(serialNumber: String): OnlineLicenseVerificationResult {
        val result = verify(serialNumber)
        if (result.isValid) rememberValidCheck(serialNumber)
        return result
    }

    fun clearCache() {
        prefs().edit()
            .remove(LAST_VALID_CHECK_KEY)
            .remove(LAST_VALID_SERIAL_KEY)
            .apply()
    }

    // --- owner mobile, kept in preferences ---

    var ownerMobile: String
        get()  = prefs().getString(OWNER_KEY, "") ?: ""
        set(v) { prefs().edit().putString(OWNER_KEY, v).apply() }

    // --- calls to the license server ---

    // POST /api/services/app/OnlineSerialKeies/RequestLicense
    // Any non-2xx status is reported as a failure.
    fun requestLicense(serialNumber: String, owner: String) {
        val body = JSONObject().apply {
            put("serialNumber", serialNumber)
            put("owner", owner)
        }.toString()
        // The response body is ignored and only the status decides success.
        val (status, _) = post("$BASE_URL/api/services/app/OnlineSerialKeies/RequestLicense", body)
        if (status !in 200..299) {
            throw QueryException("درخواست مجوز ناموفق بود ($status).")
        }
    }

    // POST /api/services/app/OnlineSerialKeies/VerifyOnlineSerial?input=<serialNumber>
    // A non-2xx status or a body that is not a JSON object is reported as a failure.
    fun verify(serialNumber: String): OnlineLicenseVerificationResult {
        // The serial is URL-encoded into the query string, so characters such as & or + reach the
        // server intact, and the request has no body.
        val url = "$BASE_URL/api/services/app/OnlineSerialKeies/VerifyOnlineSerial?input=" +
            URLEncoder.encode(serialNumber, "UTF-8")
        val (status, response) = post(url, null)
        if (status !in 200..299) {
            throw QueryException("بررسی مجوز ناموفق بود ($status).")
        }
        val json = try {
            JSONObject(response)
        } catch (e: Throwable) {
            throw QueryException("پاسخ بررسی مجوز نامعتبر است.")
        }
        return OnlineLicenseVerificationResult.fromJson(json)
    }

    // Returns the status code and the response (or error) body. Connection-level
    // failures are turned into one message naming the server.
    private fun post(url: String, body: String?): Pair<Int, String> {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 20_000
                // With a null body the request still declares output and a fixed length of 0, so
                // an empty POST is sent.
                doOutput = true
                setRequestProperty("accept", "text/plain")
                if (body != null) setRequestProperty("Content-Type", "application/json")
                val bytes = body?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
                setFixedLengthStreamingMode(bytes.size)
            }
            if (body != null) conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            // Non-2xx replies are read from errorStream, which may be null and then yields empty
            // text.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // The query string carries the serial number, so it is left out of the log.
            Log.i(TAG, "POST ${url.substringBefore('?')} -> $status")
            Pair(status, text)
        } catch (e: SocketException) {
            conn?.disconnect()
            throw QueryException(SERVER_UNAVAILABLE)
        } catch (e: UnknownHostException) {
            conn?.disconnect()
            throw QueryException(SERVER_UNAVAILABLE)
        } catch (e: Exception) {
            conn?.disconnect()
            // Other exceptions whose message names the server host are reported like socket
            // failures, and all remaining ones get a generic connection message.
            if (e.message.orEmpty().contains(LICENSE_SERVER_HOST))
                throw QueryException(SERVER_UNAVAILABLE)
            throw QueryException("ارتباط با سرور مجوز برقرار نشد.")
        } finally {
            conn?.disconnect()
        }
    }

    companion object {
        private const val TAG = "OnlineLicense"
        const val BASE_URL = "http://203.0.113.10:8095"
        const val LICENSE_SERVER_HOST = "203.0.113.10"
        private const val SERVER_UNAVAILABLE =
            "$LICENSE_SERVER_HOST در دسترس نیست."
        const val LAST_VALID_CHECK_KEY = "onlineLicenseLastValidCheck"
        const val LAST_VALID_SERIAL_KEY = "onlineLicenseLastValidSerial"
        const val OWNER_KEY = "onlineLicenseOwnerMobile"
        private const val SOFTWARE_ID_PREFS_KEY = "pgdSoftwareId"
        private const val SOFTWARE_ID_FILE = ".pgd_software_id"
        /**
         * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        const val VALID_CHECK_INTERVAL_MS: Long = 7L * 24 * 60 * 60 * 1000
        /**
         * The pattern is anchored and accepts either hex case in the canonical 8-4-4-4-12 form
         * that UUID.randomUUID().toString() produces.
         */
        private val UUID_RE = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    }
}
