package com.eltedor.silatvpro.ui.theme

import java.util.Locale

/**
 * Hızlı Ayarlar paneli kuralları — Android API'sine bağımlı olmayan salt
 * fonksiyonlar; sistemden gelen ham değerler çağıran tarafta düz tip olarak beslenir.
 */
object QuickSettingsRules {

    /** VPN durumu ve satır etiketinin anahtarı. */
    enum class VpnState(val labelKey: String) {
        CONNECTED("qs_vpn_on"),
        NOT_CONNECTED("qs_vpn_off"),
        /** VPN durumu belirlenemedi. */
        UNKNOWN("qs_vpn_unknown"),
    }

    /** VPN bayrağını satıra eşler (null = tanı edilemedi). */
    fun vpnState(anyVpnTransport: Boolean?): VpnState = when (anyVpnTransport) {
        true -> VpnState.CONNECTED
        false -> VpnState.NOT_CONNECTED
        null -> VpnState.UNKNOWN
    }

    /**
     * Bellek bayt→okunabilir metin: 1024 MB altında tam sayı MB,
     * 1024 MB ve üzerinde tek ondalıklı GB (1 MB = 1048576 bayt).
     * `decimalComma` ondalık ayırıcıyı virgül yapar.
     * Sıfır/negatif = kullanılamıyor ("—").
     */
    fun formatMemory(bytes: Long, decimalComma: Boolean = true): String {
        if (bytes <= 0L) return "—"
        val mb = bytes / 1_048_576.0
        val text = if (mb >= 1024.0) {
            // Locale.ROOT always yields '.', so the replace below behaves the same on every device
            // locale. For example, 1610612736 bytes is 1536 MB, which prints "1.5 GB" and then
            // "1,5 GB".
            String.format(Locale.ROOT, "%.1f GB", mb / 1024.0)
        } else {
            // Truncates, so 1023.9 MB shows "1023 MB". This text has no '.', so decimalComma never
            // changes it.
            String.format(Locale.ROOT, "%d MB", mb.toLong())
        }
        return if (decimalComma) text.replace('.', ',') else text
    }

    /** Görsel bellek önbelleğinin yüzdesi: düşük bellekte %8, aksi halde %15. */
    fun imageMemoryCachePercent(lowMemory: Boolean): Double = if (lowMemory) 0.08 else 0.15

    /** Gece modu düğmesinin hedefi: etkin koyuluğun tersi. */
    fun nightToggleTargetIsDark(effectiveDark: Boolean): Boolean = !effectiveDark
}
