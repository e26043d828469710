package com.eltedor.silatvpro.ui.touch

/** Çalışan cihazın sınıfı. */
enum class DeviceClass { TV, PHONE, TABLET }
