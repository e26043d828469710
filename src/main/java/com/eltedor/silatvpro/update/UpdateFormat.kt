package com.eltedor.silatvpro.update

import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * Speed smoothing, ETA and the texts of the download dialog.
 */
object UpdateFormat {
    /** Weight of a new speed sample; the rest comes from the smoothed value so far. */
    private const val SMOOTHING = 0.3

    /** Exponential smoothing of the download speed; the first sample (prev 0) is taken as it is. */
    fun smooth(prev: Double, instant: Double): Double =
        if (prev <= 0.0) instant else prev + SMOOTHING * (instant - prev)

    /** Seconds left at the given speed, rounded up; -1 when the speed or the rest is unknown. */
    fun computeEtaSeconds(remainingBytes: Long, bytesPerSec: Long): Long {
        if (bytesPerSec <= 0L || remainingBytes < 0L) return -1L
        return (remainingBytes + bytesPerSec - 1) / bytesPerSec
    }

    /** "m:ss" or "h:mm:ss"; empty when the ETA is unknown. */
    fun formatEta(seconds: Long): String {
        if (seconds < 0L) return ""
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%d:%02d", m, s)
    }

    /** "850 B/s", "12.3 KB/s", "1.5 MB/s". */
    fun formatSpeed(bytesPerSec: Long): String {
        val b = bytesPerSec.coerceAtLeast(0L)
        return when {
            b >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB/s", b / (1024.0 * 1024.0))
            b >= 1024L -> String.format(Locale.US, "%.1f KB/s", b / 1024.0)
            else -> "$b B/s"
        }
    }
}

/** Lower-case hex SHA-256 of the file, read in chunks. */
internal fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
    }
    return digest.digest().toHex()
}

/** Compares two hex digests case-insensitively in constant time. */
internal fun String.secureHexEquals(other: String): Boolean =
    MessageDigest.isEqual(lowercase(Locale.ROOT).toByteArray(), other.lowercase(Locale.ROOT).toByteArray())

internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
