/*
 * Three possible states for the EPG feature.
 */
package com.eltedor.silatvpro

enum class EpgStatus { ONLINE, OFFLINE, DISABLED }
