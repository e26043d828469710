/*
 * Checks that SourceRegistry keeps user sites in SharedPreferences. Each step builds a fresh
 * registry over the same store, so a change counts only if it was written and read back. It also
 * checks which addresses add refuses.
 */
package com.eltedor.silatvpro.provider

import com.eltedor.silatvpro.provider.platform.SharedPrefsSourceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A user site through the registry's life cycle, each step read back by a fresh registry (an app restart). */
@RunWith(RobolectricTestRunner::class)
class SourceRegistryTest {
    private fun restart() = SourceRegistry(SharedPrefsSourceStore(RuntimeEnvironment.getApplication()))

    @Test fun aUserSiteSurvivesRestartsThroughAddEditDisableAndDelete() {
        val first = restart()
        val site = (first.add("My films", "films.example.org/list") as RegistryResult.Ok).value
        assertEquals("https://films.example.org/list", site.url)
        assertEquals(ManagedSource.Origin.USER_SITE, restart().get(site.id)!!.origin)

        restart().update(site.id, "My films 2", "https://www.films.example.org/new")
        restart().setEnabled(site.id, false)
        val edited = restart().get(site.id)!!
        assertEquals("My films 2", edited.name)
        assertEquals("https://www.films.example.org/new", edited.url)
        assertFalse(edited.enabled)

        restart().delete(site.id)
        assertNull(restart().get(site.id))
        // Bundled providers stay (only disabled) and come with the defaults.
        assertTrue(restart().delete("peertube") is RegistryResult.Err)
        // No stored entry was discarded while loading.
        assertEquals(0, restart().droppedOnLoad)
    }

    @Test fun unsafeOrDuplicateAddressesAreRefused() {
        val r = restart()
        r.add("A", "https://a.example.org/")
        for (bad in listOf("http://a.example.org/", "https://192.168.1.10/", "https://localhost/", "https://www.a.example.org")) {
            assertTrue(bad, r.add("B", bad) is RegistryResult.Err)
        }
    }
}
