/*
 * Parses a license check JSON response into a result; a missing or blank field falls back to
 * false, a fixed text, or null.
 */
package com.belvatro

import org.json.JSONObject

data class OnlineLicenseVerificationResult(
    val isValid: Boolean,
    val owner: String,
    val expireDate: String?,
    val software: String
) {
    companion object {
        fun fromJson(json: JSONObject): OnlineLicenseVerificationResult {
            // Reads the nested "result" object when present, otherwise the top level, so both
            // wrapped and flat responses parse.
            val result = json.optJSONObject("result") ?: json
            return OnlineLicenseVerificationResult(
                isValid = result.optBoolean("isValid", false),
                owner = result.optString("owner", "نامشخص").ifBlank { "نامشخص" },
                expireDate = result.optString("expireDate").takeIf { it.isNotBlank() },
                software = result.optString("software", "نامشخص").ifBlank { "نامشخص" }
            )
        }
    }
}
