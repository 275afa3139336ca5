/*
 * Holds three fixed reading lists: well-known ayat, Qur'anic duas and Sunnah readings, each entry
 * a surah number, a verse range and display text. The lists are read-only values built once when
 * the object is first used, and nothing here loads or changes them. Sunnah entries pair an Item
 * with a schedule text and a date predicate, so callers can ask whether a reading applies on a
 * given day.
 */
package com.draverio.smartazan

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Hand-curated reading lists: the most-loved ayat, the Sunnah readings, and
 * the selected Qur'anic prayers (duas). Each entry is just a verse reference
 * plus a label.
 */
object QuranLists {

    /**
     * A reference to the verses from..to inclusive in surah s, with a title and a note. The note
     * may be an empty string, as several DUAS entries show.
     */
    data class Item(val s: Int, val from: Int, val to: Int, val title: String, val note: String) {
        /**
         * A single verse prints without a range, so Item(2, 255, 255) gives "2:255", while Item(2,
         * 285, 286) gives "2:285–286" with an en dash between the verse numbers.
         */
        val ref: String get() = if (from == to) "$s:$from" else "$s:$from–$to"
    }

    /**
     * The order here is the order a caller sees when iterating. Some readings also appear in
     * SUNNAH with different notes, so as data classes those Items are not equal and can't be
     * matched across lists by equality.
     */
    val WELL_KNOWN: List<Item> = listOf(
        Item(2, 255, 255, "Ayat al-Kursi", "The Throne Verse – after each prayer and before sleep"),
        Item(2, 285, 286, "End of Al-Baqarah", "The last two verses, read at night"),
        Item(1, 1, 7, "Al-Fatihah", "The Opening – recited in every prayer"),
        Item(24, 35, 35, "The Light Verse", "Allah is the Light of the heavens and the earth"),
        Item(59, 22, 24, "End of Al-Hashr", "Many of the names of Allah"),
        Item(94, 5, 6, "With hardship, ease", "Comfort in difficult times"),
        Item(112, 1, 4, "Al-Ikhlas", "Sincerity – equal to a third of the Quran"),
        Item(113, 1, 5, "Al-Falaq", "Seeking refuge – morning, evening and before sleep"),
        Item(114, 1, 6, "An-Nas", "Seeking refuge – morning, evening and before sleep"),
        Item(49, 13, 13, "One humanity", "Made into nations and tribes to know one another"),
        Item(2, 152, 152, "Remember Me", "Remember Me, I will remember you"),
        Item(13, 28, 28, "Hearts find rest", "In the remembrance of Allah do hearts find rest"),
        Item(39, 53, 53, "Do not despair", "Allah forgives all sins"),
        Item(2, 186, 186, "I am near", "I answer the call of the caller"),
        Item(3, 190, 191, "Signs for those who reflect", "The creation of the heavens and the earth"),
        Item(17, 23, 24, "Kindness to parents", "Lower to them the wing of humility"),
        Item(31, 13, 19, "Luqman's advice", "Advice of Luqman to his son"),
        Item(65, 2, 3, "Whoever fears Allah", "He will make a way out and provide"),
    )

    /**
     * Entries run in ascending surah and then verse order. Overlaps with WELL_KNOWN, such as
     * 17:24, are separate Items with their own title and note.
     */
    val DUAS: List<Item> = listOf(
        Item(1, 6, 7, "Guide us", "Guide us to the straight path"),
        Item(2, 127, 128, "Accept from us", "Ibrahim and Ismail building the Ka'bah"),
        Item(2, 201, 201, "Good in this world and the next", "The most frequent dua of the Prophet ﷺ"),
        Item(2, 250, 250, "Patience and firmness", "Pour patience upon us"),
        Item(2, 286, 286, "Do not burden us", "Pardon us, forgive us, have mercy on us"),
        Item(3, 8, 9, "Keep our hearts firm", "Do not let our hearts deviate"),
        Item(3, 16, 16, "We have believed", "Forgive our sins and save us from the Fire"),
        Item(3, 53, 53, "Count us among the witnesses", ""),
        Item(3, 147, 147, "Forgive our excesses", "Make our feet firm"),
        Item(3, 191, 194, "You did not create this in vain", "Those who reflect on creation"),
        Item(5, 83, 83, "Write us among the witnesses", ""),
        Item(7, 23, 23, "We have wronged ourselves", "The dua of Adam and Hawwa"),
        Item(7, 47, 47, "Not with the wrongdoers", ""),
        Item(7, 89, 89, "Judge between us in truth", ""),
        Item(7, 126, 126, "Pour patience upon us", "Let us die as Muslims"),
        Item(10, 85, 86, "Do not make us a trial", ""),
        Item(14, 40, 41, "Make me establish prayer", "Ibrahim's dua for his family"),
        Item(17, 24, 24, "Mercy on my parents", "As they raised me when I was small"),
        Item(18, 10, 10, "Mercy and right guidance", "The dua of the people of the Cave"),
        Item(20, 25, 28, "Expand my chest", "The dua of Musa"),
        Item(20, 114, 114, "Increase me in knowledge", ""),
        Item(21, 87, 87, "There is no god but You", "The dua of Yunus"),
        Item(23, 109, 109, "Forgive us and have mercy", ""),
        Item(23, 118, 118, "You are the best of the merciful", ""),
        Item(25, 65, 66, "Avert from us the punishment", ""),
        Item(25, 74, 74, "Comfort of our eyes", "For spouses and children"),
        Item(27, 19, 19, "Let me be grateful", "The dua of Sulayman"),
        Item(28, 24, 24, "I am in need of any good", "The dua of Musa"),
        Item(40, 7, 9, "The angels' dua for the believers", ""),
        Item(46, 15, 15, "Grateful for Your favour", "For yourself and your children"),
        Item(59, 10, 10, "Forgive our brothers", "No resentment in our hearts"),
        Item(60, 4, 5, "Upon You we rely", ""),
        Item(66, 8, 8, "Perfect our light", ""),
    )

    /** A reading that is reward-associated to recite on specific days/times. */
    data class Sunnah(val item: Item, val whenText: String, val today: (LocalDate) -> Boolean)

    /**
     * Callers filter on today(date): the Al-Kahf entry matches only when the date falls on a
     * Friday, and every other entry returns true for any date. whenText is display text only and
     * plays no part in that check.
     */
    val SUNNAH: List<Sunnah> = listOf(
        Sunnah(Item(18, 1, 110, "Al-Kahf", "The Cave"), "Every Friday") { it.dayOfWeek == DayOfWeek.FRIDAY },
        Sunnah(Item(67, 1, 30, "Al-Mulk", "The Sovereignty"), "Every night before sleep") { true },
        Sunnah(Item(32, 1, 30, "As-Sajdah", "The Prostration"), "Every night before sleep") { true },
        Sunnah(Item(2, 285, 286, "End of Al-Baqarah", "Last two verses"), "Every night") { true },
        Sunnah(Item(2, 255, 255, "Ayat al-Kursi", "The Throne Verse"), "After each prayer and before sleep") { true },
        Sunnah(Item(112, 1, 4, "Al-Ikhlas, Al-Falaq, An-Nas", "The three Quls"), "Morning, evening and before sleep") { true },
    )
}
