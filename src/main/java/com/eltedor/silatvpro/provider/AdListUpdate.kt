/*
 * Outcome of a list update: an entry count with a rejected-line count, a rejection, or a failure
 * with a reason.
 */
package com.eltedor.silatvpro.provider

sealed class AdListUpdate {
    data class Updated(val count: Int, val rejectedLines: Int) : AdListUpdate()
    data class Rejected(val reason: String) : AdListUpdate()
    data class Failed(val reason: String) : AdListUpdate()
}
