/*
 * Shared UI and location helpers: an English-to-Arabic prayer name table, colour getters over the
 * current palette, a tiled star backdrop, a builder that turns SVG path strings into 24dp icons, a
 * coordinate regex and a reverse-geocoding lookup. The colour getters keep no state of their own,
 * since each read goes to AppTheme.palette, so StarPattern's default colour follows palette
 * changes. placeName runs its blocking geocoder call on the IO dispatcher.
 */
package com.draverio.smartazan

import android.content.Context
import android.location.Geocoder
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

val ARABIC = mapOf(
    "Fajr" to "الفجر", "Sunrise" to "الشروق", "Dhuhr" to "الظهر", "Asr" to "العصر",
    "Maghrib" to "المغرب", "Isha" to "العشاء", "Jumu'ah" to "الجمعة",
)

// Themed colours come from the active app palette. These properties are read
// in composable/draw scopes, so each call subscribes to the palette and
// recomposes when it changes.
val gold: Color get() = AppTheme.palette.value.gold
val goldSoft: Color get() = AppTheme.palette.value.goldSoft
val cream: Color get() = AppTheme.palette.value.cream
val navyDeep: Color get() = AppTheme.palette.value.navyDeep
val navyMid: Color get() = AppTheme.palette.value.navyMid
val line: Color get() = AppTheme.palette.value.line
val Dark = Color(0xFF111318)
val orange = Color(0xFFEA580C)
val Surface2 = Color(0xFFFFF8F2)
val muted = Color(0xFF64748B)
/**
 * Clock format used for every prayer time here, so 17:05 shows as "5:05 PM".
 */
val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")

// Reads the theme's state, so the UI recomposes when the palette changes.
val navy get() = AppTheme.palette.value.navy
val card = Color.White
val popBrush: Brush get() = Brush.verticalGradient(listOf(navyMid, navyDeep))
val GoldText = Color(0xFF8C6D24)
val Ink: Color get() = navyDeep
val goldLight = Color(0xFFE3C27A)
val QuranFont = FontFamily(Font(R.font.amiri_quran))

/** Faint eight-pointed-star geometric backdrop. */
@Composable
fun StarPattern(
    modifier: Modifier = Modifier.fillMaxSize(),
    color: Color = gold,
    alpha: Float = 0.12f,
    cell: Float = 56f,
) {
    Canvas(modifier) {
        val c = color.copy(alpha = alpha)
        // The outer star radius is 0.36 of a cell, so with the default 56 it is about 20.2, and
        // stars 56 apart never touch.
        val r = cell * 0.36f
        var y = 0f
        var row = 0
        // Both loops run one cell past the edge so that stars cut by the right and bottom borders
        // are still drawn.
        while (y < size.height + cell) {
            var x = if (row % 2 == 0) 0f else cell / 2
            while (x < size.width + cell) {
                val star = Path()
                // Sixteen vertices, 22.5 degrees apart and starting at the top, alternate between
                // the outer radius r and an inner 0.62 r, which gives eight points.
                for (i in 0 until 16) {
                    val ang = Math.toRadians(-90.0 + i * 22.5)
                    val rad = if (i % 2 == 0) r else r * 0.62f
                    val px = x + (rad * cos(ang)).toFloat()
                    val py = y + (rad * sin(ang)).toFloat()
                    if (i == 0) star.moveTo(px, py) else star.lineTo(px, py)
                }
                star.close()
                drawPath(star, c, style = Stroke(width = 1.4f))
                drawCircle(c, r * 0.18f, Offset(x, y))
                x += cell
            }
            // Rows step 0.86 of a cell, about 48.2 at the default size, and odd rows start half a
            // cell in, which staggers the grid.
            y += cell * 0.86f
            row++
        }
    }
}

/**
 * Each string is SVG path data on a 24 by 24 viewport and is filled black, and evenOdd sets the
 * fill rule for every path.
 */
internal fun icon(name: String, evenOdd: Boolean, vararg paths: String): ImageVector {
    val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    paths.forEach {
        b.addPath(
            pathData = addPathNodes(it),
            fill = SolidColor(Color.Black),
            pathFillType = if (evenOdd) PathFillType.EvenOdd else PathFillType.NonZero,
        )
    }
    return b.build()
}

// lat,lon form detector (no ':').
val COORDS = Regex("^-?\\d+(\\.\\d+)?,\\s*-?\\d+(\\.\\d+)?$")

/** Best-effort place name for a coordinate via the geocoder. Null when none. */
suspend fun placeName(ctx: Context, lat: Double, lon: Double): String? =
    withContext(Dispatchers.IO) {
        try {
            if (!Geocoder.isPresent()) return@withContext null
            val r = Geocoder(ctx, Locale.getDefault())
                .getFromLocation(lat, lon, 1)?.firstOrNull()
            // The city falls back to the sub-admin area and the region to the country, null parts
            // are dropped and duplicates merged, and an empty result becomes null.
            listOfNotNull(r?.locality ?: r?.subAdminArea, r?.adminArea ?: r?.countryName)
                .distinct().joinToString(", ").ifBlank { null }
        } catch (_: Exception) { null }
    }
