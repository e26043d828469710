/*
 * Reports whether the fixed health endpoint answers, using the view model's urlReachable.
 */
package com.eltedor.silatvpro

private class CloudflareReachability(
    private val viewModel: MainViewModel
) {
    suspend fun execute(): Boolean = viewModel.urlReachable("https://silatvpro.worker.example/health")
}
