package com.eltedor.silatvpro.model

/** Bir kanalı/yayını temsil eden model. */
data class Channel(
    val name: String,
    val group: String,
    val url: String,
    val logo: String = "",
    val tvgId: String = "",

    // Film/dizi meta verileri (opsiyonel)
    val rating: Double? = null,
    val year: Int? = null,
    val seriesName: String? = null,
    val season: Int? = null,
    val episode: Int? = null,

    // Bayraklar
    val isLive: Boolean = true,
    val isAceStream: Boolean = false,

    // 1) Geri sarma (catchup) altyapısı — opsiyonel, null = yok
    val catchupUrl: String? = null,
    val catchupDays: Int? = null,

    // 2) STB cmd — opsiyonel
    val stbCmd: String? = null,

    // 3) Özel HTTP başlıkları (User-Agent, Referer, Cookie vb.) — opsiyonel
    val httpHeaders: Map<String, String>? = null,
)
