/*
 * Data for the AlAdhan stand-in's /v1/asmaAlHusna route (Aladhan.kt): the 99 names in their usual
 * order, as Arabic name | transliteration | English meaning.
 */
package standin

internal val ASMA_AL_HUSNA: List<Triple<String, String, String>> = """
الرحمن|Ar-Rahman|The Most Gracious
الرحيم|Ar-Rahim|The Most Merciful
الملك|Al-Malik|The King
القدوس|Al-Quddus|The Most Holy
السلام|As-Salam|The Source of Peace
المؤمن|Al-Mu'min|The Giver of Security
المهيمن|Al-Muhaymin|The Guardian
العزيز|Al-Aziz|The Almighty
الجبار|Al-Jabbar|The Compeller
المتكبر|Al-Mutakabbir|The Supreme
الخالق|Al-Khaliq|The Creator
البارئ|Al-Bari'|The Maker
المصور|Al-Musawwir|The Fashioner
الغفار|Al-Ghaffar|The Ever-Forgiving
القهار|Al-Qahhar|The Subduer
الوهاب|Al-Wahhab|The Bestower
الرزاق|Ar-Razzaq|The Provider
الفتاح|Al-Fattah|The Opener
العليم|Al-Alim|The All-Knowing
القابض|Al-Qabid|The Withholder
الباسط|Al-Basit|The Extender
الخافض|Al-Khafid|The Abaser
الرافع|Ar-Rafi'|The Exalter
المعز|Al-Mu'izz|The Giver of Honour
المذل|Al-Mudhill|The Giver of Dishonour
السميع|As-Sami'|The All-Hearing
البصير|Al-Basir|The All-Seeing
الحكم|Al-Hakam|The Judge
العدل|Al-Adl|The Just
اللطيف|Al-Latif|The Subtle One
الخبير|Al-Khabir|The All-Aware
الحليم|Al-Halim|The Forbearing
العظيم|Al-Azim|The Magnificent
الغفور|Al-Ghafur|The All-Forgiving
الشكور|Ash-Shakur|The Appreciative
العلي|Al-Ali|The Most High
الكبير|Al-Kabir|The Most Great
الحفيظ|Al-Hafiz|The Preserver
المقيت|Al-Muqit|The Sustainer
الحسيب|Al-Hasib|The Reckoner
الجليل|Al-Jalil|The Majestic
الكريم|Al-Karim|The Most Generous
الرقيب|Ar-Raqib|The Watchful
المجيب|Al-Mujib|The Responsive
الواسع|Al-Wasi'|The All-Encompassing
الحكيم|Al-Hakim|The All-Wise
الودود|Al-Wadud|The Most Loving
المجيد|Al-Majid|The Most Glorious
الباعث|Al-Ba'ith|The Resurrector
الشهيد|Ash-Shahid|The Witness
الحق|Al-Haqq|The Truth
الوكيل|Al-Wakil|The Trustee
القوي|Al-Qawiyy|The Most Strong
المتين|Al-Matin|The Firm
الولي|Al-Waliyy|The Protecting Friend
الحميد|Al-Hamid|The Praiseworthy
المحصي|Al-Muhsi|The Counter of All
المبدئ|Al-Mubdi'|The Originator
المعيد|Al-Mu'id|The Restorer
المحيي|Al-Muhyi|The Giver of Life
المميت|Al-Mumit|The Bringer of Death
الحي|Al-Hayy|The Ever-Living
القيوم|Al-Qayyum|The Self-Subsisting
الواجد|Al-Wajid|The Finder
الماجد|Al-Majid|The Noble
الواحد|Al-Wahid|The One
الأحد|Al-Ahad|The Unique
الصمد|As-Samad|The Eternal Refuge
القادر|Al-Qadir|The Able
المقتدر|Al-Muqtadir|The All-Powerful
المقدم|Al-Muqaddim|The Expediter
المؤخر|Al-Mu'akhkhir|The Delayer
الأول|Al-Awwal|The First
الآخر|Al-Akhir|The Last
الظاهر|Az-Zahir|The Manifest
الباطن|Al-Batin|The Hidden
الوالي|Al-Wali|The Governor
المتعالي|Al-Muta'ali|The Most Exalted
البر|Al-Barr|The Source of Goodness
التواب|At-Tawwab|The Accepter of Repentance
المنتقم|Al-Muntaqim|The Avenger
العفو|Al-Afuww|The Pardoner
الرؤوف|Ar-Ra'uf|The Most Kind
مالك الملك|Malik al-Mulk|The Owner of All Sovereignty
ذو الجلال والإكرام|Dhul-Jalali wal-Ikram|The Lord of Majesty and Generosity
المقسط|Al-Muqsit|The Equitable
الجامع|Al-Jami'|The Gatherer
الغني|Al-Ghaniyy|The Self-Sufficient
المغني|Al-Mughni|The Enricher
المانع|Al-Mani'|The Preventer
الضار|Ad-Darr|The Distresser
النافع|An-Nafi'|The Benefactor
النور|An-Nur|The Light
الهادي|Al-Hadi|The Guide
البديع|Al-Badi'|The Incomparable Originator
الباقي|Al-Baqi|The Everlasting
الوارث|Al-Warith|The Inheritor
الرشيد|Ar-Rashid|The Guide to the Right Path
الصبور|As-Sabur|The Most Patient
""".trim().lines().map { line -> line.split('|').let { Triple(it[0], it[1], it[2]) } }
