/*
 * Checks two list helpers from ui.components: withStableKeys pairs each item with a key unique
 * within the list, and cleanGroupDisplayName strips a group name's prefix and leading symbols.
 */
package com.eltedor.silatvpro.ui

import com.eltedor.silatvpro.ui.components.cleanGroupDisplayName
import com.eltedor.silatvpro.ui.components.withStableKeys
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComponentRulesTest {

    @Test fun repeatedItemsGetDistinctListKeys() {
        val keyed = listOf("a", "b", "a", "a#2", "a").withStableKeys { it }
        // The second a becomes a#2, which clashes with the literal a#2, so that item becomes
        // a#2#2, and the third a becomes a#3.
        assertEquals(listOf("a", "b", "a#2", "a#2#2", "a#3"), keyed.map { it.first })
        assertEquals(listOf("a", "b", "a", "a#2", "a"), keyed.map { it.second })
        assertEquals(keyed, withStableKeys(listOf("a", "b", "a", "a#2", "a")) { it })
    }

    @Test fun groupNamesLoseTheirPrefixAndLeadingSymbols() {
        assertEquals("SPOR HD", cleanGroupDisplayName("TR| SPOR HD"))
        assertEquals("Haber", cleanGroupDisplayName("⭐ Haber"))
        assertEquals("Aksiyon |", cleanGroupDisplayName("Aksiyon |"))
        // Surrounding spaces are removed, but an emoji that makes up the whole name stays.
        assertEquals("🔴", cleanGroupDisplayName(" 🔴 "))
    }
}
