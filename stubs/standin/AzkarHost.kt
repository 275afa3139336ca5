/*
 * Stands in for the azkar catalogue host (smartazan.example): GET /azan/azkar.json answers the
 * categories of azkar (id, title, arabic, items with id, arabic, translit, translation, count,
 * source) that AzkarData loads and the Azkar page counts through.
 */
package standin

internal fun azkarRoutes() {
    StandInServer.route("smartazan.example", "/azan/azkar.json") { req ->
        if (req.method != "GET") Reply.text("Method not allowed", 405) else Reply.json(AZKAR)
    }
}

private val AZKAR = """
{
 "categories": [
  {
   "id": "morning",
   "title": "Morning",
   "arabic": "أَذْكَارُ الصَّبَاحِ",
   "items": [
    {
     "id": "bismillah",
     "arabic": "بِسْمِ اللَّهِ الَّذِي لَا يَضُرُّ مَعَ اسْمِهِ شَيْءٌ فِي الْأَرْضِ وَلَا فِي السَّمَاءِ وَهُوَ السَّمِيعُ الْعَلِيمُ",
     "translit": "Bismillahil-ladhi la yadurru ma'asmihi shay'un fil-ardi wa la fis-sama'i wa huwas-sami'ul-'alim",
     "translation": "In the name of Allah, with whose name nothing on earth or in the heaven can harm, and He is the All-Hearing, the All-Knowing.",
     "count": 3,
     "source": "Abu Dawud 5088, at-Tirmidhi 3388"
    },
    {
     "id": "raditu",
     "arabic": "رَضِيتُ بِاللَّهِ رَبًّا، وَبِالْإِسْلَامِ دِينًا، وَبِمُحَمَّدٍ ﷺ نَبِيًّا",
     "translit": "Raditu billahi rabban, wa bil-islami dinan, wa bi-Muhammadin ﷺ nabiyya",
     "translation": "I am pleased with Allah as my Lord, with Islam as my religion and with Muhammad ﷺ as my Prophet.",
     "count": 3,
     "source": "Abu Dawud 5072"
    },
    {
     "id": "subhanallah_wa_bihamdihi",
     "arabic": "سُبْحَانَ اللَّهِ وَبِحَمْدِهِ",
     "translit": "SubhanAllahi wa bihamdihi",
     "translation": "Glory and praise be to Allah.",
     "count": 100,
     "source": "Muslim 2692"
    }
   ]
  },
  {
   "id": "evening",
   "title": "Evening",
   "arabic": "أَذْكَارُ الْمَسَاءِ",
   "items": [
    {
     "id": "kalimat",
     "arabic": "أَعُوذُ بِكَلِمَاتِ اللَّهِ التَّامَّاتِ مِنْ شَرِّ مَا خَلَقَ",
     "translit": "A'udhu bikalimatillahit-tammati min sharri ma khalaq",
     "translation": "I seek refuge in the perfect words of Allah from the evil of what He has created.",
     "count": 3,
     "source": "Muslim 2709"
    },
    {
     "id": "bismillah",
     "arabic": "بِسْمِ اللَّهِ الَّذِي لَا يَضُرُّ مَعَ اسْمِهِ شَيْءٌ فِي الْأَرْضِ وَلَا فِي السَّمَاءِ وَهُوَ السَّمِيعُ الْعَلِيمُ",
     "translit": "Bismillahil-ladhi la yadurru ma'asmihi shay'un fil-ardi wa la fis-sama'i wa huwas-sami'ul-'alim",
     "translation": "In the name of Allah, with whose name nothing on earth or in the heaven can harm, and He is the All-Hearing, the All-Knowing.",
     "count": 3,
     "source": "Abu Dawud 5088, at-Tirmidhi 3388"
    },
    {
     "id": "subhanallah_wa_bihamdihi",
     "arabic": "سُبْحَانَ اللَّهِ وَبِحَمْدِهِ",
     "translit": "SubhanAllahi wa bihamdihi",
     "translation": "Glory and praise be to Allah.",
     "count": 100,
     "source": "Muslim 2692"
    }
   ]
  },
  {
   "id": "after_prayer",
   "title": "After prayer",
   "arabic": "أَذْكَارُ بَعْدَ الصَّلَاةِ",
   "items": [
    {
     "id": "istighfar",
     "arabic": "أَسْتَغْفِرُ اللَّهَ",
     "translit": "Astaghfirullah",
     "translation": "I seek Allah's forgiveness.",
     "count": 3,
     "source": "Muslim 591"
    },
    {
     "id": "salam",
     "arabic": "اللَّهُمَّ أَنْتَ السَّلَامُ، وَمِنْكَ السَّلَامُ، تَبَارَكْتَ يَا ذَا الْجَلَالِ وَالْإِكْرَامِ",
     "translit": "Allahumma antas-salam, wa minkas-salam, tabarakta ya dhal-jalali wal-ikram",
     "translation": "O Allah, You are Peace and from You is peace. Blessed are You, O Owner of majesty and honour.",
     "count": 1,
     "source": "Muslim 591"
    },
    {
     "id": "tasbih",
     "arabic": "سُبْحَانَ اللَّهِ",
     "translit": "SubhanAllah",
     "translation": "Glory be to Allah.",
     "count": 33,
     "source": "Muslim 597"
    },
    {
     "id": "tahmid",
     "arabic": "الْحَمْدُ لِلَّهِ",
     "translit": "Alhamdulillah",
     "translation": "All praise is for Allah.",
     "count": 33,
     "source": "Muslim 597"
    },
    {
     "id": "takbir",
     "arabic": "اللَّهُ أَكْبَرُ",
     "translit": "Allahu Akbar",
     "translation": "Allah is the Greatest.",
     "count": 33,
     "source": "Muslim 597"
    }
   ]
  }
 ]
}
""".trimIndent()
