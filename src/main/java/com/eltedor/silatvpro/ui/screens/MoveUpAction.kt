/*
 * No-argument callback that asks CategoryManager to move this item's id up within the given
 * category list.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.data.CategoryManager

internal class MoveUpAction(private val item: CatItem, private val categories: List<String>) : Function0<Unit> {
    override fun invoke() {
        CategoryManager.moveUp(item.id, categories)
    }
}
