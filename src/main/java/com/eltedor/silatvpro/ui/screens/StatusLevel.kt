package com.eltedor.silatvpro.ui.screens

/** Simple status classification. */
private enum class StatusLevel { OK, WARN, FAIL, OFF }
