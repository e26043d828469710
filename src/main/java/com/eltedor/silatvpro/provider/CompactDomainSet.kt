/*
 * Packs a deduplicated, sorted set of ASCII domains into one byte array plus an offset table, and
 * answers exact matches for a whole string or for a host's tail from a given index. of() filters,
 * sorts and packs in two passes; containsSuffix binary-searches entries through compareAt.
 */
package com.eltedor.silatvpro.provider

/**
 * Immutable ASCII domain set: all domains live in one sorted byte pool and are found
 * by binary search, so a host suffix can be checked without allocating candidate strings.
 */
class CompactDomainSet private constructor(
    private val data: ByteArray,
    private val starts: IntArray
) {
    /**
     * starts holds one extra end offset, so EMPTY's single zero gives size 0.
     */
    val size: Int get() = starts.size - 1

    operator fun contains(domain: String): Boolean = containsSuffix(domain, 0)

    /**
     * True only when host from [from] to its end equals an entry exactly; host "a.example.com"
     * with from 2 tests "example.com".
     */
    fun containsSuffix(host: String, from: Int): Boolean {
        var low = 0
        var high = size - 1
        while (low <= high) {
            val mid = (low + high) ushr 1
            val comparison = compareAt(mid, host, from)
            when {
                comparison == 0 -> return true
                comparison < 0 -> low = mid + 1
                else -> high = mid - 1
            }
        }
        return false
    }

    /** Compares entry [index] with [host] without allocating the candidate suffix. */
    private fun compareAt(index: Int, host: String, from: Int): Int {
        var entry = starts[index]
        val end = starts[index + 1]
        var position = from
        val length = host.length
        while (entry < end && position < length) {
            val left = data[entry].toInt() and 0xff
            val right = host[position].code
            if (left != right) return left - right
            entry++
            position++
        }
        // With an equal common prefix the shorter sorts first: entry "ab" against tail "abc" gives
        // 0 - 1 = -1.
        return (end - entry) - (length - position)
    }

    fun asSequence(): Sequence<String> = (0 until size).asSequence().map { index ->
        String(data, starts[index], starts[index + 1] - starts[index], Charsets.US_ASCII)
    }

    companion object {
        val EMPTY = CompactDomainSet(ByteArray(0), IntArray(1))

        fun of(domains: Collection<String>): CompactDomainSet {
            if (domains.isEmpty()) return EMPTY
            val accepted = domains.filter { domain ->
                domain.isNotEmpty() && domain.all { char -> char.code in 1..127 }
            }.toTypedArray()
            // For ASCII, String order equals the byte order compareAt uses, and duplicates become
            // adjacent for the skips below.
            accepted.sort()
            // First pass only counts distinct entries and bytes so both arrays are sized exactly.
            var entries = 0
            var bytes = 0
            var previous: String? = null
            accepted.forEach { domain ->
                if (domain != previous) {
                    entries += 1
                    bytes += domain.length
                    previous = domain
                }
            }
            val data = ByteArray(bytes)
            val starts = IntArray(entries + 1)
            var entry = 0
            var offset = 0
            previous = null
            accepted.forEach { domain ->
                if (domain != previous) {
                    starts[entry++] = offset
                    domain.forEach { character ->
                        data[offset++] = character.code.toByte()
                    }
                    previous = domain
                }
            }
            // End offset closing the last entry.
            starts[entries] = offset
            return CompactDomainSet(data, starts)
        }
    }
}
