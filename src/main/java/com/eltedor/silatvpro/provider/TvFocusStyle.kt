package com.eltedor.silatvpro.provider

/**
 * Sayfa içi D-pad odak halkası: odaklanan bağlantı, düğme ve form öğelerine tema renginde
 * bir çerçeve çizen stil bloğunu sayfaya ekleyen betik. Aynı sayfada ikinci kez eklenmez.
 */
object TvFocusStyle {
    /** Eklenen stil öğesinin kimliği. */
    const val STYLE_ID = "silatv-odak-stili"

    /** [argb] renginde odak halkası ekleyen betik (renk 0xAARRGGBB). */
    fun injectJs(argb: Long): String {
        val rgb = "#%06x".format(argb and 0xFFFFFF)
        val css = "a:focus,button:focus,input:focus,select:focus,textarea:focus,[tabindex]:focus," +
            "[role=button]:focus{outline:3px solid $rgb !important;outline-offset:2px !important;}"
        return "(function(){try{var d=document;if(!d||!d.head||d.getElementById('$STYLE_ID'))return;" +
            "var s=d.createElement('style');s.id='$STYLE_ID';s.textContent='$css';" +
            "d.head.appendChild(s);}catch(e){}})();"
    }
}
