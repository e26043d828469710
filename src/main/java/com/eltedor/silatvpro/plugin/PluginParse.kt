/*
 * Carries either a parsed value or a failure reason.
 */
package com.eltedor.silatvpro.plugin

sealed class PluginParse<out T> {
    data class Ok<T>(val value: T) : PluginParse<T>()
    data class Err(val reason: String) : PluginParse<Nothing>()
}
