/*
 * Describes the HTTP reply sent in place of a blocked request, tagged with whether a hosts list or
 * a filter rule caused it. forFilter turns a FilterDecision into a reply. Without a redirect MIME
 * type, that reply is an empty 204. With one, it is a 200 whose body is the decision's redirect
 * text in UTF-8, plus CORS headers from corsHeaders.
 */
package com.eltedor.silatvpro.provider.filter

class BlockResponse(
    val status: Int,
    val reason: String,
    val mime: String,
    val body: ByteArray,
    val headers: Map<String, String>,
    val source: Source,
    val rule: String?,
) {
    enum class Source { HOSTS, FILTER }

    companion object {
        /**
         * Shared empty 204 reply for hosts blocks, with no rule text.
         */
        val HOSTS_EMPTY = BlockResponse(204, "No Content", "text/plain", ByteArray(0), emptyMap(), Source.HOSTS, null)

        fun forFilter(decision: FilterDecision, origin: String? = null): BlockResponse {
            val mime = decision.redirectMime
            if (mime == null) {
                // In this case origin is ignored and no CORS headers are attached.
                return BlockResponse(204, "No Content", "text/plain", ByteArray(0), emptyMap(), Source.FILTER, decision.filterText)
            }
            return BlockResponse(
                status = 200,
                reason = "OK",
                mime = mime,
                body = decision.redirectBody.toByteArray(Charsets.UTF_8),
                headers = corsHeaders(origin),
                source = Source.FILTER,
                rule = decision.filterText,
            )
        }

        // Echoes the origin only when it is a well-formed http(s) origin; otherwise allows any origin.
        fun corsHeaders(origin: String?): Map<String, String> {
            val safe = origin?.trim()?.lowercase()
            return if (safe != null && safe.length <= 300 && originPattern.matches(safe)) {
                mapOf(
                    "Access-Control-Allow-Origin" to safe,
                    "Access-Control-Allow-Credentials" to "true",
                    "Vary" to "Origin",
                )
            } else {
                mapOf("Access-Control-Allow-Origin" to "*")
            }
        }
        private val originPattern = Regex("^https?://[a-z0-9.-]{1,253}(:[0-9]{1,5})?$")
    }
}
