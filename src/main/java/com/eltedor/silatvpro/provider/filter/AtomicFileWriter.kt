/*
 * Replaces a file's contents by writing the bytes to a temporary file beside it and then calling a
 * caller-supplied rename; nioAtomicReplace is one such rename, built on an atomic NIO move. On any
 * failure the temporary file is deleted and an IOException is raised.
 */
package com.eltedor.silatvpro.provider.filter

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal object AtomicFileWriter {

    // Writes to a sibling ".tmp" file first, then lets [rename] swap it over the target.
    @Throws(IOException::class)
    fun write(
        target: File,
        bytes: ByteArray,
        rename: (from: File, to: File) -> Boolean
    ) {
        val dir = target.absoluteFile.parentFile
            ?: throw IOException("Hedef klasör yok: ${target.name}")
        val tmp = File(dir, target.name + ".tmp")
        try {
            tmp.writeBytes(bytes)
            if (!rename(tmp, target)) {
                throw IOException(
                    "Atomik değiştirme başarısız: ${target.name} (önceki dosya korundu)"
                )
            }
        } catch (e: IOException) {
            tmp.delete()
            throw e
        } catch (t: Throwable) {
            tmp.delete()
            throw IOException(
                "Dosya yazılamadı: ${target.name} (${t.javaClass.simpleName})", t
            )
        }
    }

    fun nioAtomicReplace(from: File, to: File): Boolean = try {
        Files.move(
            from.toPath(), to.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
        )
        true
    } catch (_: Exception) {
        false
    }
}
