package com.eltedor.silatvpro.provider

import java.util.LinkedHashSet

/**
 * Kozmetik gizleme: kural seçicileriyle ve engellenen URL'lerle eşleşen öğeleri gizler.
 * Oynatıcılar (video/audio ve oynatıcı boyutlu iframe'ler) ile en çok 12 üst düzeye
 * kadar ataları korunur; korunan ya da medya barındıran öğe hiç gizlenmez, daha önce
 * gizlenmişse yeniden gösterilir.
 */
object CosmeticGuard {
    /** Kozmetiğin gizlediği öğeye yazılan işaret ('k': seçici, 'd': daraltma). */
    const val MARK = "data-silatv-kozmetik"
    /** Oynatıcıya ve ilk üç atasına yazılan işaret. */
    const val PLAYER_ATTR = "data-silatv-oynatici"
    /** Oynatıcıya ve en çok 12 üst düzeydeki atalarına yazılan koruma işareti. */
    const val PROTECT_ATTR = "data-silatv-koru"

    /**
     * Koruma kümesi: video/audio öğelerinden ve oynatıcı iframe'lerinden yukarı
     * yürüyerek işaret yazar; gövdeye varınca durur. Korunan oynatıcı sayısını döner.
     */
    private const val PROTECT_FN =
        "function koru(){var n=0;" +
        "function up(el){for(var p=el,i=0;p&&i<12;i++,p=p.parentElement){" +
        "if(p===d.body||p===d.documentElement)break;" +
        "p.setAttribute('$PROTECT_ATTR','1');" +
        "if(i<=3)p.setAttribute('$PLAYER_ATTR','1');" +
        "}}" +
        "var v=d.querySelectorAll('video,audio');" +
        "for(var i=0;i<v.length&&i<10;i++){up(v[i]);n++;}" +
        "var f=d.getElementsByTagName('iframe');" +
        "for(var j=0;j<f.length&&j<50;j++){if(pframe(f[j])){up(f[j]);n++;}}" +
        "return n;}"

    /** Tam ekran varsa ya da bir video oynuyorsa true döner. */
    private const val PLAYING_FN =
        "function playing(){if(d.fullscreenElement||d.webkitFullscreenElement)return true;" +
        "var v=d.getElementsByTagName('video');" +
        "for(var i=0;i<v.length&&i<10;i++){" +
        "if(!v[i].paused&&!v[i].ended&&v[i].readyState>2)return true;}" +
        "return false;}"

    /** Tam ekran izni olan ya da en az 400x225 boyutlu iframe oynatıcı sayılır. */
    private const val FRAME_FN =
        "function pframe(f){" +
        "if(f.hasAttribute('allowfullscreen')||f.hasAttribute('webkitallowfullscreen')||" +
        "(f.getAttribute('allow')||'').indexOf('fullscreen')>=0)return true;" +
        "var r=f.getBoundingClientRect();" +
        "if(r.width>=400&&r.height>=225)return true;" +
        "return (parseInt(f.getAttribute('width'),10)||0)>=400&&(parseInt(f.getAttribute('height'),10)||0)>=225;}"

    /**
     * Güvenlik denetimi ve gizle/göster: medya barındıran ya da korunan öğe gizlenmez;
     * gizlemede önceki inline "display" değeri saklanır, göstermede geri yazılır.
     */
    private const val SAFETY_FN =
        "function media(el){" +
        "if(el.tagName==='IFRAME'&&pframe(el))return true;" +
        "if(el.querySelector('video,audio,track,object,embed,[$PLAYER_ATTR]'))return true;" +
        "var fs=el.getElementsByTagName('iframe');" +
        "for(var i=0;i<fs.length&&i<20;i++){if(pframe(fs[i]))return true;}" +
        "return false;}" +
        "function unsafe(el){return el===d.body||el===d.documentElement||" +
        "el.hasAttribute('$PROTECT_ATTR')||(el.closest&&el.closest('[$PLAYER_ATTR]'))||media(el);}" +
        "function hide(el,w){" +
        "if(el.hasAttribute('$MARK'))return false;" +
        "el.setAttribute('data-silatv-onceki',el.style.getPropertyValue('display')+'|'+" +
        "el.style.getPropertyPriority('display'));" +
        "el.setAttribute('$MARK',w);" +
        "el.style.setProperty('display','none','important');return true;}" +
        "function show(el){" +
        "var o=(el.getAttribute('data-silatv-onceki')||'|').split('|');" +
        "el.style.removeProperty('display');" +
        "if(o[0])el.style.setProperty('display',o[0],o[1]);" +
        "el.removeAttribute('$MARK');el.removeAttribute('data-silatv-onceki');}"

