/*
 * Lists engine lifecycle states: seven progress steps from IDLE to ENGINE_READY, followed by six
 * failure states.
 */
package com.eltedor.silatvpro.data.ace

/**
 * Engine lifecycle state.
 */
enum class EngineState {
    IDLE,
    BINDING,
    CONNECTED,
    BINDER_READY,
    CALLBACK_REGISTERED,
    ENGINE_STARTING,
    ENGINE_READY,

    BIND_FAILED,
    BINDER_FAILED,
    CALLBACK_FAILED,
    ENGINE_TIMEOUT,
    ENGINE_START_FAILED,
    SERVICE_DISCONNECTED;

    /**
     * True only for the six failure states; every progress state, including IDLE and ENGINE_READY,
     * returns false.
     */
    fun isTerminalFailure(): Boolean =
        this == BIND_FAILED ||
            this == BINDER_FAILED ||
            this == CALLBACK_FAILED ||
            this == ENGINE_TIMEOUT ||
            this == ENGINE_START_FAILED ||
            this == SERVICE_DISCONNECTED
}
