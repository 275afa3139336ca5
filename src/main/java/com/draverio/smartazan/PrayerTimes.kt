/*
 * Two lookup tables pair a code with a display label: integer codes for calculation authorities
 * and string keys for Asr schools. List order sets display order and is independent of the code
 * values.
 */
package com.draverio.smartazan

/**
 * Codes are not in numeric order and skip no reuse check, so each code must stay unique for
 * lookups by code to find a single label.
 */
val METHODS = listOf(
    2 to "Islamic Society of North America (ISNA)",
    3 to "Muslim World League",
    1 to "University of Islamic Sciences, Karachi",
    4 to "Umm Al-Qura University, Makkah",
    5 to "Egyptian General Authority of Survey",
    15 to "Moonsighting Committee Worldwide",
    0 to "Shia Ithna-Ashari (Leva Institute, Qum)",
    7 to "Institute of Geophysics, University of Tehran",
    8 to "Gulf Region",
    9 to "Kuwait",
    10 to "Qatar",
    16 to "Dubai",
    11 to "Majlis Ugama Islam Singapura",
    17 to "JAKIM Malaysia",
    20 to "KEMENAG Indonesia",
    12 to "Union des Organisations Islamiques de France",
    13 to "Diyanet İşleri Başkanlığı, Turkey",
    14 to "Spiritual Administration of Muslims of Russia",
    18 to "Tunisia",
    19 to "Algeria",
    21 to "Morocco",
    22 to "Comunidade Islâmica de Lisboa",
    23 to "Jordan",
)

/**
 * Keys are lowercase identifiers; labels note which Asr timing each school uses.
 */
val MADHABS = listOf(
    "hanafi" to "Sunni – Hanafi (later Asr)",
    "shafi" to "Sunni – Shafi'i (earlier Asr)",
    "maliki" to "Sunni – Maliki (earlier Asr)",
    "hanbali" to "Sunni – Hanbali (earlier Asr)",
    "jafari" to "Shia – Ja'fari",
)
