/*
 * Keeps filter-list settings, a cache string and raw list bytes keyed by id in plain fields, so
 * nothing outlives the instance; rawReads counts readRaw calls.
 */
package com.eltedor.silatvpro.provider.filter

import java.util.HashMap

/** Volatile, in-memory [FilterListStore]. */
class InMemoryFilterListStore : FilterListStore {
    var settings: String? = null
    var cache: String? = null
    val raw = HashMap<String, ByteArray>()
    var rawReads: Int = 0
    override fun readSettings(): String? = settings
    override fun writeSettings(text: String) { settings = text }
    override fun readRaw(id: String): ByteArray? { rawReads++; return raw[id] }
    override fun writeRaw(id: String, bytes: ByteArray) { raw[id] = bytes }
    /**
     * Returns -1 for an id with no stored bytes.
     */
    override fun rawSize(id: String): Long = raw[id]?.size?.toLong() ?: -1L
    override fun readCache(): String? = cache
    override fun writeCache(text: String) { cache = text }
}
