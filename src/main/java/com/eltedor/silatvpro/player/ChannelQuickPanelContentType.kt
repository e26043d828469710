package com.eltedor.silatvpro.player

import com.eltedor.silatvpro.model.Channel

// Varsayılan contentType: her öğe için null.
private class ChannelQuickPanelContentType(
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // This lookup only bounds-checks i; every item shares content type null.
        items[i]
        return null
    }
}
