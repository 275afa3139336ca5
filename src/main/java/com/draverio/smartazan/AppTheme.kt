/*
 * Holds the selectable colour palettes and the applied one as Compose state, persisted under "key"
 * in the "theme" shared preferences. set stores a key and then calls load, which resolves the
 * stored key against PALETTES, subject to the paid unlock.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

data class Palette(
  val key: String, val name: String, val navyDeep: Color, val navyMid: Color, val navy: Color,
  val gold: Color, val goldSoft: Color, val cream: Color, val line: Color,
)

object AppTheme {
  val PALETTES = listOf(
    Palette("navy", "Navy & Gold",
      Color(0xFF0B1630), Color(0xFF1B2D57), Color(0xFF101E3F), Color(0xFFC9A24A),
      Color(0xFFF6EDD6), Color(0xFFFAF7F0), Color(0xFFE9E2D3)),
    Palette("emerald", "Emerald & Gold",
      Color(0xFF062A22), Color(0xFF0E4A3B), Color(0xFF0B3A2E), Color(0xFFD4AF5A),
      Color(0xFFF4EDD7), Color(0xFFF7F6EF), Color(0xFFE3E4D6)),
    Palette("maroon", "Maroon & Sand",
      Color(0xFF2A0E14), Color(0xFF4E1A25), Color(0xFF3A131C), Color(0xFFD9A55B),
      Color(0xFFF7E9D6), Color(0xFFFBF6F0), Color(0xFFEBDDD0)),
    Palette("teal", "Teal & Copper",
      Color(0xFF07262C), Color(0xFF12454F), Color(0xFF0C3540), Color(0xFFC98A4E),
      Color(0xFFF5E6D7), Color(0xFFF6F8F6), Color(0xFFDDE5E2)),
    Palette("midnight", "Midnight & Silver",
      Color(0xFF0D0F1A), Color(0xFF232838), Color(0xFF1A1E2B), Color(0xFFB8C2D6),
      Color(0xFFE9EDF4), Color(0xFFF6F7FA), Color(0xFFDFE3EA)),
  )

  /**
   * Starts as Navy until load runs; composables reading palette.value recompose when it changes.
   */
  val palette = mutableStateOf(PALETTES[0])

  fun load(ctx: Context) {
    val key = ctx.getSharedPreferences("theme", Context.MODE_PRIVATE).getString("key", "navy")
    // Without the paid unlock the first (Navy) palette is always applied; the stored key is kept.
    val p = if (Paid.unlocked(ctx)) PALETTES.find { it.key == key } ?: PALETTES[0] else PALETTES[0]
    palette.value = p
  }

  fun set(ctx: Context, key: String) {
    // apply() updates the in-memory preferences at once, so the load that follows reads the new
    // key.
    ctx.getSharedPreferences("theme", Context.MODE_PRIVATE).edit().putString("key", key).apply()
    load(ctx)
  }

  /**
   * Returns the raw stored key even when locked, so it can differ from palette.value.key.
   */
  fun key(ctx: Context) =
    ctx.getSharedPreferences("theme", Context.MODE_PRIVATE).getString("key", "navy") ?: "navy"
}
