/*
 * Tests general connectivity by probing a fixed public endpoint through urlReachable.
 */
package com.eltedor.silatvpro

private class InternetReachability(
    private val viewModel: MainViewModel
) {
    suspend fun execute(): Boolean = viewModel.urlReachable("https://clients3.google.com/generate_204")
}
