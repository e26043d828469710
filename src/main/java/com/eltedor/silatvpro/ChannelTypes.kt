package com.eltedor.silatvpro

import com.eltedor.silatvpro.engine.ContentType
import com.eltedor.silatvpro.engine.GroupEngine
import com.eltedor.silatvpro.model.Channel

/**
 * Keyed by URL, so channels sharing a URL keep only the last one's type.
 */
internal fun classifyChannels(list: List<Channel>): Map<String, ContentType> =
    list.associateBy({ it.url }) { GroupEngine.classify(it) }
