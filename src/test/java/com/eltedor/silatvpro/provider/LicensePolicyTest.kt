/*
 * Checks LicensePolicy.evaluate on licence URLs. CC BY, BY-SA and CC0 are allowed. NC, ND, a
 * by-sa-sa path and a non-Creative Commons host are refused, and null gives UNKNOWN.
 */
package com.eltedor.silatvpro.provider

import org.junit.Assert.assertEquals
import org.junit.Test

class LicensePolicyTest {
    private val policy = LicensePolicy()

    @Test fun freeLicencesPassAndNonFreeOnesAreRefused() {
        // Each URL doubles as the assertion message, so a failure names it.
        for (ok in listOf(
            "https://creativecommons.org/licenses/by/4.0/",
            "http://creativecommons.org/licenses/by-sa/3.0/deed.tr",
            "https://creativecommons.org/publicdomain/zero/1.0/",
        )) assertEquals(ok, LicensePolicy.Verdict.ALLOWED, policy.evaluate(ok))
        for (no in listOf(
            "https://creativecommons.org/licenses/by-nc/4.0/",
            "https://creativecommons.org/licenses/by-nd/4.0/",
            "https://creativecommons.org/licenses/by-sa-sa/4.0/",
            "https://example.org/licenses/by/4.0/",
        )) assertEquals(no, LicensePolicy.Verdict.NOT_ALLOWED, policy.evaluate(no))
        assertEquals(LicensePolicy.Verdict.UNKNOWN, policy.evaluate(null))
    }
}
