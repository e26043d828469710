/*
 * Models an app-update manifest and converts it to and from JSON. parseForCheck reads leniently
 * and builds the object directly, so its result can hold values that validated would reject. parse
 * requires every field except mandatory, checks the change list itself, and then passes everything
 * through validated for the remaining limits. toJson writes every key that parse reads, so a
 * manifest that passed validated can be written and parsed back.
 */
package com.eltedor.silatvpro.update

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val releaseDate: String,
    val apkUrl: String,
    val apkSizeBytes: Long,
    val sha256: String,
    val changes: List<String>,
    val mandatory: Boolean
) {
    /**
     * The changes list is wrapped in a JSONArray so it is written as a JSON array, which is what
     * both parsers read.
     */
    fun toJson(): String {
        val json = JSONObject()
        json.put("versionCode", versionCode)
        json.put("versionName", versionName)
        json.put("releaseDate", releaseDate)
        json.put("apkUrl", apkUrl)
        json.put("apkSizeBytes", apkSizeBytes)
        json.put("sha256", sha256)
        json.put("mandatory", mandatory)
        json.put("changes", JSONArray(changes))
        return json.toString()
    }

    companion object {
        /**
         * Accepts exactly 64 hex digits in either case; both parsers lowercase the value first.
         */
        private val SHA_256 = Regex("^[0-9a-fA-F]{64}$")
        /**
         * 500 MiB, which is 524,288,000 bytes, and is the inclusive upper bound on apkSizeBytes.
         */
        private const val MAX_APK_BYTES = 500L * 1024L * 1024L

        // Lenient parse for version checks: only versionCode and versionName are validated,
        // invalid change entries are skipped instead of rejected.
        fun parseForCheck(json: String): UpdateManifest {
            val `object` = JSONObject(json)
            // getLong and getString throw JSONException when the key is missing or has the wrong
            // type, so even this lenient path fails without these two fields.
            val versionCode = `object`.getLong("versionCode")
            val versionName = `object`.getString("versionName").trim()
            require(versionCode > 0) { "Invalid versionCode" }
            require(versionName.length in 1..40) { "Invalid versionName" }

            return UpdateManifest(
                versionCode = versionCode,
                versionName = versionName,
                releaseDate = `object`.optString("releaseDate").trim(),
                apkUrl = `object`.optString("apkUrl").trim(),
                apkSizeBytes = `object`.optLong("apkSizeBytes", 0L),
                sha256 = `object`.optString("sha256").trim().lowercase(Locale.ROOT),
                mandatory = `object`.optBoolean("mandatory", false),
                changes = `object`.optJSONArray("changes")?.let { array ->
                    List(minOf(array.length(), 30)) { index -> array.optString(index).trim() }
                        .filter { it.isNotEmpty() && it.length <= 240 }
                }.orEmpty()
            )
        }

        /**
         * A missing key or wrong type throws JSONException, and a value outside its limits throws
         * IllegalArgumentException from require.
         */
        fun parse(json: String): UpdateManifest {
            val `object` = JSONObject(json)
            val versionCode = `object`.getLong("versionCode")
            val versionName = `object`.getString("versionName").trim()
            val apkUrl = `object`.getString("apkUrl").trim()
            val apkSizeBytes = `object`.getLong("apkSizeBytes")
            val sha256 = `object`.getString("sha256").trim().lowercase(Locale.ROOT)
            val releaseDate = `object`.getString("releaseDate").trim()
            val mandatory = `object`.optBoolean("mandatory", false)
            val array = `object`.getJSONArray("changes")
            // Too many entries rejects the whole manifest here, where parseForCheck truncates to
            // 30.
            require(array.length() <= 30) { "Too many change entries" }
            val changes = List(array.length()) { index ->
                array.getString(index).trim().also {
                    require(it.isNotEmpty() && it.length <= 240) { "Invalid change entry" }
                }
            }

            return validated(
                versionCode = versionCode,
                versionName = versionName,
                releaseDate = releaseDate,
                apkUrl = apkUrl,
                apkSizeBytes = apkSizeBytes,
                sha256 = sha256,
                changes = changes,
                mandatory = mandatory
            )
        }

        /**
         * The changes list is not checked here, so only callers such as parse bound its size and
         * entry lengths.
         */
        internal fun validated(
            versionCode: Long,
            versionName: String,
            releaseDate: String,
            apkUrl: String,
            apkSizeBytes: Long,
            sha256: String,
            changes: List<String>,
            mandatory: Boolean = false
        ): UpdateManifest {
            require(versionCode > 0) { "Invalid versionCode" }
            require(versionName.length in 1..40) { "Invalid versionName" }
            // Only the digit pattern is checked, so a month such as 13 still passes.
            require(releaseDate.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) { "Invalid releaseDate" }
            require(apkSizeBytes in 1..MAX_APK_BYTES) { "Invalid apkSizeBytes" }
            require(sha256.matches(SHA_256)) { "Invalid sha256" }
            // A malformed URL makes the URI constructor throw URISyntaxException before the
            // require runs. A relative URL has a null scheme, so the equals check returns false
            // for it.
            val uri = URI(apkUrl)
            require(uri.scheme.equals("https", ignoreCase = true) &&
                !uri.host.isNullOrBlank()) { "APK URL must use HTTPS" }

            return UpdateManifest(
                versionCode = versionCode,
                versionName = versionName,
                releaseDate = releaseDate,
                apkUrl = apkUrl,
                apkSizeBytes = apkSizeBytes,
                sha256 = sha256,
                changes = changes,
                mandatory = mandatory
            )
        }
    }
}
