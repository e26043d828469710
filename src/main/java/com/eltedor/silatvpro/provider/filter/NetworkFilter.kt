/*
 * Holds one parsed network rule: its match fields, option constraints and a regex compiled on
 * demand. Derived fields split the pattern on wildcards and decide whether each anchor still
 * applies, and regexOrNull compiles the regex source once per instance, remembering success or
 * failure.
 */
package com.eltedor.silatvpro.provider.filter

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * A compiled network (URL-blocking) rule.
 */
class NetworkFilter(
    /** Original source line. */
    val raw: String,
    val listId: String,
    val exception: Boolean,
    val important: Boolean,
    internal val pattern: String,
    internal val hostAnchored: Boolean,
    internal val leftAnchored: Boolean,
    internal val rightAnchored: Boolean,
    internal val regex: String?,
    val matchCase: Boolean,
    val types: Int,
    val explicitTypes: Boolean,
    val party: Party,
    internal val domains: DomainConstraint?,
    internal val toDomains: DomainConstraint?,
    internal val denyAllow: Array<String>?,
    internal val method: Set<String>?,
    val redirectMime: String?,
    /** Bitmask of COSMETIC_* when this is a `$generichide`/`$specifichide` exception, else 0. */
    val cosmeticException: Int,
) {
    internal var pureHost: String? = null

    /** `$redirect=<name>` resource name, null when not a redirect. */
    var redirectName: String? = null
        internal set

    internal val parts = pattern.split('*').filter { it.isNotEmpty() }.toTypedArray()

    /**
     * An anchor only constrains a match when the pattern begins with a literal; an empty pattern
     * or a leading '*' turns it off.
     */
    internal val anchorActive = (hostAnchored || leftAnchored) && pattern.isNotEmpty() && !pattern.startsWith("*")
    internal val rightActive = rightAnchored && pattern.isNotEmpty() && !pattern.endsWith("*")

    // Compiled lazily; a pattern that fails to compile is remembered as broken.
    @Volatile
    private var compiled: Regex? = null
    @Volatile
    private var regexBroken = false

    internal fun regexOrNull(): Regex? {
        val src = regex ?: return null
        if (regexBroken) return null
        // Concurrent first calls may each compile; a compile exception marks the rule broken, and
        // it is not compiled again.
        return compiled ?: try {
            Regex(src, if (matchCase) emptySet() else setOf(RegexOption.IGNORE_CASE))
                .also { compiled = it }
        } catch (e: Exception) { regexBroken = true; null }
    }

    override fun toString() = raw

    companion object {
        const val COSMETIC_GENERIC_HIDE = 1
        const val COSMETIC_ELEM_HIDE = 2
        const val COSMETIC_SPECIFIC_HIDE = 4
    }
}
