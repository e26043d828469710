/*
 * Orders WorldCountry values alphabetically by name, ignoring letter case.
 */
package com.eltedor.silatvpro.data.world

import java.util.Locale

internal class WorldCountryNameComparator : Comparator<WorldCountry> {
  /**
   * Locale.ROOT makes lowercasing independent of the device's language setting.
   */
  override fun compare(a: WorldCountry, b: WorldCountry): Int =
    compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}
