/*
 * Checks the translation tables: lookup by language code with a Turkish fallback, a distinct menu
 * label in every language, and that every key the main source uses exists in each table. The last
 * test reads the private top-level stringMaps by reflection and scans src/main/java with regexes,
 * so it relies on the module root being the working directory.
 */
package com.eltedor.silatvpro.i18n

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StringsTest {

    @Test fun storedLanguageCodePicksItsTableAndUnknownCodesFallBackToTurkish() {
        assertEquals("Speichern", t("save", Lang.fromCode("de")))
        assertEquals("Guardar", "save".t(Lang.fromCode("es")))
        // en-US is not an exact code, so it falls back to the Turkish table.
        assertEquals("Kaydet", t("save", Lang.fromCode("en-US")))
        // A key no table holds comes back as itself, also on the second (already logged) call.
        assertEquals("no_such_key", t("no_such_key", Lang.IT))
        // The repeat checks that a missing key still comes back as itself on a later call.
        assertEquals("no_such_key", t("no_such_key", Lang.IT))
    }

    @Test fun everyMenuItemHasItsOwnLabelInEveryLanguage() {
        for (lang in Lang.entries) for (item in MenuItem.entries) {
            val text = menuLabelText(item, lang)
            // A label equal to the enum name would mean no table had a translation for it.
            assertNotEquals("$item/$lang", item.name, text)
            assertEquals(text, item.menuLabelText(lang))
            assertEquals("${item.icon} $text", menuLabel(item, lang))
        }
        assertEquals("Yerel Medya", menuLabelText(MenuItem.LOCAL_MEDIA, Lang.TR))
        assertEquals("Extensions", menuLabelText(MenuItem.EXTENSIONS, Lang.EN))
    }

    /** Every literal key that a source file passes to t, and the keys kept in enums, is in every table. */
    @Test fun everyKeyTheCodeUsesIsInEveryTable() {
        // StringsKt is the JVM class that holds the top-level declarations of Strings.kt.
        val field = Class.forName("com.eltedor.silatvpro.i18n.StringsKt").getDeclaredField("stringMaps")
        field.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val maps = field.get(null) as Map<Lang, Map<String, String>>
        assertEquals(Lang.entries.toSet(), maps.keys)

        val keys = sortedSetOf<String>()
        // Matches t( not preceded by a word character or a dot, so set( and x.t( are skipped, and
        // captures the first argument up to its comma with one level of parentheses allowed;
        // t("save", lang) captures "save" with its quotes.
        val call = Regex("""(?<![\w.])t\(([^,()]*(?:\([^()]*\)[^,()]*)*),""")
        val onKey = Regex(""""([a-z0-9_]+)"\.t\(""")
        val enumKey = Regex("""^\s*[A-Z_]+\("([a-z0-9_]+)"""", RegexOption.MULTILINE)
        File("src/main/java").walkTopDown().filter { it.extension == "kt" }.forEach { f ->
            val src = f.readText()
            call.findAll(src).forEach { m ->
                val arg = m.groupValues[1]
                // Arguments containing $ are templates and are skipped; otherwise every quoted
                // lower-case key counts, so t(if (a) "x" else "y", lang) adds both x and y.
                if ('$' !in arg) Regex(""""([a-z0-9_]+)"""").findAll(arg).forEach { keys += it.groupValues[1] }
            }
            onKey.findAll(src).forEach { keys += it.groupValues[1] }
            // These three files hold enum entries written as NAME("key" whose keys are looked up
            // elsewhere.
            if (f.name == "SearchCat.kt" || f.name == "FavTab.kt" || f.name == "QuickSettingsRules.kt") {
                enumKey.findAll(src).forEach { keys += it.groupValues[1] }
            }
        }
        // The lower bound fails the test if the patterns stop matching and collect almost nothing.
        assertTrue(keys.size > 200)
        for ((lang, table) in maps) {
            val missing = keys - table.keys
            assertTrue("$lang lacks $missing", missing.isEmpty())
        }
    }
}
