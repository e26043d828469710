package com.eltedor.silatvpro.provider.filter

/**
 * Request-type option bitmask and the option-name vocabulary that maps
 * onto it.
 */
object FilterTypes {
    const val SCRIPT = 0x0001
    const val IMAGE = 0x0002
    const val STYLESHEET = 0x0004      // aka CSS
    const val XHR = 0x0008             // aka XMLHTTPREQUEST
    const val SUBDOCUMENT = 0x0010     // aka FRAME
    const val MEDIA = 0x0020
    const val FONT = 0x0040
    const val OBJECT = 0x0080
    const val PING = 0x0100
    const val WEBSOCKET = 0x0200
    const val OTHER = 0x0400
    const val DOCUMENT = 0x0800

    /** Not part of [DEFAULT]. */
    const val POPUP = 0x1000

    const val ALL = 0x1FFF
    const val UNKNOWN = 0

    /** Every type below DOCUMENT; excludes DOCUMENT and POPUP. */
    const val DEFAULT = 0x07FF

    /** Option name -> bit. Unknown names return null (caller decides). */
    internal val BY_NAME: Map<String, Int> = mapOf(
        "script" to SCRIPT,
        "image" to IMAGE,
        "stylesheet" to STYLESHEET, "css" to STYLESHEET,
        "xmlhttprequest" to XHR, "xhr" to XHR,
        "subdocument" to SUBDOCUMENT, "frame" to SUBDOCUMENT,
        "media" to MEDIA,
        "font" to FONT,
        "object" to OBJECT, "object-subrequest" to OBJECT,
        "ping" to PING, "beacon" to PING,
        "websocket" to WEBSOCKET,
        "other" to OTHER,
        "document" to DOCUMENT, "doc" to DOCUMENT,
        "popup" to POPUP, "popunder" to POPUP,
        "all" to ALL,
    )
}
