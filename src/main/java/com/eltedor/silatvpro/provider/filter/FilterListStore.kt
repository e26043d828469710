package com.eltedor.silatvpro.provider.filter

import java.io.IOException

/**
 * Çekilen filtre listelerinin yerel deposu: ham içerik, ayarlar ve derlenmiş önbellek.
 */
interface FilterListStore {
    /**
     * Raw and cache calls declare IOException. rawSize and the settings pair declare none.
     */
    @Throws(IOException::class)
    fun readRaw(id: String): ByteArray?
    @Throws(IOException::class)
    fun writeRaw(id: String, bytes: ByteArray)
    fun rawSize(id: String): Long
    fun readSettings(): String?
    fun writeSettings(text: String)

    /** Derlenmiş motor önbelleği. */
    @Throws(IOException::class)
    fun readCache(): String?
    @Throws(IOException::class)
    fun writeCache(text: String)
}
