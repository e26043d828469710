/*
 * Clears the view model's new-content message after a fifteen-second suspending delay.
 */
package com.eltedor.silatvpro

import kotlinx.coroutines.delay

suspend fun clearNewContentMessageLater(vm: MainViewModel) {
    delay(15_000)
    vm.clearNewContentMessage()
}
