package com.eltedor.silatvpro.provider.filter

/**
 * Motorun tek bir istek için verdiği karar: [Action] + eşleşen metadata.
 *
 * Yalnız [Action.BLOCK] "engelli" sayılır.
 */
class FilterDecision(
    val action: Action,
    /** Eşleşen satır metni. */
    val filterText: String?,
    /** Kaynak liste kimliği. */
    val listId: String?,
    /** Sahte body'nin mimetype'ı. */
    val redirectMime: String?,
    /**
     * Eşleşen kuralın uBO `$redirect` kaynak adı (ör. `noopjs`). Eşleşme yoksa veya
     * kural `$redirect` taşımıyorsa null. Doluysa [redirectBody] sahte yanıt gövdesini verir.
     */
    val redirectName: String? = null,
) {
    /**
     * ALLOW is a distinct outcome from NONE, though blocked is false for both.
     */
    enum class Action { NONE, BLOCK, ALLOW }

    val blocked: Boolean get() = action == Action.BLOCK

    /**
     * `$redirect` kuralı taşıyorsa uygun sahte body; bilinmeyen kaynak adında veya
     * redirect yoksa boş metin.
     */
    val redirectBody: String get() = redirectName?.let { NoopResources.BODIES[it] } ?: ""

    companion object {
        /**
         * Shared no-match instance. Every metadata field is null, so redirectBody yields an empty
         * string.
         */
        val NONE = FilterDecision(Action.NONE, null, null, null)
    }
}
