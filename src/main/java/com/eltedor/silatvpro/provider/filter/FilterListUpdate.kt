package com.eltedor.silatvpro.provider.filter

/**
 * Bir listenin indirme+derleme sonucu.
 */
sealed class FilterListUpdate {
    /** Başarıyla güncellendi; [networkRules] derlenen ağ kuralı sayısı. */
    data class Updated(val id: String, val networkRules: Int) : FilterListUpdate()
    /** Güncelleme başarısız oldu. */
    data class Failed(val id: String, val reason: String) : FilterListUpdate()
    /** Liste doğrulamada reddedildi. */
    data class Rejected(val id: String, val reason: String) : FilterListUpdate()
}
