/*
 * Probes the EPG URL only when EPG is enabled and a URL is set, otherwise returns false without
 * any request.
 */
package com.eltedor.silatvpro

private class EpgReachability(
    private val viewModel: MainViewModel
) {
    suspend fun execute(): Boolean {
        return if (viewModel.epgEnabled && viewModel.epgUrlInput.isNotBlank()) {
            viewModel.urlReachable(viewModel.epgUrlInput)
        } else {
            false
        }
    }
}
