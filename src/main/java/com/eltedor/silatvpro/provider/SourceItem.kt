/*
 * Describes one search result or episode, with its title, its detail and license links, and
 * optional year, creator, thumbnail and series position.
 */
package com.eltedor.silatvpro.provider

/** A searchable media item. */
data class SourceItem(
    val providerId: String,
    /** Provider-native id. */
    val id: String,
    val title: String,
    val description: String? = null,
    val year: Int? = null,
    val creator: String? = null,
    val thumbnailUrl: String? = null,
    val detailsUrl: String,
    val licenseUrl: String,
    /** Series position. */
    val season: Int? = null,
    val episode: Int? = null,
    val kind: ItemKind = ItemKind.MOVIE
) {
    /**
     * Recomputed on every read from providerId and id, so a copy that changes either field gets a
     * matching ref.
     */
    val ref: String get() = SourceRef.format(providerId, id)
}
