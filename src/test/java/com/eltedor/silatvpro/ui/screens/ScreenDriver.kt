package com.eltedor.silatvpro.ui.screens

import android.security.keystore.KeyGenParameterSpec
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import com.eltedor.silatvpro.testing.ComposeMainDispatcher
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.TimeUnit
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/** The Compose roots of [activity]'s window, of the dialogs it shows and of the popup windows (menus, dropdowns) open. */
internal fun composeRoots(activity: android.app.Activity): List<ViewRootForTest> {
    fun find(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }
    val popups = WindowManagerGlobal.getInstance().windowViews
        .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type in WindowManager.LayoutParams.FIRST_SUB_WINDOW..WindowManager.LayoutParams.LAST_SUB_WINDOW }
    return (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView } + popups)
        .mapNotNull { find(it) }
}

/** Every (unmerged) semantics node under [composeRoots]. */
internal fun semanticsNodes(activity: android.app.Activity): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
    composeRoots(activity).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    return out
}

/**
 * Shows a screen in an activity under Robolectric and drives it through the semantics trees of the
 * activity and of the dialogs it opens (no Compose test library here).
 */
class ScreenDriver(content: @Composable () -> Unit) {
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    init {
        ComposeMainDispatcher.free()
        activity.setContent(content = content)
        idle()
    }

    /** Runs what is due and lets the clock on by a frame, so recomposition and layout happen. */
    fun idle() = ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)

    private fun nodes(): List<SemanticsNode> = semanticsNodes(activity)

    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text }

    fun texts(): List<String> = nodes().map(::text).filter { it.isNotEmpty() }

    fun click(text: String, index: Int = 0) = act(text, index, SemanticsActions.OnClick)

    fun longClick(text: String, index: Int = 0) = act(text, index, SemanticsActions.OnLongClick)

    /** Runs [action] of the nearest node at or above the [index]-th node whose text is [text]. */
    private fun act(text: String, index: Int, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>) {
        val hits = nodes().filter { text(it) == text }
        var n: SemanticsNode? = hits.getOrNull(index) ?: error("no '$text' #$index among ${texts()}")
        while (n != null && n.config.getOrNull(action) == null) n = n.parent
        checkNotNull(n) { "'$text' has no $action" }.config[action].action!!.invoke()
        idle()
    }

    /**
     * Lays out by hand what changed: Compose lays out changed content (and so composes new lazy
     * items) when it draws, and nothing draws under Robolectric.
     */
    fun layout() {
        composeRoots(activity).forEach { it.measureAndLayoutForTest() }
        idle()
    }

    /** Leaves composition (its effects end) at the end of a test. */
    fun close() {
        activity.setContent {}
        idle()
    }

    /** Runs the main looper until [done] holds; work on other threads posts back to it. */
    fun until(what: String, timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; shown: ${texts()}" }
            idle()
            Thread.sleep(20)
        }
    }
}

/**
 * Stand-in for the device's "AndroidKeyStore" (the JVM under Robolectric has none): AES keys made
 * through KeyGenParameterSpec are kept in memory under their alias, so the encrypted stores
 * (favourites) can write and read back.
 */
object TestKeyStore {
    private val keys = Collections.synchronizedMap(LinkedHashMap<String, Key>())

    fun install() {
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "test stand-in for the device key store") {
            init {
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey().also { k -> alias?.let { keys[it] = k } }
    }
}
