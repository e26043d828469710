package com.eltedor.silatvpro

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.eltedor.silatvpro.ui.theme.QuickSettingsRules

/**
 * Coil ImageLoader: bellek önbelleği payı düşük bellek moduna göre seçilir,
 * disk önbelleği 96 MB ile sınırlıdır.
 */
class SilaApp : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache {
                // The low memory setting is read only when this loader is built, so later changes
                // don't resize the cache.
                MemoryCache.Builder(this)
                    .maxSizePercent(
                        QuickSettingsRules.imageMemoryCachePercent(
                            runCatching {
                                // Same file name as PREFS_NAME; a missing key or any read failure
                                // falls back to normal mode.
                                getSharedPreferences("sila_tv_prefs", MODE_PRIVATE)
                                    .getString("low_memory_mode", null) == "on"
                            }.getOrDefault(false)
                        )
                    )
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(96L * 0x100000)
                    .build()
            }
            .build()
    }
}
