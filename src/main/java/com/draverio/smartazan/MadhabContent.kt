/*
 * Renders one madhab of the guide as expandable rows, one per prayer, each summarising its rak'ahs
 * and, when opened, listing unit chips grouped by when they are prayed. Required keys are read
 * with getString and getJSONArray, so a missing one throws during composition.
 */
package com.draverio.smartazan

import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// ---- Prayer guide: one expandable row per prayer of a madhab ----

@Composable
private fun MadhabContent(m: JSONObject, terms: JSONArray) {
    val prayers = m.getJSONArray("prayers")
    for (pi in 0 until prayers.length()) {
        val p = prayers.getJSONObject(pi)
        if (pi > 0) HorizontalDivider(color = line)
        val pname = p.getString("prayer")
        val units = p.getJSONArray("units")
        val all = (0 until units.length()).map { units.getJSONObject(it) }
        // Null counts add 0, so units of 2 fard, 2 sunnah and one with a null count give fard 2,
        // total 4 and voluntary true, shown as "2 fard · 4 rak'ahs in all + voluntary".
        val fard = all.filter { it.getString("type") in listOf("fard") }.sumOf { if (it.isNull("count")) 0 else it.getInt("count") }
        val total = all.sumOf { if (it.isNull("count")) 0 else it.getInt("count") }
        val voluntary = all.any { it.isNull("count") }
        val summary = buildString {
            if (fard > 0) append("$fard fard · ")
            append("$total rak'ahs in all")
            if (voluntary) append(" + voluntary")
        }
        ExpandRow(title = pname, arabic = ARABIC[pname], summary = summary) {
            // This list fixes the display order. The empty phase matches units without "when",
            // because optString then returns the default. Units with any other "when" value are
            // never shown.
            listOf("before", "", "after").forEach { phase ->
                val chips = all.filter { it.optString("when", "") == phase }
                // A phase with no units gets no row at all.
                if (chips.isEmpty()) return@forEach
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        when (phase) { "before" -> "Before"; "after" -> "After"; else -> "Prayer" },
                        color = muted, fontSize = 12.5.sp,
                        modifier = Modifier.width(52.dp).padding(top = 4.dp),
                    )
                    FlowRow(Modifier.weight(1f)) {
                        chips.forEach { u ->
                            val type = u.getString("type")
                            // A null count shows a bullet instead of a number.
                            val count = if (u.isNull("count")) "•" else u.getInt("count").toString()
                            // Label: the unit's own text wins (e.g. "Sunnah Mu'akkadah"); otherwise the live term.
                            val label = u.optString("label").ifBlank { termLabel(terms, type) }
                            UnitChip(count, label, type)
                        }
                    }
                }
            }
            // optString yields an empty string when "note" is absent, so the note appears only
            // when it has text.
            p.optString("note").takeIf { it.isNotBlank() }?.let {
                Text(it, color = muted, fontSize = 13.sp)
            }
        }
    }
}

// The label of the first term whose key is type, or type itself when no term has it.
private fun termLabel(terms: JSONArray, type: String): String =
    (0 until terms.length()).map { terms.getJSONObject(it) }.firstOrNull { it.optString("key") == type }?.optString("label") ?: type