    /** Daraltma gecikmesi (ms). */
    const val COLLAPSE_DELAY_MS = 300L
    /** Günlükteki süre etiketi. */
    const val PERF_TAG = "SilaPerf"
    /** Daraltma kuyruğunda tutulan en çok URL. */
    const val MAX_COLLAPSE_URLS = 64
    /** Sıfırlamaya kadar en çok daraltma çekimi. */
    const val MAX_COLLAPSE_RUNS = 10

    /** Odaklı öğe görünmez olduysa ya da gizlendiyse odağı yeniden kurdurur. */
    private const val FOCUS_FIX =
        "try{var a=d.activeElement;if(a&&a!==d.body&&(a.getClientRects().length===0||" +
        "(a.closest&&a.closest('[$MARK]')))&&w.__silatvOdak)w.__silatvOdak.ensure('kozmetik');}" +
        "catch(e){}"

    /** Kural seçicilerini ve engellenen URL'lerle yüklü öğeleri tek çekimde gizler. */
    fun applyJs(selectors: List<String>, urls: Collection<String> = emptyList()): String =
        "(function(){try{var w=window,d=document;if(!d||!d.body)return 'yok';" +
        // performance.now yoksa süre -1 olarak raporlanır.
        "var P=w.performance,t0=P&&P.now?P.now():0;" +
        PLAYING_FN + FRAME_FN + PROTECT_FN + SAFETY_FN +
        // Video oynarken ya da tam ekranda hiç dokunmadan çık.
        "if(playing())return 'video';" +
        // Koruma kümesini kur; artık güvensiz olan gizlileri geri aç.
        "var k=koru(),es=0,gz=0,kr=0,dr=0,gr=0,gc=0;" +
        "var hd=d.querySelectorAll('[$MARK]');" +
        "for(var h=0;h<hd.length&&h<200;h++){" +
        "if(unsafe(hd[h])){show(hd[h]);gr++;}}" +
        "var S=[" + selectors.take(40).joinToString(",") { jsString(it) } + "];" +
        // Geçersiz seçici yalnız sayılır, kalan seçiciler işlenir.
        "for(var s=0;s<S.length;s++){var L;try{L=d.querySelectorAll(S[s]);}" +
        "catch(e){gc++;continue;}" +
        "for(var j=0;j<L.length&&j<50;j++){var el=L[j];" +
        "if(el.hasAttribute('$MARK'))continue;es++;" +
        "if(unsafe(el)){kr++;continue;}" +
        "if(hide(el,'k'))gz++;}}" +
        // Engellenen URL'lerle yüklü img/iframe öğeleri daraltılır.
        "var U={};[" + urls.take(MAX_COLLAPSE_URLS).joinToString(",") { jsString(it) } + "].forEach(function(x){U[x]=1;});" +
        // Yalnızca bu öğeyi saran, metni boş ya da alt metniyle aynı olan <a> da gizlenir.
        "function wrap(el){var p=el.parentElement;" +
        "if(p&&p.tagName==='A'&&p.children.length===1&&!unsafe(p)){" +
        "var t=(p.textContent||'').trim();" +
        "if(t===''||t===(el.alt||'').trim()){if(hide(p,'d'))dr++;}}}" +
        "if(" + (if (urls.isEmpty()) "false" else "true") + "){" +
        "var im=d.images;for(var i=0;i<im.length&&i<2000;i++){var e=im[i];" +
        "if(e.hasAttribute('$MARK'))continue;" +
        "var sr=e.currentSrc||e.src;" +
        "if(sr&&U[sr]&&!unsafe(e)){if(hide(e,'d'))dr++;wrap(e);}}" +
        "var fr=d.getElementsByTagName('iframe');" +
        "for(var q=0;q<fr.length&&q<200;q++){var g=fr[q];" +
        "if(g.hasAttribute('$MARK'))continue;" +
        "if(g.src&&U[g.src]&&!unsafe(g)){if(hide(g,'d'))dr++;wrap(g);}}}" +
        FOCUS_FIX +
        "return 'kural='+S.length+' eslesen='+es+' gizlenen='+gz+" +
        "' korunan='+kr+' daraltilan='+dr+' geri='+gr+' gecersiz='+gc+" +
        "' koruma='+k+' ms='+(t0?Math.round((P.now()-t0)*10)/10:-1);}" +
        "catch(e){return 'hata';}})();"

