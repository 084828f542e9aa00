/*
 * Talks to a licence server over HTTP to request and verify serial numbers, and keeps a stable id
 * for each install. The companion's post makes every network call and turns connection failures
 * into QueryException; requestLicense and verifySerial build endpoints under BASE_URL and check
 * the status code. Each new client reads the server address from prefs into the shared companion
 * serverUrl, so companion calls made before any client exists use the default. verifySerial
 * records the last valid serial and the check time, and isCachedValid reads them back.
 */
package app.postgres

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import core.EnvEntry
import o.UuidPattern
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.UUID

/** Online serial verification and the persistent software id. */
class LicenseClient(val context: Context) {
    companion object {
        private const val DEFAULT_SERVER_URL = "http://203.0.113.10:8095"

        /** The licence server's address: the "license_server_url" preference, read by each new client. */
        @Volatile private var serverUrl = DEFAULT_SERVER_URL

        private val SERVER_HOST: String get() = serverUrl.substringAfter("://").substringBefore('/').substringBefore(':')

        /**
         * This is a getter, so a serverUrl changed by a later client's init appears in every
         * request URL built after it.
         */
        private val BASE_URL: String get() = "$serverUrl/api/services/app/OnlineSerialKeies"

        @JvmField val uuidPattern = UuidPattern()

        /** POSTs [body] (as JSON, if given) to [url]; returns the status code and response text. */
        fun post(url: String, body: String?): EnvEntry<Int, String> {
            var connection: HttpURLConnection? = null
            try {
                connection = URL(url).openConnection() as HttpURLConnection

                connection.requestMethod = "POST"

                connection.connectTimeout = 15_000

                connection.readTimeout = 20_000

                connection.doOutput = true

                connection.setRequestProperty("accept", "text/plain")

                if (body != null) {
                    connection.setRequestProperty("Content-Type", "application/json")
                }

                val bodyBytes = body?.toByteArray(Charsets.UTF_8)

                // Fixed-length mode sends a Content-Length; a null body gives a length of 0, so
                // verifySerial's POST carries an empty body.
                connection.setFixedLengthStreamingMode(bodyBytes?.size ?: 0)

                if (bodyBytes != null) {
                    connection.outputStream.use { it.write(bodyBytes) }
                }

                val status = connection.responseCode

                // Non-2xx responses are read from errorStream, which may be null; in that case
                // responseText becomes empty instead of failing.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream

                val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

                Log.i("OnlineLicense", "POST $url -> $status")

                return EnvEntry(status, responseText)
            } catch (error: SocketException) {
                throw QueryException("$SERVER_HOST در دسترس نیست.")
            } catch (error: UnknownHostException) {
                throw QueryException("$SERVER_HOST در دسترس نیست.")
            } catch (error: Exception) {
                // Any other exception whose message mentions the host gets the same host message;
                // everything else gets a generic one.
                if (error.message.orEmpty().contains(SERVER_HOST)) {
                    throw QueryException("$SERVER_HOST در دسترس نیست.")
                }
                throw QueryException("ارتباط با سرور مجوز برقرار نشد.")
            } finally {
                // Runs on success and on every failure path, so the connection is released even
                // when a QueryException is thrown.
                connection?.disconnect()
            }
        }

        @JvmStatic
        fun requestLicense(serialNumber: String, owner: String) {
            val body = JSONObject()

            body.put("serialNumber", serialNumber)

            body.put("owner", owner)

            val (status, _) = post("$BASE_URL/RequestLicense", body.toString())

            // Only the status is checked; the response text is ignored.
            if (status !in 200..299) {
                throw QueryException("درخواست مجوز ناموفق بود ($status).")
            }
        }
    }

    init {
        // Trailing slashes are trimmed so that BASE_URL gets no double slash; a missing preference
        // restores the default.
        serverUrl = prefs.getString("license_server_url", null)?.trim()?.trimEnd('/') ?: DEFAULT_SERVER_URL
    }

