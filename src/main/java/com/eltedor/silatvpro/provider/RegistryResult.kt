/*
 * Success-or-error result where Err pairs one of six Code values with a message. Because T is
 * declared out, an Err typed on Nothing fits any RegistryResult.
 */
package com.eltedor.silatvpro.provider

sealed class RegistryResult<out T> {
    data class Ok<T>(val value: T) : RegistryResult<T>()
    data class Err(val code: Code, val message: String) : RegistryResult<Nothing>()

    enum class Code {
        INVALID_NAME,
        INVALID_URL,
        DUPLICATE,
        NOT_FOUND,
        NOT_EDITABLE,
        LIMIT
    }
}
