package com.eltedor.silatvpro.testing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * A composable shown in an activity under Robolectric, driven through its semantics tree: the
 * texts it shows, a click on a text (the nearest clickable ancestor), typing into its text field.
 */
class ComposeScreen private constructor(private val controller: ActivityController<ComponentActivity>) {
    private val activity: ComponentActivity get() = controller.get()

    private fun view(): ViewRootForTest {
        fun find(v: View): ViewRootForTest? = when {
            v is ViewRootForTest -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)!!
    }

    private fun root(): SemanticsNode = view().semanticsOwner.unmergedRootSemanticsNode

    private fun nodes(n: SemanticsNode = root()): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun SemanticsNode.text(): String? =
        config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    fun texts(): List<String> = nodes().mapNotNull { it.text() }

    // Nothing draws under Robolectric, so layout (which composes lazy items) is run by hand.
    fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            view().measureAndLayoutForTest()
            Thread.sleep(5)
        }
    }

    fun waitFor(text: String) = waitUntil("\"$text\" never showed") { text in texts() }

    fun waitUntil(what: String = "condition never held", done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            settle()
        }
        throw AssertionError("$what; texts: ${texts()}")
    }

    fun click(text: String) {
        var n: SemanticsNode? = nodes().first { it.text() == text }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun type(text: String) {
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /**
     * Compose's main dispatcher outlives the test while Robolectric drops the main looper's messages
     * between tests: leave composition and run what it posts, so no dispatch is lost for the next.
     */
    fun close() {
        activity.setContent {}
        // Work cancelled on IO threads still posts its end back; give it a moment to arrive.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(30)
        }
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    companion object {
        /** Sets [content] on a new activity and lets it settle; [close] it when done. */
        fun show(content: @Composable () -> Unit): ComposeScreen {
            val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
            controller.get().setContent { content() }
            return ComposeScreen(controller).also { it.settle() }
        }
    }
}
