/*
 * Stands in for the prayer-guide host (guide-host.example): GET /azan/prayer-guide.json answers the
 * guide document (madhabs with each prayer's units, terms, steps, differences, disclaimer) that
 * GuideData and GuideScreen read.
 */
package standin

internal fun prayerGuideRoutes() {
    StandInServer.route("guide-host.example", "/azan/prayer-guide.json") { req ->
        if (req.method != "GET") Reply.text("Method not allowed", 405) else Reply.json(PRAYER_GUIDE)
    }
}

private val PRAYER_GUIDE = """
{
 "madhabs": [
  {
   "key": "hanafi",
   "name": "Hanafi",
   "summary": "Five fard prayers (17 rak'ahs), the emphasised sunnahs around them and Witr, which is wajib.",
   "prayers": {
    "fajr": {
     "name": "Fajr",
     "arabic": "الفجر",
     "total": 4,
     "units": [
      {
       "count": "2",
       "type": "sunnah_muakkadah"
      },
      {
       "count": "2",
       "type": "fard"
      }
     ]
    },
    "dhuhr": {
     "name": "Dhuhr",
     "arabic": "الظهر",
     "total": 10,
     "units": [
      {
       "count": "4",
       "type": "sunnah_muakkadah"
      },
      {
       "count": "4",
       "type": "fard"
      },
      {
       "count": "2",
       "type": "sunnah_muakkadah"
      }
     ]
    },
    "asr": {
     "name": "Asr",
     "arabic": "العصر",
     "total": 8,
     "units": [
      {
       "count": "4",
       "type": "sunnah"
      },
      {
       "count": "4",
       "type": "fard"
      }
     ],
     "summary": "The four before Asr are sunnah but not emphasised."
    },
    "maghrib": {
     "name": "Maghrib",
     "arabic": "المغرب",
     "total": 5,
     "units": [
      {
       "count": "3",
       "type": "fard"
      },
      {
       "count": "2",
       "type": "sunnah_muakkadah"
      }
     ]
    },
    "isha": {
     "name": "Isha",
     "arabic": "العشاء",
     "total": 13,
     "units": [
      {
       "count": "4",
       "type": "sunnah"
      },
      {
       "count": "4",
       "type": "fard"
      },
      {
       "count": "2",
       "type": "sunnah_muakkadah"
      },
      {
       "count": "3",
       "type": "wajib"
      }
     ],
     "summary": "Witr is three rak'ahs with one taslim and Qunut before ruku'."
    }
   }
  },
  {
   "key": "shafii",
   "name": "Shafi'i",
   "summary": "Five fard prayers (17 rak'ahs) with the emphasised sunnahs; Witr is an emphasised sunnah.",
   "prayers": {
    "fajr": {
     "name": "Fajr",
     "arabic": "الفجر",
     "total": 4,
     "units": [
      {
       "count": "2",
       "type": "sunnah_muakkadah"
      },
      {
       "count": "2",
       "type": "fard"
      }
     ],
     "summary": "Qunut is said in the second rak'ah after rising from ruku'."
    },
    "dhuhr": {
     "name": "Dhuhr",
     "arabic": "الظهر",
     "total": 8,
     "units": [
      {
       "count": "2",
       "type": "sunnah_muakkadah"
      },
      {
       "count": "4",
       "type": "fard"
      },
      {
       "count": "2",
       "type": "sunnah_muakkadah"
      }
     ]
    },
    "asr": {
     "name": "Asr",
     "arabic": "العصر",
     "total": 4,
     "units": [
      {
       "count": "4",
       "type": "fard"
      }
     ]
    },
    "maghrib": {
     "name": "Maghrib",
     "arabic": "المغرب",
     "total": 5,
     "units": [
      {
       "count": "3",
       "type": "fard"
      },
      {
       "count": "2",
       "type": "sunnah_muakkadah"
      }
     ]
    },
    "isha": {
     "name": "Isha",
     "arabic": "العشاء",
     "total": 9,
     "units": [
      {
       "count": "4",
       "type": "fard"
      },
      {
       "count": "2",
       "type": "sunnah_muakkadah"
      },
      {
       "count": "3",
       "type": "witr"
      }
     ],
     "summary": "Witr is from one to eleven rak'ahs; three is common."
    }
   }
  },
  {
   "key": "maliki",
   "name": "Maliki",
   "summary": "Five fard prayers (17 rak'ahs); the two before Fajr are the raghiba, and Witr is one rak'ah after two of shaf'.",
   "prayers": {
    "fajr": {
     "name": "Fajr",
     "arabic": "الفجر",
     "total": 4,
     "units": [
      {
       "count": "2",
       "type": "raghiba"
      },
      {
       "count": "2",
       "type": "fard"
      }
     ]
    },
    "dhuhr": {
     "name": "Dhuhr",
     "arabic": "الظهر",
     "total": 4,
     "units": [
      {
       "count": "4",
       "type": "fard"
      }
     ],
     "summary": "Voluntary prayer before and after is recommended."
    },
    "asr": {
     "name": "Asr",
     "arabic": "العصر",
     "total": 4,
     "units": [
      {
       "count": "4",
       "type": "fard"
      }
     ]
    },
    "maghrib": {
     "name": "Maghrib",
     "arabic": "المغرب",
     "total": 3,
     "units": [
      {
       "count": "3",
       "type": "fard"
      }
     ]
    },
    "isha": {
     "name": "Isha",
     "arabic": "العشاء",
     "total": 7,
     "units": [
      {
       "count": "4",
       "type": "fard"
      },
      {
       "count": "2",
       "type": "sunnah"
      },
      {
       "count": "1",
       "type": "witr"
      }
     ],
     "summary": "Two rak'ahs of shaf', then one of Witr."
    }
   }
  },
  {
   "key": "hanbali",
   "name": "Hanbali",
   "summary": "Five fard prayers (17 rak'ahs) with ten emphasised sunnah rak'ahs; Witr is at least one rak'ah.",
   "prayers": {
    "fajr": {
     "name": "Fajr",
     "arabic": "الفجر",
     "total": 4,
     "units": [
      {
       "count": "2",
       "type": "sunnah_muakkadah"
      },
      {
       "count": "2",
       "type": "fard"
      }
     ]
    },
    "dhuhr": {
     "name": "Dhuhr",
     "arabic": "الظهر",
     "total": 8,
     "units": [
      {
       "count": "2",
       "type": "sunnah_muakkadah"
      },
      {
       "count": "4",
       "type": "fard"
      },
      {
       "count": "2",
       "type": "sunnah_muakkadah"
      }
     ]
    },
    "asr": {
     "name": "Asr",
     "arabic": "العصر",
     "total": 4,
     "units": [
      {
       "count": "4",
       "type": "fard"
      }
     ]
    },
    "maghrib": {
     "name": "Maghrib",
     "arabic": "المغرب",
     "total": 5,
     "units": [
      {
       "count": "3",
       "type": "fard"
      },
      {
       "count": "2",
       "type": "sunnah_muakkadah"
      }
     ]
    },
    "isha": {
     "name": "Isha",
     "arabic": "العشاء",
     "total": 9,
     "units": [
      {
       "count": "4",
       "type": "fard"
      },
      {
       "count": "2",
       "type": "sunnah_muakkadah"
      },
      {
       "count": "3",
       "type": "witr"
      }
     ],
     "summary": "Qunut is said in Witr after ruku'."
    }
   }
  },
  {
   "key": "jafari",
   "name": "Ja'fari",
   "summary": "Seventeen fard rak'ahs and thirty-four of nafilah a day, besides the night prayer.",
   "prayers": {
    "fajr": {
     "name": "Fajr",
     "arabic": "الفجر",
     "total": 4,
     "units": [
      {
       "count": "2",
       "type": "nafl"
      },
      {
       "count": "2",
       "type": "fard"
      }
     ]
    },
    "dhuhr": {
     "name": "Dhuhr",
     "arabic": "الظهر",
     "total": 12,
     "units": [
      {
       "count": "8",
       "type": "nafl"
      },
      {
       "count": "4",
       "type": "fard"
      }
     ]
    },
    "asr": {
     "name": "Asr",
     "arabic": "العصر",
     "total": 12,
     "units": [
      {
       "count": "8",
       "type": "nafl"
      },
      {
       "count": "4",
       "type": "fard"
      }
     ]
    },
    "maghrib": {
     "name": "Maghrib",
     "arabic": "المغرب",
     "total": 7,
     "units": [
      {
       "count": "3",
       "type": "fard"
      },
      {
       "count": "4",
       "type": "nafl"
      }
     ]
    },
    "isha": {
     "name": "Isha",
     "arabic": "العشاء",
     "total": 6,
     "units": [
      {
       "count": "4",
       "type": "fard"
      },
      {
       "count": "2",
       "type": "nafl"
      }
     ],
     "summary": "The two nafilah after Isha are prayed sitting and count as one."
    }
   }
  }
 ],
 "terms": [
  {
   "key": "fard",
   "label": "Fard",
   "meaning": "Obligatory; leaving it is a sin."
  },
  {
   "key": "wajib",
   "label": "Wajib",
   "meaning": "Hanafi: necessary, just below fard."
  },
  {
   "key": "sunnah_muakkadah",
   "label": "Sunnah mu'akkadah",
   "meaning": "Emphasised sunnah the Prophet ﷺ seldom left."
  },
  {
   "key": "sunnah",
   "label": "Sunnah",
   "meaning": "Recommended prayer."
  },
  {
   "key": "raghiba",
   "label": "Raghiba",
   "meaning": "Maliki: the two rak'ahs before Fajr."
  },
  {
   "key": "witr",
   "label": "Witr",
   "meaning": "The odd-numbered prayer that closes the night."
  },
  {
   "key": "nafl",
   "label": "Nafl",
   "meaning": "Voluntary prayer (nafilah)."
  }
 ],
 "steps": [
  {
   "title": "Wudu and intention",
   "text": "Make wudu, face the Qibla and intend the prayer in your heart."
  },
  {
   "title": "Opening takbir",
   "text": "Raise your hands and say Allahu Akbar."
  },
  {
   "title": "Standing",
   "text": "Recite Al-Fatiha, then a surah or some verses in the first two rak'ahs."
  },
  {
   "title": "Ruku'",
   "text": "Bow with your back straight and say Subhana rabbiyal-'azim."
  },
  {
   "title": "Rising",
   "text": "Stand up saying Sami'allahu liman hamidah, then Rabbana lakal-hamd."
  },
  {
   "title": "Sujud",
   "text": "Prostrate twice, saying Subhana rabbiyal-a'la, and sit briefly between them."
  },
  {
   "title": "Tashahhud",
   "text": "After every second rak'ah sit and recite the tashahhud; in the last, add the salawat."
  },
  {
   "title": "Taslim",
   "text": "Turn your head right, then left, saying As-salamu 'alaykum wa rahmatullah."
  }
 ],
 "differences": [
  {
   "topic": "Hands while standing",
   "hanafi": "Right over left, below the navel.",
   "shafii": "Right over left, below the chest and above the navel.",
   "maliki": "Hands at the sides (sadl) is the well-known position in fard prayers.",
   "hanbali": "Right over left, below the navel.",
   "jafari": "Hands at the sides, resting on the thighs."
  },
  {
   "topic": "Raising the hands",
   "hanafi": "Only at the opening takbir.",
   "shafii": "At the opening takbir, going into ruku', rising from it and on standing after the first tashahhud.",
   "maliki": "At the opening takbir.",
   "hanbali": "At the opening takbir, going into ruku' and rising from it.",
   "jafari": "With every takbir."
  },
  {
   "topic": "Qunut",
   "hanafi": "In Witr, before ruku'.",
   "shafii": "In Fajr, after ruku' of the second rak'ah.",
   "maliki": "In Fajr, quietly, before ruku' of the second rak'ah.",
   "hanbali": "In Witr, after ruku'.",
   "jafari": "In the second rak'ah of every prayer, before ruku'."
  },
  {
   "topic": "Witr",
   "hanafi": "Wajib: three rak'ahs with one taslim.",
   "shafii": "Emphasised sunnah: one to eleven rak'ahs.",
   "maliki": "Sunnah: one rak'ah after two of shaf'.",
   "hanbali": "Emphasised sunnah: at least one rak'ah.",
   "jafari": "One rak'ah at the end of the night prayer."
  }
 ],
 "disclaimer": "A summary of positions commonly taught in each school. Details differ within the schools; ask a qualified scholar about your own practice."
}
""".trimIndent()
