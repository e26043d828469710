package com.eltedor.silatvpro.provider

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Drives a Compose dialog under Robolectric through its semantics tree (no Compose test library here). */
object ComposeDriver {

    /** The Compose root of the dialog shown last. */
    fun dialogRoot(): ViewRootForTest {
        ShadowLooper.idleMainLooper()
        return find(ShadowDialog.getLatestDialog().window!!.decorView)
            ?: error("no Compose view in the latest dialog")
    }

    /** The Compose root of an activity's own content. */
    fun activityRoot(activity: android.app.Activity): ViewRootForTest {
        ShadowLooper.idleMainLooper()
        return find(activity.window.decorView) ?: error("no Compose view in the activity")
    }

    /** Types [value] into the [index]-th text field. */
    fun type(root: ViewRootForTest, index: Int, value: String) {
        val fields = all(root.semanticsOwner.rootSemanticsNode).filter { SemanticsActions.SetText in it.config }
        fields[index].config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(value))
        ShadowLooper.idleMainLooper()
    }

    private fun find(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }

    fun texts(node: SemanticsNode): String =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text }

    /** Clicks the [index]-th clickable node whose merged text contains [text]. */
    fun click(root: ViewRootForTest, text: String, index: Int = 0) {
        val nodes = all(root.semanticsOwner.rootSemanticsNode)
            .filter { SemanticsActions.OnClick in it.config && texts(it).contains(text) }
        val node = nodes.getOrNull(index) ?: error("no clickable '$text' #$index among ${nodes.size}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    fun allText(root: ViewRootForTest): String =
        all(root.semanticsOwner.unmergedRootSemanticsNode).joinToString("\n") { texts(it) }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    /** Runs the main looper until [done] holds (work on IO threads posts back to it). */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
