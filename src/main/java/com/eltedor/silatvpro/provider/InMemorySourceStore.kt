/*
 * Keeps the source JSON in one field; read returns null until a value is set.
 */
package com.eltedor.silatvpro.provider

/** Hafıza-içi kaynak deposu. */
class InMemorySourceStore(var json: String? = null) : SourceStore {
    override fun read(): String? = json
    override fun write(json: String) { this.json = json }
}
