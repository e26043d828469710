package com.eltedor.silatvpro.provider

/**
 * Reklam KATMANI temizleyicisi. Sayfaya enjekte edilen betik iki tur ogeyi gizler:
 *
 *  - KAPLAYAN: konumu fixed/absolute, ekranin >=%85'ini kaplayan, z-index'i yuksek,
 *    medya icermeyen ve GORUNMEZ (saydam + bos icerik) tiklama tabakasi.
 *  - SAHTE OYNATICI: baska siteye giden baglantiyi tasiyan ve oynatici alaniyla en az
 *    yarisi ortusen konumlu blok. Medya iceren bloga dokunulmaz.
 *
 * Ogeler silinmez; display:none ile gizlenir ve data-silatv-gizlendi ile isaretlenir.
 * Sayfa gizliyken veya video oynarken tarama atlanir; toplam tarama suresi butceyi
 * asinca o sayfada tarama durur.
 */
object AdOverlayGuard {
    /** Gizlenen ogeye konan isaret ozniteligi. */
    const val MARK = "data-silatv-gizlendi"

    /** Tarama anlari (ms, enjeksiyondan sonra). */
    val SCHEDULE_MS: List<Int> = listOf(0, 2_000, 5_000, 10_000, 18_000, 30_000)

    /** Kaplayan tabaka icin asgari ekran kaplama orani. */
    const val MIN_COVER = 0.85
    /** Kaplayan tabaka icin asgari z-index. */
    const val MIN_Z = 100
    /** Noktadaki ogeden yukari dogru bakilan ust oge derinligi. */
    const val ANCESTOR_DEPTH = 4
    /** Toplam tarama suresi butcesi (ms); asilinca o sayfada tarama durur. */
    const val BUDGET_MS = 40
    /** Taranacak en fazla nokta (orta + oynatici merkezleri + sag alt). */
    const val MAX_POINTS = 5
    /** Bir noktada ust uste gizlenecek en fazla katman. */
    const val MAX_LAYERS = 3
    /** Istatistik okumasi icin bekleme suresi (ms). */
    const val STATS_DELAY_MS = 31_000L
    /** Sayfadaki tarama sayaclarini ozetleyen JS. */
    const val STATS_JS =
        "(function(){var s=window.__silatvKatman;return s?" +
        "('gizlenen='+s.n+' denetim='+s.runs+' atlanan='+s.skip+" +
        "' sure_ms='+Math.round(s.ms)+(s.off?' butce_doldu':'')):'yok';})();"

