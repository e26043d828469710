/*
 * Sets the JVM class name for this file and holds one WebView-testing note.
 */
@file:JvmName("SourceCapabilityReportKt")

package com.eltedor.silatvpro.provider

private const val WEBVIEW_UNMEASURED =
    "Android WebView/TV'de açılma: cihazda test EDİLEMEDİ " +
    "(bu ortamda cihaz/emülatör yok)."
