/*
 * Runs a Hajj-obligation questionnaire and stores its answers, a few numeric values and a chosen
 * country in one private shared-preferences file named "hajj". The verdict function turns the
 * answers into a Verdict and a message. It reads answers through a lookup function, so it can be
 * given the stored answers or any other source. It also reads the madhab from AppSettings and the
 * user's sex from Fasting. Other helpers guess the country from saved coordinates or the locale,
 * and use Fasting's Hijri conversions to date the coming Hajj season.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.SharedPreferences
import android.location.Geocoder
import java.time.LocalDate
import java.time.temporal.ChronoField
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Hajj {

    /**
     * INCOMPLETE means a question the verdict needs is still unanswered.
     */
    enum class Verdict { NOT_DUE, DUE_NOW, DUE_WHEN_ABLE, BADAL, DONE, INCOMPLETE }

    /**
     * The key is also the stored answer key. Each option pairs the stored value with its label,
     * and verdict compares answers against that stored value.
     */
    data class Question(
        val key: String,
        val text: String,
        val help: String,
        val options: List<Pair<String, String>>,
        val womenOnly: Boolean = false,
    )

    /**
     * verdict tests option values such as "temp", "never", "unsure" and "none", so renaming a
     * value here also changes its outcome.
     */
    val QUESTIONS = listOf(
        Question("muslim", "Are you Muslim?",
            "Hajj is an act of worship due on Muslims.",
            listOf("yes" to "Yes", "no" to "No")),
        Question("adult", "Have you reached puberty (bulūgh)?",
            "Hajj before puberty is valid and rewarded, but the obligatory Hajj is still due again after puberty.",
            listOf("yes" to "Yes", "no" to "Not yet")),
        Question("sane", "Are you of sound mind?",
            "Someone without sound mind is not held responsible for Hajj.",
            listOf("yes" to "Yes", "no" to "No")),
        Question("done", "Have you already performed the obligatory Hajj?",
            "Hajj is due once in a lifetime; anything more is voluntary.",
            listOf("no" to "Not yet", "yes" to "Yes")),
        Question("health", "Are you physically able to travel and do the rites?",
            "If you will never be able to, most scholars say you should send someone to do Hajj on your behalf (Hajj badal) if you can afford it.",
            listOf("yes" to "Yes", "temp" to "Not for now", "never" to "Never will be")),
        Question("money", "Can you afford it?",
            "Travel, stay and package cost – after paying debts that are due and covering your family's needs until you return. Your home, car and tools of work are not counted against you.",
            listOf("yes" to "Yes", "no" to "Not yet", "unsure" to "Not sure")),
        Question("route", "Is the way open to you?",
            "A safe route and a Hajj permit/visa available to you (for example through Nusuk or your country's quota).",
            listOf("yes" to "Yes", "no" to "No", "unsure" to "Not sure")),
        Question("mahram", "Do you have a mahram, or a trustworthy group of women, to travel with?",
            "Hanafi and Hanbali schools require a mahram for travel. Maliki and Shafi'i allow a trustworthy group of women for the obligatory Hajj. Saudi Arabia lets women aged 18+ travel for Hajj with an approved group.",
            listOf("mahram" to "Mahram", "group" to "Trusted group", "none" to "Neither"),
            womenOnly = true),
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("hajj", Context.MODE_PRIVATE)
    /**
     * Answers are saved under "q_" plus the key, so "money" is stored as "q_money". A question
     * that was never answered returns null.
     */
    fun answer(ctx: Context, key: String): String? = prefs(ctx).getString("q_$key", null)
    fun setAnswer(ctx: Context, key: String, v: String?) {
        // A null value removes the entry, so the question reads as unanswered again and verdict
        // can return INCOMPLETE.
        prefs(ctx).edit().apply { if (v == null) remove("q_$key") else putString("q_$key", v) }.apply()
    }
    /** Numeric value saved as text under [key]. */
    fun num(ctx: Context, key: String): Double? = prefs(ctx).getString(key, null)?.toDoubleOrNull()
    /**
     * Saved as raw text under the bare key with no "q_" prefix. num returns null when the text
     * does not parse as a Double.
     */
    fun setNum(ctx: Context, key: String, v: String) {
        prefs(ctx).edit().putString(key, v).apply()
    }

    fun country(ctx: Context): String? = prefs(ctx).getString("country", null)
    fun setCountry(ctx: Context, c: String) = prefs(ctx).edit().putString("country", c).apply()
    suspend fun load(ctx: Context) = SiteData.load(ctx, "hajj.json", "direct")

    /** Best guess at the user's country code (location, then locale). */
    suspend fun detectCountry(ctx: Context): String = withContext(Dispatchers.IO) {
        val s = AppSettings.load(ctx)
        // Uses the Geocoder only when both coordinates are saved. Otherwise it falls back to the
        // default locale's country, uppercased, and to "US" if that is blank.
        val fromLoc = if (s.latitude != null && s.longitude != null) {
            // Any Geocoder failure becomes null, so the locale fallback is used instead of an
            // exception.
            runCatching {
                @Suppress("DEPRECATION")
                Geocoder(ctx, Locale.ENGLISH).getFromLocation(s.latitude, s.longitude, 1)
                    ?.firstOrNull()?.countryCode
            }.getOrNull()
        } else null
        (fromLoc ?: Locale.getDefault().country).uppercase().ifBlank { "US" }
    }

    /** (Hijri year, first day, last day) of the coming Hajj season. */
    fun nextHajj(ctx: Context): Triple<Int, LocalDate, LocalDate> {
        val today = LocalDate.now()
        // Starts from the Hijri year of today's date.
        var y = Fasting.hijri(ctx, today).get(ChronoField.YEAR)
        // The season runs from day 8 to day 13 of month 12. Once this year's day 13 is before
        // today, the next year's season is used. On day 13 itself the current season is still
        // returned.
        if (Fasting.gregorian(ctx, y, 12, 13).isBefore(today)) y++
        return Triple(y, Fasting.gregorian(ctx, y, 12, 8), Fasting.gregorian(ctx, y, 12, 13))
    }

    /**
     * An unknown code gives a blank display name, so the code itself is returned.
     */
    fun countryName(code: String): String =
        Locale("", code).getDisplayCountry(Locale.ENGLISH).ifBlank { code }

    /** The outcome of the saved answers. */
    fun verdict(ctx: Context, a: (String) -> String?): Pair<Verdict, String> {
        val madhab = AppSettings.load(ctx).madhab
        val woman = Fasting.sex(ctx) == "woman"
        // These four answers must be present before any verdict, even NOT_DUE.
        if (a("muslim") == null || a("adult") == null || a("sane") == null || a("done") == null)
            return Verdict.INCOMPLETE to "Answer the questions above to see where you stand."

        // Checks run in order. Someone answering "done" = yes gets DONE even if "adult" is "no",
        // because DONE is tested first.
        if (a("muslim") == "no")
            return Verdict.NOT_DUE to "Hajj is due on Muslims. You're welcome to learn about it."
        if (a("done") == "yes")
            return Verdict.DONE to "Alḥamdulillāh – your obligatory Hajj is done. Any further Hajj or ʿUmrah is voluntary and greatly rewarded."
        if (a("adult") == "no" || a("sane") == "no")
            return Verdict.NOT_DUE to "Hajj is not yet obligatory on you. A Hajj before puberty is still valid and rewarded, but the obligatory one is due again once you're an adult and able."

        // The mahram question only applies to women.
        if (a("health") == null || a("money") == null || a("route") == null || (woman && a("mahram") == null))
            // Health, money and route are required only after the basic gates pass. The mahram
            // answer is required only for women.
            return Verdict.INCOMPLETE to "Answer the questions above to see where you stand."

        // Affordability is tested before health, so "never" able but unable to afford gives
        // DUE_WHEN_ABLE, not BADAL.
        if (a("money") == "no")
            return Verdict.DUE_WHEN_ABLE to "Not obligatory yet – it becomes due once you can afford it. Use the Plan tab to save towards it."
        if (a("health") == "never")
            return Verdict.BADAL to "Since you can afford it but will never be able to go yourself, most scholars say you should appoint someone to perform Hajj for you (Hajj badal) – someone who has already done their own Hajj."
        if (a("health") == "temp")
            return Verdict.DUE_WHEN_ABLE to "Obligatory once you're well enough. Keep the money set aside, and if you won't recover, consider Hajj badal."
        if (a("route") == "no")
            return Verdict.DUE_WHEN_ABLE to "The way isn't open yet, so you're excused for now. Keep registered and ready – it becomes due when a permit is available to you."
        // Only the hanafi and hanbali settings block a woman with no mahram. Any other madhab, or
        // a "group" answer, passes this check.
        if (woman && a("mahram") == "none" && madhab in listOf("hanafi", "hanbali"))
            return Verdict.DUE_WHEN_ABLE to "In the ${if (madhab == "hanbali") "Hanbali" else "Hanafi"} school a woman must travel with a mahram, so it becomes due once one can go with you. (Maliki and Shafi'i allow a trustworthy group of women.)"

        // Any "unsure" for money or route gives DUE_WHEN_ABLE. For example, money "yes" with route
        // "unsure" does not reach DUE_NOW.
        val unsureCost = a("money") == "unsure" || a("route") == "unsure"
        if (!unsureCost)
            return Verdict.DUE_NOW to "Hajj appears to be obligatory on you now. Most scholars say not to delay once able (the Shafi'i school allows delay if you're sure to go later). Register for the next season in the How to apply tab."
        return Verdict.DUE_WHEN_ABLE to "It depends on the items you're not sure about. If you can afford it and a permit is available, it is due. Talk to a scholar you trust and check the How to apply tab."
    }
}
