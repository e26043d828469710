/*
 * Waits fifteen seconds, then clears the view model's new-content message.
 */
package com.eltedor.silatvpro

import kotlinx.coroutines.delay

private suspend fun clearNewContentMessageAfterDelay(vm: MainViewModel) {
    delay(15_000)
    vm.clearNewContentMessage()
}