    /** Metni kaçışlı bir JS çift tırnaklı dizge değişmezi olarak yazar (U+2028/29 dâhil). */
    fun jsString(s: String): String {
        val out = StringBuilder(s.length + 16).append('"')
        for (ch in s) {
            when (ch) {
                '\\' -> out.append("\\\\")
                '"' -> out.append("\\\"")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '<' -> out.append("\\u003c")
                '\u2028' -> out.append("\\u2028")
                '\u2029' -> out.append("\\u2029")
                else -> if (ch.code < 0x20) out.append("\\u%04x".format(ch.code)) else out.append(ch)
            }
        }
        return out.append('"').toString()
    }

    /** Engellenen http(s) URL'lerini daraltma çekimi için toplayan kuyruk. */
    class CollapseQueue {
        /** Şema/uzunluk/taşma süzgecinden geçen URL'ler. */
        private val urls = LinkedHashSet<String>()
        /**
         * True from the moment offer() returns true until takeBatch() runs, so only one collapse
         * run is ever scheduled at a time.
         */
        private var pending = false
        /** Sıfırlamadan bu yana yapılan çekim sayısı. */
        private var runs = 0

        /**
         * Şema/uzunluk/taşma süzgeciyle kabul eder; yeni bir çekim planlanmalıysa true döner
         * (bekleyen çekim varsa yalnız URL'yi ekler).
         */
        @Synchronized fun offer(url: String?, type: Int): Boolean {
            if (url == null) return false
            // Only request types 2 and 16 are collected. Every other type is refused.
            if (type != 2 && type != 16) return false
            if ((!url.startsWith("http://") && !url.startsWith("https://")) || url.length > 2048) return false
            // After MAX_COLLAPSE_RUNS (10) batches have been taken, nothing more is queued until
            // reset().
            if (runs >= MAX_COLLAPSE_RUNS) return false
            // The set holds at most 64 URLs. A new URL past the cap is dropped, but a URL already
            // held can still trigger a run. A duplicate below the cap adds nothing and still goes
            // on to scheduling.
            if (urls.size < MAX_COLLAPSE_URLS) {
                urls.add(url)
            } else if (!urls.contains(url)) {
                return false
            }
            // Only the first offer since the last takeBatch() returns true. Later offers just add
            // their URL to that pending run.
            if (pending) return false
            pending = true
            return true
        }

        /** Bekleyen çekimi teslim alır; toplanan URL'lerin anlık görüntüsünü döner. */
        @Synchronized fun takeBatch(): List<String> {
            // Cleared first, so an empty or capped batch still lets a later offer schedule again.
            pending = false
            // Empty batches do not count toward the run limit.
            if (urls.isEmpty() || runs >= MAX_COLLAPSE_RUNS) return emptyList()
            // URLs are not cleared after a run, so every batch re-sends everything collected since
            // reset(). toList() gives the caller a copy that later offers cannot change.
            runs++
            return urls.toList()
        }

        /** URL'leri, bekleyen durumu ve çekim sayısını sıfırlar. */
        @Synchronized fun reset() {
            urls.clear()
            pending = false
            runs = 0
        }

        /**
         * The getter is synchronized so other threads read the current run count.
         */
        val runCount: Int
            @Synchronized get() = runs
    }
}
