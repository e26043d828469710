package com.eltedor.silatvpro.provider

/** İçerik türleri. */
enum class ItemKind { MOVIE, SERIES }
