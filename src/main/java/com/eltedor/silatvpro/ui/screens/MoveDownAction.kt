/*
 * No-argument callback that asks CategoryManager to move this item's id down within the given
 * category list.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.data.CategoryManager

internal class MoveDownAction(private val item: CatItem, private val categories: List<String>) : Function0<Unit> {
    override fun invoke() {
        CategoryManager.moveDown(item.id, categories)
    }
}
