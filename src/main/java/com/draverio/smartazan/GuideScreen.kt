/*
 * Renders a scrollable prayer guide from a JSON guide object: a bundled copy is shown at once and
 * is then replaced by whatever GuideData.load returns. A madhab key, taken from the last choice
 * saved in shared preferences or else from the app setting, picks the madhab entry that drives the
 * summary, the per-prayer rak'ah cards and the differences text. The "terms" array is used in two
 * places: it names the unit chips, and it lists the glossary. chipColors gives both the same
 * colours for a type, so a chip in a prayer card matches its glossary entry.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Maps a unit or term type to a (background, foreground) pair for UnitChip. Two type names can
 * share one colour pair, for example "witr" and "wajib". Any type not listed here, such as "nafl",
 * falls to the neutral pair, so new term keys in the guide data still render.
 */
private fun chipColors(type: String): Pair<Color, Color> = when (type) {
    "sunnah" -> Color(0xFFFFFBEB) to Color(0xFF92400E)
    "fard" -> navy to Color.White
    "witr", "wajib" -> orange to Color.White
    "raghiba", "sunnah_muakkadah" -> Color(0xFFFFEDD5) to Color(0xFF9A3412)
    else -> Color(0xFFF1F5F9) to Color(0xFF334155)
}

/**
 * Draws one rounded chip. The bold count is followed by the label, and both use the foreground
 * colour chipColors picks for the type.
 */
