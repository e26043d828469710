/*
 * Turns a callback that takes a country into a no-argument click handler bound to one country.
 */
package com.eltedor.silatvpro.ui.screens

import com.eltedor.silatvpro.data.world.WorldCountry

private class CountrySelectOnClick(private val onSelect: (WorldCountry) -> Unit, private val country: WorldCountry) : () -> Unit {
    override fun invoke() { onSelect(country) }
}
