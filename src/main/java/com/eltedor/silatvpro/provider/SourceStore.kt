package com.eltedor.silatvpro.provider

/**
 * Source persistence. The registry stores sources as one JSON blob; the platform layer supplies
 * the storage.
 */
interface SourceStore {
    /** The persisted blob, or null when none is available. */
    fun read(): String?
    fun write(json: String)
}