@Composable
internal fun UnitChip(count: String, label: String, type: String) {
    val (bg, fg) = chipColors(type)
    Row(
        modifier = Modifier.padding(end = 5.dp, bottom = 5.dp)
            .background(bg, RoundedCornerShape(7.dp)).padding(horizontal = 7.dp, vertical = 3.dp)
    ) {
        Text(count, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = fg)
        // The leading space keeps the label apart from the count in the same Row.
        Text(" $label", fontSize = 11.sp, color = fg, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun GuideScreen(settings: AppSettings) {
    val ctx = LocalContext.current
    // Starting from the bundled copy means the first frame already has a full guide, so the
    // getJSONArray calls below have data. Those calls throw if a required array is absent.
    var guide by remember { mutableStateOf(GuideData.bundled(ctx)) }
    // Keyed on Unit, so this runs once each time the screen enters composition. Assigning guide
    // then recomposes everything below with the loaded data.
    LaunchedEffect(Unit) { guide = GuideData.load(ctx) }
    val madhabs = guide.getJSONArray("madhabs")
    // Only the four named schools map to themselves; any other setting value, including "shafii"
    // itself, becomes "shafii". For example, "maliki" gives "maliki" and an unrecognised value
    // gives "shafii".
    val defaultKey = when (settings.madhab) {
        "hanafi" -> "hanafi"; "jafari" -> "jafari"; "maliki" -> "maliki"; "hanbali" -> "hanbali"; else -> "shafii"
    }
    // Guide-specific selection: starts on the Settings madhab but remembers the last
    // one browsed here. Kept separate from the app-wide setting.
    val prefs = remember { ctx.getSharedPreferences("smart_azan", Context.MODE_PRIVATE) }
    // A saved "guideMadhab" wins over defaultKey, so once the user has picked here, later changes
    // to the Settings madhab don't move this screen.
    var key by remember { mutableStateOf(prefs.getString("guideMadhab", null) ?: defaultKey) }
    val terms = guide.getJSONArray("terms")

    /** Resolve a term key to its label, or the key itself when unknown. */
    fun termLabel(t: String): String {
        // Linear scan over the terms array. The first entry whose "key" equals t supplies the
        // label.
        for (i in 0 until terms.length()) {
            val o = terms.getJSONObject(i)
            if (o.getString("key") == t) return o.getString("label")
        }
        // An unknown type such as "nafl_extra" is shown as its raw key, so an entry never goes
        // blank.
        return t
    }

    // Falls back to the first madhab when the key has no entry, for example a saved key that the
    // loaded guide no longer contains. This needs the madhabs array to have at least one element.
    val m = (0 until madhabs.length()).map { madhabs.getJSONObject(it) }
        .firstOrNull { it.getString("key") == key } ?: madhabs.getJSONObject(0)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)
    ) {
        PageHeader("Prayer Guide", "دليل الصلاة", "Rak'ahs for each prayer – your madhab is remembered", AppIcons.book)

        // Madhab selector — the pick is persisted between visits.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (i in 0 until madhabs.length()) {
                val o = madhabs.getJSONObject(i)
                // A chip is highlighted by comparing with the current key, so it follows both taps
                // and the initial value from preferences.
                val active = o.getString("key") == key
                // Tapping sets key, which drives the AnimatedContent below and the differences
                // section. It also stores the choice with apply(), which writes asynchronously.
                Text(o.getString("name"),
                    color = if (active) gold else navy, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(if (active) navyDeep else Color.White, RoundedCornerShape(50))
                        .border(1.dp, if (active) navyDeep else line, RoundedCornerShape(50))
                        .clickable { key = o.getString("key"); prefs.edit().putString("guideMadhab", key).apply() }
                        .padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }

        // Summary + rak'ahs — animate on madhab change.
        AnimatedContent(
            targetState = key,
            transitionSpec = { (fadeIn(tween(300)) + scaleIn(tween(300), 0.97f)) togetherWith fadeOut(tween(150)) },
            label = "madhab",
        ) { k ->
            val mm = (0 until madhabs.length()).map { madhabs.getJSONObject(it) }
                .firstOrNull { it.getString("key") == k } ?: madhabs.getJSONObject(0)
            // mm is resolved from the animated state k rather than from key. While the old content
            // fades out it keeps showing the previous school's data, and the incoming content
            // shows the new one.
            Column {
                // Summary box with a gold left bar
                Row(Modifier.padding(horizontal = 18.dp, vertical = 2.dp)) {
                    Box(Modifier.width(3.dp).height(48.dp).background(gold))
                    Text(mm.optString("summary"), color = navy, fontSize = 13.sp, modifier = Modifier.padding(start = 10.dp))
                }
                Section("Rak'ahs", 1, AppIcons.mosque, "Tap a prayer to see its rak'ahs") {
                    // Each prayer card is collapsed by default; tapping it reveals its unit chips.
                    for (pid in listOf("fajr", "dhuhr", "asr", "maghrib", "isha")) {
                        // Prayers missing from this madhab's "prayers" object are skipped, so a
                        // partial entry shows only the prayers it defines, in the fixed fajr to
                        // isha order.
                        val p = mm.optJSONObject("prayers")?.optJSONObject(pid) ?: continue
                        // Open state is remembered by position inside this content block. Each
                        // prayer card keeps its own flag, and a madhab switch builds a new block
                        // whose cards start collapsed.
                        var open by remember { mutableStateOf(false) }
                        // The chevron rotates between 0 and 180 degrees as open toggles, so it
                        // points up while the card is expanded.
                        val chev by animateFloatAsState(if (open) 180f else 0f, label = "")
                        Column(Modifier.padding(vertical = 9.dp)) {
                            Row(Modifier.fillMaxWidth().clickable { open = !open }, verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Row {
                                        Text(p.getString("name"), color = navy, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                                        Text("  " + p.getString("arabic"), color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
                                    }
                                    // The total is read from the data's "total" field rather than
                                    // summed from the units, so the two are kept consistent only
                                    // by the guide data.
                                    Text("${p.getInt("total")} rak'ahs", color = orange, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                }
                                Text("⌄", color = navy, fontSize = 18.sp, modifier = Modifier.rotate(chev))
                            }
                            if (open) {
                                // A blank or missing prayer summary adds no Text, so no empty
                                // padded line appears.
                                p.optString("summary").takeIf { it.isNotBlank() }?.let {
                                    Text(it, color = Color(0xFF334155), fontSize = 12.5.sp, modifier = Modifier.padding(top = 7.dp))
                                }
                                val units = p.optJSONArray("units")
                                if (units != null) {
                                    Row(Modifier.fillMaxWidth().padding(top = 5.dp), horizontalArrangement = Arrangement.Center) {
                                        for (j in 0 until units.length()) {
                                            val u = units.getJSONObject(j)
                                            // The type is used twice: it is resolved to a display
                                            // label through termLabel, and it is passed raw to
                                            // pick the chip colours. A unit without "count" falls
                                            // back to the given default.
                                            UnitChip(u.optString("count", ""), termLabel(u.getString("type")), u.getString("type"))
                                        }
                                    }
                                }
                            }
                            HorizontalDivider(color = line, modifier = Modifier.padding(top = 9.dp))
                        }
                    }
                }
            }
        }

        Section("How to pray", 2, AppIcons.steps, "8 steps from wudu' to taslim") {
            val steps = guide.getJSONArray("steps")
            for (i in 0 until steps.length()) {
                val st = steps.getJSONObject(i)
                Row(Modifier.padding(vertical = 5.dp)) {
                    // The step number is the position in the array plus one, so it always counts
                    // 1, 2, 3 and so on whatever the data holds.
                    Text("${i + 1}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.background(orange, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 2.dp))
                    Column(Modifier.padding(start = 10.dp)) {
                        Text(st.getString("title"), color = navy, fontWeight = FontWeight.Bold)
                        Text(st.getString("text"), color = Color(0xFF334155), fontSize = 13.sp)
                    }
                }
            }
        }
        // This section sits outside the AnimatedContent, so its text changes at once when the key
        // changes.
        Section("Differences between the schools", 3, AppIcons.scale, "Hands, raising hands, Qunut, Witr") {
            val diffs = guide.getJSONArray("differences")
            for (i in 0 until diffs.length()) {
                val d = diffs.getJSONObject(i)
                Text(d.getString("topic"), color = navy, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                // Each difference object holds one field per madhab key, and only the shown
                // school's field is read (the first madhab when the key has no entry). A school
                // with no field for a topic shows the topic alone.
                Text(d.optString(m.getString("key")), color = Color(0xFF334155), fontSize = 13.sp)
            }
        }
        Section("Terms explained", 4, AppIcons.info, "Fard, wajib, sunnah, nafl, witr…") {
            for (i in 0 until terms.length()) {
                val t = terms.getJSONObject(i)
                Row(Modifier.padding(vertical = 3.dp)) {
                    // The term's key is passed as the type, so the glossary chip has the same
                    // colours as matching chips in the prayer cards. No count is given, so only
                    // the label shows.
                    UnitChip("", t.getString("label"), t.getString("key"))
                    Text(t.getString("meaning"), color = Color(0xFF334155), fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp))
                }
            }
        }

        // optString keeps the screen rendering when the guide has no disclaimer.
        Text(guide.optString("disclaimer"), color = muted, fontSize = 12.5.sp, modifier = Modifier.padding(16.dp))
        // The whole row is clickable and starts an ACTION_VIEW intent for the link shown in the
        // text, which the system hands to an app that can open it.
        Text("Sources & full guide: vendor.example/products/deen360/prayer-guide",
            color = orange, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().clickable {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/products/deen360/prayer-guide")))
            }.padding(horizontal = 16.dp))
    }
}
