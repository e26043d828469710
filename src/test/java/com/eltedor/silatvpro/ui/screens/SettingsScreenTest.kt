/*
 * Drives SettingsScreen on a real MainViewModel and checks that what is chosen there lasts.
 * Language and player mode are read back by a freshly built model; a refused Xtream login shows
 * its message; a PIN locks and unlocks a menu entry. settings() composes the screen with a new
 * MainScope and a new UpdateManager each time. Category buttons read as icon, space, localised
 * title, so every test captures the model's language before clicking and builds labels in that
 * language.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.MainViewModel
import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.i18n.t
import com.eltedor.silatvpro.player.PlayerMode
import com.eltedor.silatvpro.security.PinManager
import com.eltedor.silatvpro.source.SourceType
import com.eltedor.silatvpro.testing.StubHosts
import com.eltedor.silatvpro.ui.dialog.PinPrompt
import com.eltedor.silatvpro.ui.theme.NavMenuController
import com.eltedor.silatvpro.update.UpdateManager
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The two trailing no-op lambdas are callbacks the screen may call; these tests do not observe
     * them.
     */
    private fun settings(model: MainViewModel) = ScreenDriver {
        SettingsScreen(model, MainScope(), model.lang, UpdateManager(app), {}, {})
    }

    @Test fun languageAndPlayerModeChosenHereAreReadBackAndShown() {
        val model = MainViewModel(app)
        val lang = model.lang
        val screen = settings(model)
        // The player choice is clicked on the first view, before any category is opened.
        screen.click(t("player_external", lang))
        screen.click("${SettingsCategory.LANGUAGE.icon} ${t(SettingsCategory.LANGUAGE.key, lang)}")
        screen.click("${Lang.DE.flag} ${Lang.DE.displayName}")

        // A second model built from the same application only sees what the first one saved, so
        // these checks prove the choices were stored.
        val reread = MainViewModel(app)
        assertEquals(PlayerMode.EXTERNAL, reread.playerMode)
        assertEquals(Lang.DE, reread.lang)
        // The screen now speaks German.
        assertTrue(screen.texts().toString(), "${SettingsCategory.LANGUAGE.icon} ${t(SettingsCategory.LANGUAGE.key, Lang.DE)}" in screen.texts())
    }

    @Test fun aRefusedXtreamLoginIsToldInTheUsersLanguage() {
        // StubHosts answers the Xtream host; the saved password is refused there.
        StubHosts.ensure()
        val model = MainViewModel(app)
        val lang = model.lang
        model.saveSourceType(SourceType.XTREAM)
        // Source type and credentials are saved before the screen is built, so loading the
        // playlist uses them.
        model.saveXtream("https://xtream.example", "demo", "wrong")
        val screen = settings(model)
        screen.click("${SettingsCategory.PLAYLIST.icon} ${t(SettingsCategory.PLAYLIST.key, lang)}")
        screen.click(t("load_playlist", lang))
        // Waits until the load has both failed and stopped loading, so the error text is already
        // on screen.
        screen.until("the load's error") { model.sourceError != null && !model.loading }
        assertTrue(screen.texts().toString(), t("xt_err_auth", lang) in screen.texts())
        // The shown text must be the translated message, not its raw key.
        assertFalse("xt_err_auth" in screen.texts())
    }

    /**
     * Clicks one keypad button per digit and then OK: "2580" clicks 2, 5, 8, 0, OK.
     */
    private fun ScreenDriver.type(pin: String) { pin.forEach { click(it.toString()) }; click("OK") }

    @Test fun pinSetHereLocksAMenuThatOnlyTheRightPinOpens() {
        TestKeyStore.install()
        PinManager.init(app)
        NavMenuController.init(app)
        val model = MainViewModel(app)
        val lang = model.lang
        val screen = settings(model)
        screen.click("${SettingsCategory.NAVIGATION.icon} ${t(SettingsCategory.NAVIGATION.key, lang)}")
        screen.click(t("pin_set", lang))
        screen.type("2580")
        // Typed twice: once to set the PIN, once to confirm it.
        screen.type("2580")
        assertTrue(PinManager.isEnabled())
        // The lock buttons follow NavMenuController.order without HOME, so the index of MOVIES in
        // that filtered list selects its lock.
        val lockIndex = NavMenuController.order.filter { it != MenuItem.HOME }.indexOf(MenuItem.MOVIES)
        screen.click("🔒", lockIndex)
        assertTrue(PinManager.isLocked(MenuItem.MOVIES.name))
        // Moved up a row, the menu's lock switch still shows it locked (the one checked), so a click unlocks it.
        screen.click("▲", NavMenuController.order.filter { NavMenuController.canMove(it, -1) }.indexOf(MenuItem.MOVIES))
        screen.click("✓ 🔒")
        assertFalse(PinManager.isLocked(MenuItem.MOVIES.name))

        var opened = false
        // A separate prompt checks the stored PIN: a wrong one shows the wrong-PIN text and keeps
        // onSuccess uncalled.
        val prompt = ScreenDriver { PinPrompt(lang, onSuccess = { opened = true }, onCancel = {}) }
        prompt.type("1111")
        assertFalse(opened)
        assertTrue(t("pin_wrong", lang) in prompt.texts())
        prompt.type("2580")
        assertTrue(opened)
    }
}
