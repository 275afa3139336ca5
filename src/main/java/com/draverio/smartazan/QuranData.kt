/*
 * Loads the Quran text and translation from app assets into one immutable Book, caches it for the
 * whole process, and answers lookups against it. load must finish before cached returns non-null,
 * and a Mutex with a second check lets concurrent callers share a single parse. Book converts
 * (surah, ayah) pairs to a zero-based global position through each Surah's offset, and back again.
 * Juz and page numbers come from a linear scan over ascending start points, while parse and
 * surahMatches turn free-form queries into references or candidate surahs.
 */
package com.draverio.smartazan

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The Quran text with its English translation, loaded once from the bundled
 * assets (see assets/quran). Lookup by surah/ayah, by global position,
 * juz and page maps, sajda list.
 */
object QuranData {

    /**
     * offset is the global position of the surah's first ayah, the running sum of earlier counts
     * set during load; if surah 1 has count 7, surah 2 gets offset 7.
     */
    data class Surah(
        val n: Int, val name: String, val meaning: String,
        val arabic: String, val meccan: Boolean, val count: Int, val offset: Int,
    )

    class Book(
        val surahs: List<Surah>,
        private val arabic: Array<String>,   // indexed by global position
        private val english: Array<String>,
        val juz: List<Pair<Int, Int>>,       // (surah, ayah) where each juz begins
        val pages: List<Pair<Int, Int>>,     // (surah, ayah) where each page begins
        val sajdas: Set<Pair<Int, Int>>,
    ) {
        /**
         * Out-of-range numbers clamp to the first or last entry instead of throwing, which assumes
         * the list holds 114 surahs.
         */
        fun surah(n: Int) = surahs[(n - 1).coerceIn(0, 113)]
        /**
         * v is not checked, so an ayah past the surah's count lands in the next surah's slots or
         * throws at the array end; with offset 7, (2, 1) gives 7.
         */
        fun global(s: Int, v: Int) = surah(s).offset + v - 1
        fun ref(g: Int): Pair<Int, Int> {
            val x = g.coerceIn(0, TOTAL - 1)
            // Offsets ascend, so the last surah whose offset is at or below x is the one that
            // contains x; with g = 7 and surah 2 at offset 7, the result is (2, 1).
            val s = surahs.last { it.offset <= x }
            return s.n to (x - s.offset + 1)
        }
        fun arabicRaw(s: Int, v: Int): String = arabic[global(s, v)]
        /** Text of the ayah; a leading run of words matching Al-Fatiha 1:1
         *  (the basmala) is dropped from the first ayah of other surahs. */
        fun arabic(s: Int, v: Int): String {
            val raw = arabicRaw(s, v)
            // First ayahs of surahs 1 and 9 are returned unchanged.
            if (v != 1 || s == 1 || s == 9) return raw  // 1:1 genuinely is basmala
            fun n(w: String): String = w.replace("", "")
            val basmala = arabicRaw(1, 1).split(*charArrayOf()).filter { it.isNotBlank() }
            val words = raw.split(*charArrayOf()).filter { it.isNotBlank() }
            // Stripping needs more words than the basmala has, so an ayah made only of those words
            // stays whole; the remaining words are rejoined with single spaces.
            if (words.size > basmala.size) {
                val head = words.take(basmala.size).map { n(it) }
                val bas  = basmala.map { n(it) }
                if (head == bas) return words.drop(basmala.size).joinToString(" ")
            }
            return raw
        }
        fun english(s: Int, v: Int): String = english[global(s, v)]
        /**
         * Expects list ascending and returns the 1-based index of the last start at or before the
         * position, or 1 if the position precedes every start; with starts at 0 and 148, position
         * 150 gives 2.
         */
        private fun indexOf(list: List<Pair<Int, Int>>, s: Int, v: Int): Int {
            val g = global(s, v)
            var idx = 0
            for (i in list.indices) {
                if (global(list[i].first, list[i].second) > g) break
                idx = i
            }
            return idx + 1
        }
        fun juzOf(s: Int, v: Int) = indexOf(juz, s, v)
        fun pageOf(s: Int, v: Int) = indexOf(pages, s, v)
        fun pageOfGlobal(g: Int) = ref(g).let { pageOf(it.first, it.second) }
    }

    /**
     * Volatile makes a Book published under the lock visible to cached() and the fast path without
     * locking.
     */
    @Volatile private var book: Book? = null
    private val lock = Mutex()

    fun cached(): Book? = book

