package com.eltedor.silatvpro.engine

/**
 * Content buckets assigned by GroupEngine.classify.
 */
enum class ContentType { LIVE, SPORTS, MOVIES, SERIES }
