/*
 * Defines five stream format constants that carry no extra data or behavior.
 */
package com.eltedor.silatvpro.provider

enum class StreamKind { HLS, DASH, MP4, WEBM, MKV }
