/*
 * Shows the source manager over the app-wide registry from SourceRegistryHolder and presses the
 * connection check of the SourceCatalog.BELGESELX_ID entry. It then reads the stored reachability
 * back from the registry and from the dialog's text.
 */
package com.eltedor.silatvpro.provider

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.provider.platform.SourceRegistryHolder
import com.eltedor.silatvpro.testing.StubHosts
import com.eltedor.silatvpro.ui.dialog.SourceManagerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The source manager's connection check probes the site's home page and stores the result. */
@RunWith(RobolectricTestRunner::class)
class SourceManagerDialogTest {

    @Test fun checkConnectionRecordsTheSiteAsReachable() {
        StubHosts.ensure()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val registry = SourceRegistryHolder.registry(activity)
        val sites = SourceGroups.split(registry.list())
        // The button index is the entry's position in providers followed by sites, which assumes
        // the dialog lists its Check connection buttons in that order.
        val index = (sites.providers + sites.sites).indexOfFirst { it.id == SourceCatalog.BELGESELX_ID }
        activity.setContent { SourceManagerDialog(Lang.EN, {}) }

        ComposeDriver.click(ComposeDriver.dialogRoot(), "Check connection", index)
        // Waiting for any state other than UNCHECKED, not for REACHABLE, makes a failed check show
        // up as a wrong state in the assertion below instead of as a timeout.
        ComposeDriver.idleUntil { registry.get(SourceCatalog.BELGESELX_ID)!!.reachability.state != Reachability.State.UNCHECKED }

        assertEquals(Reachability.State.REACHABLE, registry.get(SourceCatalog.BELGESELX_ID)!!.reachability.state)
        assertTrue(ComposeDriver.allText(ComposeDriver.dialogRoot()).contains(Reachability.State.REACHABLE.en))
    }
}
