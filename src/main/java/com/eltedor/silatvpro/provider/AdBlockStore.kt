/*
 * Persists block-list text and settings text. By default, the id-based methods delegate to
 * readList and writeList only for the StevenBlack id. Other ids read as null and their writes are
 * dropped.
 */
package com.eltedor.silatvpro.provider

interface AdBlockStore {
    fun readListById(id: String): String? = if (id == AdBlockSources.STEVENBLACK_ID) readList() else null
    fun writeListById(id: String, text: String) {
        if (id == AdBlockSources.STEVENBLACK_ID) writeList(text)
    }
    fun readList(): String?
    fun writeList(text: String)
    fun readSettings(): String?
    fun writeSettings(text: String)
}
