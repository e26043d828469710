package com.eltedor.silatvpro

private fun MainViewModel.bumpNewlyAddedVersion() {
    // Adds one per call, so every call yields a new value.
    newlyAddedVersion += 1
}