    fun getSoftwareId(): String {
        // A valid id in the private file wins; otherwise take the one from
        // prefs or a new random UUID and persist it to both places.
        val softwareFile = File(context.filesDir, ".pgd_software_id")

        // A read error or text that fails the UUID pattern gives null, and the lookup falls
        // through to prefs.
        val fileId = runCatching {
            if (!softwareFile.isFile) return@runCatching null

            val text = softwareFile.readText().trim()

            text.takeIf { uuidPattern.pattern.matcher(it).matches() }
        }.getOrNull()

        if (fileId != null) return fileId

        val resolvedId = prefs.getString("pgdSoftwareId", null)?.trim()
            ?.takeIf { uuidPattern.pattern.matcher(it).matches() }
            ?: UUID.randomUUID().toString()

        // Written back even when it came from prefs, so both stores hold the same id.
        prefs.edit().putString("pgdSoftwareId", resolvedId).apply()

        // If writing the file or marking it read-only fails, the error is only logged; prefs still
        // hold the id for the next call.
        runCatching {
            softwareFile.writeText(resolvedId)
            softwareFile.setReadOnly()
        }.onFailure { Log.w("OnlineLicense", "could not persist software id file", it) }

        Log.i("OnlineLicense", "software id ready")

        return resolvedId
    }

    /**
     * Fetched again on each access; it is the same "belvatro" file that ServerSettings uses.
     */
    val prefs: SharedPreferences get() = context.getSharedPreferences("belvatro", Context.MODE_PRIVATE)

    /** True if [serialNumber] was verified as valid within the last seven days. */
    fun isCachedValid(serialNumber: String): Boolean {
        val p = prefs

        if (p.getString("onlineLicenseLastValidSerial", null) != serialNumber) return false

        // The time is stored as a string of epoch milliseconds; a missing or unparsable value
        // counts as not cached.
        val lastCheck = p.getString("onlineLicenseLastValidCheck", null)?.toLongOrNull() ?: return false

        val elapsed = System.currentTimeMillis() - lastCheck

        // 604,800,000 ms is 7 × 24 × 3600 × 1000, seven days. A negative elapsed, from a clock set
        // back, also returns false.
        return elapsed in 0L until 604_800_000L
    }

    fun verifySerial(serialNumber: String): OnlineLicenseVerificationResult {
        // The serial is URL-encoded into the query string, and post is given no body.
        val url = "$BASE_URL/VerifyOnlineSerial?input=" + URLEncoder.encode(serialNumber, "UTF-8")

        val (status, responseText) = post(url, null)

        if (status !in 200..299) throw QueryException("بررسی مجوز ناموفق بود ($status).")

        val json = runCatching { JSONObject(responseText) }.getOrElse {
            throw QueryException("پاسخ بررسی مجوز نامعتبر است.")
        }

        // Accepts either a wrapper holding a result object or the fields at top level.
        val data = json.optJSONObject("result") ?: json

        val isValid = data.optBoolean("isValid", false)

        // Blank values also fall back to the same default through takeIf.
        val owner = data.optString("owner", "نامشخص").takeIf { !it.isNullOrBlank() } ?: "نامشخص"

        // expireDate stays null when the key is missing or blank.
        val expireDate = data.optString("expireDate").takeIf { !it.isNullOrBlank() }

        val software = data.optString("software", "نامشخص").takeIf { !it.isNullOrBlank() } ?: "نامشخص"

        val result = OnlineLicenseVerificationResult(
            isValid,
            owner,
            expireDate,
            software
        )

        // A valid result refreshes the cache; an invalid one clears it, so isCachedValid returns
        // false at once.
        if (isValid) {
            prefs.edit()
                .putString("onlineLicenseLastValidSerial", serialNumber)
                .putString("onlineLicenseLastValidCheck", System.currentTimeMillis().toString())
                .apply()
        } else {
            prefs.edit()
                .remove("onlineLicenseLastValidCheck")
                .remove("onlineLicenseLastValidSerial")
                .apply()
        }

        return result
    }
}
