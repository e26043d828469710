package com.eltedor.silatvpro.player

import com.eltedor.silatvpro.model.Channel

/**
 * Kanal hızlı panelindeki itemsIndexed anahtarı: index ve kanal ile anahtar üretir.
 */
private class ChannelQuickPanelKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    /**
     * Passes the channel at i along; i must be within items.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
