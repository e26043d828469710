package com.eltedor.silatvpro.data

import com.eltedor.silatvpro.i18n.MenuItem
import java.util.Locale

/** Grup ilişkilendirme ve grup-bölüm listesi yardımcıları. */
object CategorySections {

    /** Grup tabanlı bölümler. */
    val GROUP_SECTIONS: List<MenuItem> = listOf(
        MenuItem.LIVE,
        MenuItem.SPORTS,
        MenuItem.MOVIES,
        MenuItem.SERIES,
        MenuItem.ACESTREAM
    )

    /** ID tabanlı bölümler. */
    val ID_SECTIONS: List<MenuItem> = listOf(
        MenuItem.PLATFORMS,
        MenuItem.WORLD_TV
    )

    /** Tüm yönetilen bölümler, MenuItem sırasıyla. */
    val ALL_SECTIONS: List<MenuItem> = (GROUP_SECTIONS + ID_SECTIONS).sortedBy { it.ordinal }

    fun isManaged(section: MenuItem): Boolean = section in ALL_SECTIONS

    /** Son '|' sonrası adı "haber" ya da "sinema" olan gruplar Spor'a alınmaz. */
    fun excludedFromSports(group: String): Boolean =
        setOf("haber", "sinema").contains(group.substringAfterLast('|').trim().lowercase(Locale.ROOT))

    /**
     * Her grup bölümü için o bölüme ait öğelerin boş olmayan, tekil ve
     * sıralı grup adları.
     */
    fun <T> groupsBySection(
        items: List<T>,
        groupOf: (T) -> String,
        belongs: (T, MenuItem) -> Boolean
    ): Map<MenuItem, List<String>> {
        // Every group section gets a key, with an empty list when nothing belongs to it. Sorting
        // is plain, case-sensitive string order.
        return GROUP_SECTIONS.associateWith { sec ->
            items.asSequence()
                .filter { belongs(it, sec) }
                .map(groupOf)
                .filter { it.isNotBlank() }
                .filter { sec != MenuItem.SPORTS || !excludedFromSports(it) }
                .distinct()
                .sorted()
                .toList()
        }
    }
}
