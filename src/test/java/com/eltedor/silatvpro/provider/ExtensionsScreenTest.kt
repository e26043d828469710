/*
 * Fills in the Extensions screen's add-site dialog through ComposeDriver. It then checks both the
 * entry stored in the source registry and the texts back on the screen.
 */
package com.eltedor.silatvpro.provider

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.provider.platform.SourceRegistryHolder
import com.eltedor.silatvpro.ui.screens.ExtensionsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Extensions screen adds a site through its form, stores it and lists it under the user's sites. */
@RunWith(RobolectricTestRunner::class)
class ExtensionsScreenTest {

    @Test fun aSiteAddedThroughTheFormIsStoredAndListed() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ExtensionsScreen(Lang.EN) {} }

        ComposeDriver.click(ComposeDriver.activityRoot(activity), "Add a new site")
        // The form opens as a dialog, so its fields are reached through the latest dialog's root
        // rather than the activity's.
        val form = ComposeDriver.dialogRoot()
        // Field 0 takes the name and field 1 the address, in the order their text fields appear in
        // the dialog's semantics tree.
        ComposeDriver.type(form, 0, "Test Films")
        ComposeDriver.type(form, 1, "https://films.example.org/")
        ComposeDriver.click(form, "Save")

        // single fails if no stored site, or more than one, has that name.
        val stored = SourceRegistryHolder.registry(activity).list().single { it.name == "Test Films" }
        assertEquals(ManagedSource.Origin.USER_SITE, stored.origin)
        val screen = ComposeDriver.allText(ComposeDriver.activityRoot(activity))
        assertTrue(screen, screen.contains("Site added and saved.") && screen.contains("Sites you added"))
    }
}
