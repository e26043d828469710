package com.eltedor.silatvpro.provider

// Extension forms of the accessors in Json.kt (kept apart: same JVM signature).

fun Any?.jsonObj(): Map<String, Any?>? = jsonObj(this)

fun Any?.jsonArr(): List<Any?>? = jsonArr(this)