    /** Idempotent; parses the two asset files once (IO thread). */
    suspend fun load(ctx: Context): Book {
        book?.let { return it }
        // Serialize loads so the assets are parsed only once.
        lock.lock()
        try {
        // Another caller may have finished loading while this one waited for the lock.
        book?.let { return it }
        // The lock stays held across the switch to the IO dispatcher, which a suspending Mutex
        // permits.
        return withContext(Dispatchers.IO) {
            val meta = JSONObject(ctx.assets.open("quran/meta.json")
                .bufferedReader().use { it.readText() })
            val ar = ArrayList<String>(TOTAL)
            val en = ArrayList<String>(TOTAL)
            // Each non-empty line must hold Arabic, a tab, then English, or substring throws; line
            // order fixes the global positions.
            ctx.assets.open("quran/text.txt").bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (line.isEmpty()) return@forEach
                    val tab = line.indexOf('\t')
                    ar.add(line.substring(0, tab))
                    en.add(line.substring(tab + 1))
                }
            }
            val sj = meta.getJSONArray("surahs")
            // Offsets assume the surahs in meta appear in the same order as the text lines.
            var off = 0
            val surahs = (0 until sj.length()).map { i ->
                val o = sj.getJSONObject(i)
                Surah(o.getInt(""), o.getString("name"), o.getString("meaning"),
                    o.getString(""), o.getString("type") == "meccan",
                    o.getInt("count"), off).also { off += it.count }
            }
            fun pairs(key: String) = meta.getJSONArray(key).let { a ->
                (0 until a.length()).map { i -> a.getJSONArray(i).let { it.getInt(0) to it.getInt(1) } }
            }
            // book is set while the lock is held, so later callers take the fast path.
            Book(surahs, ar.toTypedArray(), en.toTypedArray(),
                pairs(""), pairs("pages"), pairs("sajdas").toSet()).also { book = it }
        }
        } finally { lock.unlock() }
    }

    /** Jump-box parse → (surah, ayah). Null if nothing sensible parses. */
    fun parse(b: Book, q: String): Pair<Int, Int>? {
        val t = q.trim()
        if (t.isEmpty()) return null
        // surah and ayah
        Regex("").find(t)?.let { m ->
            val s = m.groupValues[1].toInt(); val v = m.groupValues[2].toInt()
            // An ayah outside the surah's count falls through to the later forms instead of being
            // clamped.
            if (s in 1..114 && v in 1..b.surah(s).count) return s to v
        }
        // bare surah number
        t.toIntOrNull()?.let { if (it in 1..114) return it to 1 }
        // name (+ optional ayah)
        Regex("").find(t)?.let { m ->
            val name = norm(m.groupValues[1])
            // Short names end the parse with null rather than trying any further form.
            if (name.length < 2) return null
            // Exact name wins over a name prefix, which wins over a meaning substring; within each
            // test the first surah in order is taken.
            val hit = b.surahs.firstOrNull { norm(it.name) == name }
                ?: b.surahs.firstOrNull { norm(it.name).startsWith(name) }
                ?: b.surahs.firstOrNull { norm(it.meaning).contains(name) }
                ?: return null
            // Here the ayah is clamped into range, and a missing ayah gives 1.
            val v = m.groupValues[2].toIntOrNull()?.coerceIn(1, hit.count) ?: 1
            return hit.n to v
        }
        return null
    }
    private fun norm(x: String) =
        x.lowercase().replace(Regex(""), "").replace(Regex(""), "")

    fun surahMatches(b: Book, q: String): List<Surah> {
        val n = norm(q)
        if (n.isEmpty()) return emptyList()
        // Matches keep surah order and stop at six.
        return b.surahs.filter { norm(it.name).contains(n) || norm(it.meaning).contains(n) }.take(6)
    }

    /**
     * Each decimal digit is shifted from '0' into the U+0660 block, so 12 becomes U+0661 U+0662.
     */
    fun arabicNumber(n: Int): String {
        // shift each character from '0'..'9' to the Arabic-Indic digits
        return n.toString().map { '\u0660' + (it - '0') }.joinToString("")
    }

    /**
     * Used as the initial list capacity and the upper clamp in ref.
     */
    const val TOTAL = 6236
    const val BASMALA = "\u0628\u0650\u0633\u0652\u0645\u0650 \u0671\u0644\u0644\u064e\u0651\u0647\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650"
    const val CREDIT = "Quran text: Tanzil Project \u2013 tanzil.net \u00b7 Translation: Pickthall"
}
