package com.eltedor.silatvpro.provider

/** Storage for the raw source open mode value. */
interface OpenModeStore {
    /**
     * Returns the raw value. OpenMode.parse turns anything except EXTERNAL's name into IN_APP.
     */
    fun read(): String?
    fun write(value: String)
}
