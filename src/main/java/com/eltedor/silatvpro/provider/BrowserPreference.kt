package com.eltedor.silatvpro.provider

/**
 * Tarayici acma tercihi; deger [OpenModeStore] uzerinden okunur ve yazilir.
 */
class BrowserPreference(private val store: OpenModeStore) {

    /**
     * The getter shares the setter's monitor, so a read never interleaves a write.
     */
    @get:Synchronized
    val mode: OpenMode get() = OpenMode.parse(store.read())

    @Synchronized
    fun set(mode: OpenMode) {
        store.write(mode.name)
    }
}
