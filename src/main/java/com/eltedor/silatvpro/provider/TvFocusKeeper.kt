package com.eltedor.silatvpro.provider

/**
 * Sayfa içi odak koruyucusu (TV modu): odaklı öğe kaybolur, gizlenir ya da odak gövdeye düşerse
 * görünür ilk odaklanabilir öğeye taşır. `window.__silatvOdak.ensure(neden)` olarak kurulur;
 * kozmetik gizleme ([CosmeticGuard]) bir öğeyi gizledikten sonra onu çağırır.
 */
object TvFocusKeeper {
    const val INJECT_JS =
        "(function(){try{var w=window,d=document;if(!d||w.__silatvOdak)return;" +
        "function vis(e){return e&&e.getClientRects().length>0&&!(e.closest&&e.closest('[data-silatv-kozmetik]'));}" +
        "function first(){var L=d.querySelectorAll('a[href],button,input,select,textarea,[tabindex]');" +
        "for(var i=0;i<L.length&&i<500;i++){if(L[i].tabIndex>=0&&!L[i].disabled&&vis(L[i]))return L[i];}return null;}" +
        "w.__silatvOdak={n:0,ensure:function(why){var a=d.activeElement;" +
        "if(a&&a!==d.body&&vis(a))return false;var f=first();if(!f)return false;" +
        "try{f.focus({preventScroll:true});}catch(e){f.focus();}this.n++;return true;}};" +
        "d.addEventListener('focusout',function(){setTimeout(function(){w.__silatvOdak.ensure('cikis');},0);},true);" +
        "}catch(e){}})();"
}
