package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.i18n.Lang
import com.eltedor.silatvpro.i18n.MenuItem
import com.eltedor.silatvpro.i18n.menuLabelText

/** Menü öğesini seçili dile göre etiket metnine çevirir. */
internal class MenuLabelFormatter(private val lang: Lang) : Function1<MenuItem, CharSequence> {
    /**
     * The language is fixed at construction, so a language change needs a new formatter.
     */
    override fun invoke(it: MenuItem): CharSequence = it.menuLabelText(lang)
}
