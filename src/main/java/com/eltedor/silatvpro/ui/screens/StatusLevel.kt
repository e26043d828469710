package com.eltedor.silatvpro.ui.screens

/** Simple status classification. */
internal enum class StatusLevel { OK, WARN, FAIL, OFF }
