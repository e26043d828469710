/*
 * Bundles one immutable snapshot of engine status: the current state, service binding flags, API
 * ports, startup time and nullable error details.
 */
package com.eltedor.silatvpro.data.ace

data class EngineInfo(
    val state: EngineState,
    val servicePackage: String?,
    val serviceBound: Boolean,
    val engineApiPort: Int,
    val httpApiPort: Int,
    val startupTimeMs: Long?,
    val lastError: String?,
    val disconnectReason: String?,
    val bindServiceCalled: Boolean,
    val bindServiceReturn: Boolean?,
    val onServiceConnectedInvoked: Boolean,
)
