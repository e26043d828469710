/*
 * Keeps settings and lists in fields. The STEVENBLACK_ID list shares the same field as readList
 * and writeList, and other ids go to extra.
 */
package com.eltedor.silatvpro.provider

/** Hafıza-içi AdBlockStore. */
class InMemoryAdBlockStore(
    var settings: String? = null,
    var list: String? = null
) : AdBlockStore {
    /**
     * Holds lists for ids other than STEVENBLACK_ID; an unknown id reads as null.
     */
    val extra = HashMap<String, String>()
    override fun readSettings(): String? = settings
    override fun writeSettings(text: String) { settings = text }
    override fun readList(): String? = list
    override fun writeList(text: String) { list = text }
    override fun readListById(id: String): String? =
        if (id == AdBlockSources.STEVENBLACK_ID) list else extra[id]
    override fun writeListById(id: String, text: String) {
        if (id == AdBlockSources.STEVENBLACK_ID) list = text else extra[id] = text
    }
}
