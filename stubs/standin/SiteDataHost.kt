/*
 * Stands in for the site-data host (data.example): GET /azan/<name> answers the named JSON file
 * from SITE_FILES, 404 for any other name. SiteData loads these (dua.json for the Dua page).
 */
package standin

internal fun siteDataRoutes() {
    StandInServer.route("data.example", "/azan") { req ->
        val body = SITE_FILES[req.rest.removePrefix("/")]
        when {
            req.method != "GET" -> Reply.text("Method not allowed", 405)
            body == null -> Reply.json("""{"error":"Not found"}""", 404)
            else -> Reply.json(body)
        }
    }
}

/** The files the site serves, by name. */
internal val SITE_FILES: Map<String, String> get() = mapOf(
    "dua.json" to DUA_JSON,
)

internal val DUA_JSON = """
{
 "chapters": [
  {
   "id": 1,
   "title": "When waking up",
   "arabic": "أَذْكَارُ الِاسْتِيقَاظِ مِنَ النَّوْمِ",
   "items": [
    {
     "arabic": "الْحَمْدُ لِلَّهِ الَّذِي أَحْيَانَا بَعْدَ مَا أَمَاتَنَا وَإِلَيْهِ النُّشُورُ",
     "translit": "Alhamdu lillahil-ladhi ahyana ba'da ma amatana wa ilayhin-nushur",
     "translation": "All praise is for Allah who gave us life after having taken it from us, and to Him is the resurrection.",
     "reference": "Al-Bukhari 6312",
     "hisn": 1
    }
   ]
  },
  {
   "id": 2,
   "title": "Entering the toilet",
   "arabic": "دُعَاءُ دُخُولِ الْخَلَاءِ",
   "items": [
    {
     "arabic": "بِسْمِ اللَّهِ، اللَّهُمَّ إِنِّي أَعُوذُ بِكَ مِنَ الْخُبُثِ وَالْخَبَائِثِ",
     "translit": "Bismillah, Allahumma inni a'udhu bika minal-khubuthi wal-khaba'ith",
     "translation": "In the name of Allah. O Allah, I seek refuge with You from the male and female devils.",
     "reference": "Al-Bukhari 142, Muslim 375",
     "hisn": 10
    }
   ]
  },
  {
   "id": 3,
   "title": "Leaving the toilet",
   "arabic": "دُعَاءُ الْخُرُوجِ مِنَ الْخَلَاءِ",
   "items": [
    {
     "arabic": "غُفْرَانَكَ",
     "translit": "Ghufranak",
     "translation": "I ask You for Your forgiveness.",
     "reference": "Abu Dawud 30, at-Tirmidhi 7",
     "hisn": 11
    }
   ]
  },
  {
   "id": 4,
   "title": "Before and after wudu",
   "arabic": "الذِّكْرُ قَبْلَ الْوُضُوءِ وَبَعْدَهُ",
   "items": [
    {
     "arabic": "بِسْمِ اللَّهِ",
     "translit": "Bismillah",
     "translation": "In the name of Allah.",
     "reference": "Abu Dawud 101",
     "hisn": 12
    },
    {
     "arabic": "أَشْهَدُ أَنْ لَا إِلَٰهَ إِلَّا اللَّهُ وَحْدَهُ لَا شَرِيكَ لَهُ، وَأَشْهَدُ أَنَّ مُحَمَّدًا عَبْدُهُ وَرَسُولُهُ",
     "translit": "Ash-hadu an la ilaha illallahu wahdahu la sharika lah, wa ash-hadu anna Muhammadan 'abduhu wa rasuluh",
     "translation": "I bear witness that none has the right to be worshipped but Allah alone, without partner, and that Muhammad is His servant and Messenger.",
     "reference": "Muslim 234",
     "hisn": 13
    }
   ]
  },
  {
   "id": 5,
   "title": "Leaving the home",
   "arabic": "الذِّكْرُ عِنْدَ الْخُرُوجِ مِنَ الْمَنْزِلِ",
   "items": [
    {
     "arabic": "بِسْمِ اللَّهِ، تَوَكَّلْتُ عَلَى اللَّهِ، وَلَا حَوْلَ وَلَا قُوَّةَ إِلَّا بِاللَّهِ",
     "translit": "Bismillah, tawakkaltu 'alallah, wa la hawla wa la quwwata illa billah",
     "translation": "In the name of Allah, I place my trust in Allah, and there is no might nor power except with Allah.",
     "reference": "Abu Dawud 5095, at-Tirmidhi 3426",
     "hisn": 18
    }
   ]
  },
  {
   "id": 6,
   "title": "Entering the home",
   "arabic": "الذِّكْرُ عِنْدَ دُخُولِ الْمَنْزِلِ",
   "items": [
    {
     "arabic": "بِسْمِ اللَّهِ وَلَجْنَا، وَبِسْمِ اللَّهِ خَرَجْنَا، وَعَلَى اللَّهِ رَبِّنَا تَوَكَّلْنَا",
     "translit": "Bismillahi walajna, wa bismillahi kharajna, wa 'ala rabbina tawakkalna",
     "translation": "In the name of Allah we enter, in the name of Allah we leave, and upon our Lord we place our trust.",
     "reference": "Abu Dawud 5096",
     "hisn": 20
    }
   ]
  }
 ],
 "credits": "Supplications from Hisn al-Muslim (Fortress of the Muslim) by Sa'id ibn Ali ibn Wahf al-Qahtani."
}
""".trimIndent()