    /** Sayfaya enjekte edilen tarama betigi; sayfada zaten kuruluysa yeniden kurulmaz. */
    val INJECT_JS: String = """
(function(){try{
if(window.__silatvKatman)return 'var:'+window.__silatvKatman.n;
var st={n:0,runs:0,skip:0,ms:0,off:false};window.__silatvKatman=st;
var MULTI=['co.uk','org.uk','com.tr','net.tr','org.tr','gen.tr','web.tr','biz.tr','info.tr','tv.tr','com.au','net.au','org.au','co.nz','co.jp','com.br','com.mx','co.in','co.kr','com.tw','com.hk','com.sg','com.cn','com.ua','co.za','com.eg','com.sa','co.il','com.pl','com.ru'];
function site(h){h=(h||'').toLowerCase().replace(/^www\./,'').replace(/\.$/,'');var p=h.split('.');if(p.length<=2)return h;var l2=p.slice(-2).join('.');return MULTI.indexOf(l2)>=0?p.slice(-3).join('.'):l2;}
var me=site(location.hostname);
function third(u){try{var h=new URL(u,location.href).hostname;return !!h&&site(h)!==me;}catch(e){return false;}}
function media(e){var t=e.tagName;return t==='VIDEO'||t==='IFRAME'||t==='SOURCE'||t==='HTML'||t==='BODY';}
function hasMedia(e){return !!e.querySelector('video,iframe');}
function hide(e){e.style.setProperty('display','none','important');e.setAttribute('${MARK}','1');st.n++;}
function pos(cs){return cs.position==='fixed'||cs.position==='absolute';}
function invisible(e,cs){if(parseFloat(cs.opacity)<=0.05)return true;var bg=cs.backgroundColor||'';var clear=(bg==='transparent'||/rgba\([^)]*,\s*0\)$/.test(bg))&&(cs.backgroundImage==='none');return clear&&!(e.innerText||'').trim()&&!e.querySelector('img,svg,canvas,picture');}
function ov(a,b){var x=Math.min(a.right,b.right)-Math.max(a.left,b.left),y=Math.min(a.bottom,b.bottom)-Math.max(a.top,b.top);return(x>0&&y>0)?x*y:0;}
function playing(){var v=document.getElementsByTagName('video');for(var i=0;i<v.length&&i<10;i++){if(!v[i].paused&&!v[i].ended)return true;}return false;}
function players(){var o=[],l=document.querySelectorAll('video,iframe');for(var i=0;i<l.length&&o.length<${MAX_POINTS - 2};i++){var r=l[i].getBoundingClientRect();if(r.width>=200&&r.height>=120)o.push(r);}return o;}
function trap(e,vw,vh){if(media(e)||e.hasAttribute('${MARK}'))return false;var cs=getComputedStyle(e);if(!pos(cs)||cs.pointerEvents==='none')return false;
var r=e.getBoundingClientRect();var cover=Math.max(0,Math.min(r.right,vw)-Math.max(r.left,0))*Math.max(0,Math.min(r.bottom,vh)-Math.max(r.top,0))/(vw*vh);
if(cover<${MIN_COVER}||(parseInt(cs.zIndex,10)||0)<${MIN_Z}||!invisible(e,cs)||hasMedia(e))return false;hide(e);return true;}
function fake(e,pr){var a=null,x=e;for(var d=0;x&&d<=${ANCESTOR_DEPTH};d++,x=x.parentElement){if(media(x))return false;if(x.tagName==='A'&&x.href){a=x;break;}}
if(!a||!third(a.href))return false;var t=a;for(var k=0;t&&k<=${ANCESTOR_DEPTH - 1};k++,t=t.parentElement){if(media(t))return false;if(pos(getComputedStyle(t)))break;}
if(!t||media(t)||t.hasAttribute('${MARK}')||hasMedia(t))return false;var r=t.getBoundingClientRect();if(r.width*r.height<=0||ov(r,pr)<0.5*r.width*r.height)return false;hide(t);return true;}
function sweep(){if(st.off)return;if(document.hidden||playing()){st.skip++;return;}var t0=performance.now();var vw=window.innerWidth,vh=window.innerHeight;if(!vw||!vh)return;
var pts=[[vw/2,vh/2,null]];var pl=players();for(var i=0;i<pl.length&&pts.length<${MAX_POINTS}-1;i++){var r=pl[i];pts.push([r.left+r.width/2,r.top+r.height/2,r]);}pts.push([vw*.75,vh*.75,null]);
for(var p=0;p<pts.length&&p<${MAX_POINTS};p++){var x=pts[p][0],y=pts[p][1];if(x<0||y<0||x>=vw||y>=vh)continue;
for(var k=0;k<${MAX_LAYERS};k++){var e=document.elementFromPoint(x,y);if(!e||media(e))break;var hid=false;
for(var a=e,d=0;a&&d<=${ANCESTOR_DEPTH};d++,a=a.parentElement){if(media(a))break;if(trap(a,vw,vh)){hid=true;break;}}
if(!hid&&pts[p][2])hid=fake(e,pts[p][2]);if(!hid)break;}}
st.runs++;st.ms+=performance.now()-t0;if(st.ms>${BUDGET_MS})st.off=true;}
function later(){if(window.requestAnimationFrame){requestAnimationFrame(function(){setTimeout(sweep,0);});}else{sweep();}}
var plan=[${SCHEDULE_MS.joinToString(",")}];for(var q=0;q<plan.length;q++){setTimeout(later,plan[q]);}
return 'plan:'+plan.length;}catch(e){return 'hata';}})();
""".trimIndent().replace("\n", "")
}
