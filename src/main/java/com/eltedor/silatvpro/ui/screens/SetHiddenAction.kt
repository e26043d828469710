/*
 * Callback that sets the item's hidden flag to the inverse of the captured hidden value.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.data.CategoryManager
import com.eltedor.silatvpro.i18n.MenuItem

internal class SetHiddenAction(private val selected: MenuItem?, private val item: CatItem, private val hidden: Boolean) : Function0<Unit> {
    override fun invoke() {
        // If no menu item is selected, the overload without a menu item is called; otherwise the
        // flag is set for the selected one.
        if (selected == null) CategoryManager.setHidden(item.id, !hidden)
        else CategoryManager.setHidden(selected, item.id, !hidden)
    }
}
