package com.eltedor.silatvpro.provider

/** Engel listesi biçimleri. */
enum class ListFormat { HOSTS, DOMAINS }
