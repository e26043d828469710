/*
 * Holds the app's interface text translations: each language has a flat map from a stable key such
 * as "save" or "conn_fail" to its display string, and stringMaps picks the table for a Lang value.
 * The Arabic table is defined here next to that registry, while the other languages' tables are
 * referenced by name. A set backed by ConcurrentHashMap records keys already reported as missing,
 * so each one is logged once and several threads can add to it without extra locking. All three
 * are private top-level vals, built once when the file's class is initialised.
 */
package com.eltedor.silatvpro.i18n

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

// ─────────────────────────────────────────────────────────────────────────
//  Dil tabloları
// ─────────────────────────────────────────────────────────────────────────

private val arStrings: Map<String, String> = mapOf(
    "all" to "الكل",
    "channel_count" to "عدد القنوات",
    "group_count" to "المجموعات",
    "categories" to "الفئات",
    "stats_overview" to "نظرة عامة",
    "loading" to "جارٍ التحميل...",
    "search_hint" to "ابحث عن قناة أو مسلسل أو فيلم",
    "no_results" to "لا توجد نتائج",
    "m3u_url" to "رابط قائمة M3U",
    "epg_url" to "رابط EPG (XMLTV)",
    "load" to "تحميل",
    "save" to "حفظ",
    "reset_default" to "الافتراضي",
    "use_epg" to "استخدام EPG",
    "test_connection" to "اختبار الاتصال",
    "testing" to "جارٍ الاختبار...",
    "conn_ok" to "تم الاتصال بنجاح",
    "conn_fail" to "تعذّر قراءة الرابط",
    "last_update" to "آخر تحديث",
    "playlist_configured" to "تم إعداد القائمة",
    "epg_configured" to "تم إعداد EPG",
    "epg_not_set" to "لم يتم إعداد EPG",
    "edit" to "تعديل",
    "system_status" to "حالة النظام",
    "st_internet" to "الإنترنت",
    "st_playlist" to "القائمة متاحة",
    "st_playlist_fail" to "القائمة غير متاحة",
    "st_cloudflare" to "Cloudflare Worker",
    "st_tmdb" to "وكيل TMDB",
    "st_epg" to "EPG",
    "st_epg_off" to "EPG متوقف",
    "online" to "متصل",
    "offline" to "غير متاح",
    "total_films" to "إجمالي الأفلام",
    "no_favorites" to "لا مفضّلات بعد",
    "no_favorites_hint" to "يمكنك إضافة المفضّلات بزر ❤️ في شاشة معلومات الفيلم.",
    "select_hint" to "اضغط OK للتفاصيل",
    "ace_required" to "مطلوب AceStream Engine.",
    "ace_found" to "✅ تم العثور على AceStream Engine.",
    "ace_launch_failed" to "تعذّر تشغيل AceStream.",
    "ace_launch_failed_hint" to "يرجى التأكد من تثبيت AceStream Engine.",
    "st_acestream" to "AceStream Engine",
    "ace_installed" to "مثبّت",
    "ace_not_installed" to "غير مثبّت",
    "settings_saved" to "تم الحفظ",
    "language" to "اللغة",
    "season" to "الموسم",
    "episode" to "الحلقة",
    "now_playing" to "الآن",
    "next_program" to "التالي",
    "epg_schedule" to "جدول اليوم",
    "no_epg_data" to "لا توجد بيانات برامج لهذه القناة",
    "no_epg_source_hint" to "📅 لم يُضَف مصدر EPG — يمكنك إضافة رابط XMLTV في الإعدادات",
    "acestream_engine_missing" to "لم يتم العثور على Ace Stream Engine. لتشغيل هذا البث تحتاج إلى تثبيت وتشغيل تطبيق Ace Stream Engine على هذا الجهاز.",
    "install" to "تثبيت",
    "cancel" to "إلغاء",
    "retry" to "إعادة المحاولة",
    "subtitles" to "الترجمة",
    "subtitles_off" to "إيقاف (بدون ترجمة)",
    "audio_track" to "لغة الصوت",
    "back" to "رجوع",
    "loading_info" to "جارٍ تحميل معلومات الفيلم...",
    "no_movie_info" to "لم يتم العثور على معلومات TMDB لهذا العنوان (قد يكون جديدًا جدًا أو غير معروف)",
    "release_date" to "تاريخ الإصدار",
    "watch_trailer" to "مشاهدة الإعلان",
    "trailer" to "الإعلان",
    "min_unit" to "دقيقة",
    "cast_label" to "ممثلون",
    "director" to "المخرج",
    "original_language" to "اللغة الأصلية",
    "close" to "إغلاق",
    "favorite_add" to "إضافة إلى المفضّلة",
    "favorite_remove" to "إزالة من المفضّلة",
    "similar_movies" to "أفلام مشابهة",
    "play" to "تشغيل",
    "checking_acestream" to "جارٍ التحقق من AceStream Engine...",
    "open_with" to "فتح بمشغّل آخر",
    "back_to_live" to "العودة إلى المباشر",
    "fit" to "ملاءمة",
    "zoom" to "تكبير"
)

/**
 * Each table is looked up by Lang, and every table uses the same key names, so a key added to one
 * language must also be added to the others. Top-level properties in one file are initialised in
 * declaration order, so arStrings has to stay above this map; otherwise it would still be null
 * when this map is built. In mapOf a repeated key keeps only its later value, so a duplicate Lang
 * entry, or a duplicate key inside a table, silently replaces the earlier one. A Lang with no
 * entry here gives null from get.
 */
private val stringMaps: Map<Lang, Map<String, String>> = mapOf(
    Lang.TR to trStrings,
    Lang.EN to enStrings,
    Lang.DE to deStrings,
    Lang.FR to frStrings,
    Lang.ES to esStrings,
    Lang.IT to itStrings,
    Lang.PT to ptStrings,
    Lang.RU to ruStrings,
    Lang.AR to arStrings,
)

/** Eksik anahtar uyarısını her anahtar için bir kez logla. */
private val loggedMissing = Collections.newSetFromMap<String>(ConcurrentHashMap())
