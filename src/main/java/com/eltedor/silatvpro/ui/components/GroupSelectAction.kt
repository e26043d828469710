/*
 * Zero-argument callable that passes its stored key to onSelect on every invoke.
 */
package com.eltedor.silatvpro.ui.components

internal class GroupSelectAction(
    private val onSelect: (String) -> Unit,
    private val key: String
) : () -> Unit {
    override fun invoke() {
        onSelect(key)
    }
}
