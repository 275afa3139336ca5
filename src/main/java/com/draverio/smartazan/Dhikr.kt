package com.draverio.smartazan

/** A dhikr (tasbeeh) with its target count. */
data class Dhikr(
    val id: String,
    val arabic: String,
    val translit: String,
    val meaning: String,
    val target: Int,
    val virtue: String = ""
)
