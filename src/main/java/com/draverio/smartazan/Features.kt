/*
 * Holds the zakat category table, a helper that turns a JSONArray into a list of objects, a URL
 * opener and a Compose card for one dua entry. The card reads its JSON keys directly: "arabic" and
 * "translation" are required because getString throws when a key is absent, while "translit" and
 * "count" are optional.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/*
 * File-private immutable record whose equality and copy come from its fields.
 */
private data class ZakatCat(
    val key: String,
    val label: String,
    val hint: String,
    val grams: String? = null,
    val deduct: Boolean = false,
)

/*
 * Gets a metal's price per troy ounce for a symbol from gold-api.com on the IO dispatcher and
 * converts it to grams; any thrown error, including bad JSON, gives null.
 */
/** Live price in USD per gram, or null if it can't be fetched. */
private object Metals {
    suspend fun usdPerGram(symbol: String): Double? = withContext(Dispatchers.IO) {
        try {
            val o = JSONObject(PrayerTimes.httpGet("https://api.gold-api.com/price/$symbol", 8_000))
            // For example, 3110.34768 per ounce becomes 100.0 per gram.
            o.getDouble("price") / 31.1034768   // USD per troy oz → USD per gram
        } catch (_: Throwable) { null }
    }
}

/**
 * The fourth argument is "gold" or "silver" only for the two weight rows and null elsewhere; the
 * fifth is true only for "debts".
 */
private val ZAKAT_CATS = listOf(
    ZakatCat("cash", "Cash & bank", "Cash at home and in your accounts", null, false),
    ZakatCat("gold", "Gold", "Weight in grams", "gold", false),
    ZakatCat("silver", "Silver", "Weight in grams", "silver", false),
    ZakatCat("invest", "Investments", "Shares, funds, crypto – today's value", null, false),
    ZakatCat("business", "Business stock", "Sale value of goods for trade", null, false),
    ZakatCat("owed", "Owed to you", "Loans you expect to be repaid", null, false),
    ZakatCat("debts", "Debts due", "Bills and debts due now", null, true),
)

/**
 * Walks indices 0 until length(), so an empty array gives an empty list, and any element that is
 * not an object makes getJSONObject throw.
 */
internal fun JSONArray.objs(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun openUrl(ctx: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start the activity; any exception, such
    // as no app handling the URL, is swallowed and nothing happens.
    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
}

@Composable
fun DuaItemCard(item: JSONObject, chapterTitle: String? = null) {
    Surface(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp),
        RoundedCornerShape(18.dp), Color.White, border = BorderStroke(1.dp, line)) {
        Column(Modifier.padding(14.dp)) {
            // The chapter label is drawn only when a title is passed.
            if (chapterTitle != null) Text(chapterTitle, color = gold, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
            Row {
                RecitationButton(item)
                Text(item.getString("arabic"), color = navyDeep, fontSize = 21.sp,
                    lineHeight = 38.sp, textAlign = TextAlign.Right,
                    modifier = Modifier.weight(1f).padding(start = 8.dp))
            }
            if (item.has("translit"))
                Text(item.getString("translit"), color = emerald, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
            Text(item.getString("translation"), color = navy, fontSize = 14.sp,
                modifier = Modifier.padding(top = 8.dp))
            ItemReference(item)
            // optInt falls back to 1, so the badge shows only for counts of 2 or more; count 3
            // shows "Repeat 3×".
            val count = item.optInt("count", 1)
            if (count > 1) Text("Repeat $count×", color = navyDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp).background(goldSoft, RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 3.dp))
        }
    }
}

/** The item's source line (its reference and Hisn al-Muslim number); nothing when it has neither. */
@Composable
private fun ItemReference(item: JSONObject) {
    val ref = listOfNotNull(item.optString("reference").ifBlank { null },
        item.optInt("hisn", 0).takeIf { it > 0 }?.let { "Hisn al-Muslim #$it" }).joinToString(" · ")
    if (ref.isNotEmpty()) Text(ref, color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
}

/*
 * Shows a searchable list of supplication chapters read from a JSON document and, once a chapter
 * is picked, that chapter's items. DuaScreen keeps three pieces of remembered state: the loaded
 * JSON, the search text and the id of the open chapter. Tapping a row sets the id, and the back
 * chevron or system back clears it, which switches between the two branches of one scrolling
 * column. Chapters are parsed again from the JSON on every recomposition, so the list, the filter
 * and the detail view always follow the latest data.
 */
@Composable
fun DuaScreen() {
    val ctx = LocalContext.current
    // Bundled copy first, then replaced by whatever DuaData.load returns.
    var data by remember { mutableStateOf(DuaData.bundled(ctx)) }
    // Keyed on Unit, the load runs once while the screen stays composed rather than on each
    // recomposition, and the assignment to data triggers a redraw with the new chapters.
    LaunchedEffect(Unit) { data = DuaData.load(ctx) }

    // The query lives outside the if/else, so text typed before opening a chapter is still there
    // when the list comes back.
    var query by remember { mutableStateOf("") }
    // Null means the list is shown; any other value is the id of the chapter being read.
    var openId by remember { mutableStateOf<Int?>(null) }

    val chapters = data.getJSONArray("chapters").objs()
    // If no chapter has openId, for example after the reload drops that id, open is null and the
    // list shows again; with duplicate ids the first match wins.
    val open = chapters.firstOrNull { it.getInt("id") == openId }

    DisposableEffect(Unit) {
        DuaScreenDisposable()
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)
    ) {
        if (open == null) {
            PageHeader(
                "Dua", "حِصْنُ الْمُسْلِم",
                "Hisn al-Muslim – supplications for every occasion", AppIcons.hands
            )
            // The dua of the day, above the chapters while nothing is searched.
            if (query.isBlank()) DuaData.daily(data).let { (chapter, dua) -> DuaCard(dua, chapter)() }

            // Search
            OutlinedTextField(
                value = query, onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
                placeholder = { Text("Search") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                singleLine = true,
                shape = RoundedCornerShape(50),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedBorderColor = gold,
                    unfocusedBorderColor = line
                )
            )

            // A query like "  Morning " becomes "morning", and a blank query skips filtering and
            // shows every chapter.
            val q = query.trim().lowercase()
            // A chapter matches when its title or any item's translation contains the query, so
            // every item read here needs a "translation" string, since getString throws if the key
            // is absent.
            val list = if (q.isEmpty()) chapters else chapters.filter { ch ->
                ch.getString("title").lowercase().contains(q) ||
                    ch.getJSONArray("items").objs().any { d ->
                        d.getString("translation").lowercase().contains(q)
                    }
            }
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
                border = BorderStroke(1.dp, line)
            ) {
                Column {
                    list.forEachIndexed { idx, ch ->
                        if (idx > 0) {
                            // The one-pixel divider goes before every row except the first, giving
                            // separators only between rows.
                            Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp).height(1.dp).background(line))
                        }
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { openId = ch.getInt("id") }
                                .padding(horizontal = 14.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                Modifier.size(30.dp).background(goldSoft, CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                // The badge is the row's position in the filtered list, not the
                                // chapter id, so numbers shift as the search narrows the list.
                                Text("${idx + 1}", color = navyDeep, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                                Text(
                                    ch.getString("title"), color = navy, fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold, maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Text(ch.getString("arabic"), color = gold, fontSize = 12.sp, maxLines = 1)
                            }
                            // The trailing number is how many items the chapter holds.
                            Text("${ch.getJSONArray("items").length()}", color = muted, fontSize = 13.sp)
                        }
                    }
                }
            }
            // Credits are read with optString, so unlike title, arabic and items, this key may be
            // absent without throwing.
            Text(
                data.optString("credits"),
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
                color = muted, fontSize = 12.5.sp
            )
        } else {
            // Chapter view (system back returns to the list)
            BackHandler { openId = null }
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The chevron icon is rotated 90 degrees to serve as a back arrow, and tapping it
                // clears openId just as the BackHandler does.
                Box(
                    Modifier.size(40.dp).clip(CircleShape).clickable { openId = null },
                    contentAlignment = Alignment.Center
                ) { Icon(AppIcons.chevron, "Back", Modifier.size(22.dp).rotate(90f), tint = navy) }
                Column(Modifier.weight(1f)) {
                    Text(open.getString("title"), color = navy, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                    Text(open.getString("arabic"), color = gold, fontSize = 14.sp)
                }
            }
            // Items are drawn by DuaItemCard in the order they appear in the chapter's JSON array.
            open.getJSONArray("items").objs().forEach { DuaItemCard(it) }
            Text(
                "Translation: Hisn al-Muslim (Fortress of the Muslim), hisnmuslim.com",
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
                color = muted, fontSize = 12.5.sp
            )
        }
    }
}

// Decimal input that keeps only digits and dots, shown with a "0" hint and a suffix label.
@Composable
private fun CompactField(value: String, onChange: (String) -> Unit, suffix: String, modifier: Modifier) {
    // Typing "1a2.5" sends "12.5" to onChange. The field shows only what the caller passes back as
    // value.
    BasicTextField(
        value,
        { v -> onChange(v.filter { it.isDigit() || it == '.' }) },
        modifier,
        singleLine = true,
        textStyle = TextStyle(navyDeep, 16.sp, FontWeight.Bold, textAlign = TextAlign.End),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        decorationBox = { inner ->
            Row(Modifier.background(cream, RoundedCornerShape(10.dp)).border(1.dp, line, RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                    // The "0" hint is drawn under the input only while value is empty.
                    if (value.isEmpty()) Text("0", color = muted, fontSize = 16.sp)
                    inner()
                }
                // The suffix sits outside the weighted box, so it stays pinned at the right edge
                // however long the number grows.
                Text(" $suffix", color = muted, fontSize = 13.sp)
            }
        })
}

/*
 * Builds a zakat calculator screen that keeps the user's asset amounts, metal prices and nisab
 * basis in a private preferences file and restores them when the screen is first composed. Each
 * amount is held in Compose state, and every edit is written straight back to preferences by a
 * keyed effect. When the currency is USD, one startup effect fetches gold and silver prices;
 * otherwise the user types them in. Each recomposition recomputes net wealth, the nisab and the
 * amount due from that state. The result is shown in a summary card, a list of asset rows, add
 * pills for hidden categories and a rate editor that can be collapsed.
 */
// ----- ZAKAT -----

@Composable
fun ZakatScreen() {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("zakat", 0) }
    // Currency.getInstance(Locale) throws when the default locale has no country or the country
    // has no currency, so the screen falls back to USD.
    val currency = remember { try { java.util.Currency.getInstance(java.util.Locale.getDefault()) } catch (e: Throwable) { java.util.Currency.getInstance("USD") } }
    val fmt = remember {
        // Formatting follows the default locale, but the symbol comes from the resolved currency,
        // and amounts are rounded to at most two decimals.
        java.text.NumberFormat.getCurrencyInstance().apply {
            setCurrency(currency); maximumFractionDigits = 2
        }
    }
    val sym = currency.getSymbol(java.util.Locale.getDefault())
    // A comma is read as the decimal separator, so "12,5" becomes 12.5. Null, blank or unparseable
    // input counts as 0.0, so an empty field adds nothing to any total.
    fun n(s: String?) = s?.replace(",", ".")?.toDoubleOrNull() ?: 0.0

    // Values load per category from the saved prefs.
    val values = remember { mutableStateOf(ZAKAT_CATS.associate { it.key to (prefs.getString(it.key, "") ?: "") }) }
    // Shown by default: entered ones, or Cash if none.
    val shown = remember {
        // Categories with a saved non-blank value appear on reopen. If none has one, only "cash"
        // is listed, so the screen never opens with no rows.
        mutableStateOf(ZAKAT_CATS.filter { !values.value[it.key].isNullOrBlank() }.map { it.key }.ifEmpty { listOf("cash") })
    }
    val goldPrice = remember { mutableStateOf(prefs.getString("goldPrice", "") ?: "") }
    val silverPrice = remember { mutableStateOf(prefs.getString("silverPrice", "") ?: "") }
    // Only the strings "gold" and "silver" are written here. Any value other than "gold" is
    // treated as the silver nisab below.
    val basis = remember { mutableStateOf(prefs.getString("basis", "silver") ?: "silver") }  // silver nisab by default
    val priceNote = remember { mutableStateOf("") }
    val editRates = remember { mutableStateOf(false) }

    // Live metal prices (USD per gram) when the currency is USD; otherwise manual entry.
    LaunchedEffect(Unit) {
        // Live prices are fetched only for USD, because they come back in USD per gram and no
        // conversion is done.
        if (currency.currencyCode == "USD") {
            val g = Metals.usdPerGram("XAU"); val s = Metals.usdPerGram("XAG")
            if (g != null) goldPrice.value = String.format(java.util.Locale.US, "%.2f", g)
            if (s != null) silverPrice.value = String.format(java.util.Locale.US, "%.3f", s)
            // The "live" label depends only on the gold result. A missing silver price leaves the
            // saved or typed silver value in place.
            priceNote.value = if (g != null) "live" else "offline"
        } else {
            priceNote.value = "manual"
            // For other currencies the rate editor opens by itself when no gold price is known.
            // Without a price the nisab cannot be computed.
            if (goldPrice.value.isBlank()) editRates.value = true   // open the rate editor when no gold price is set
        }
    }

    // Persist
    LaunchedEffect(values.value, goldPrice.value, silverPrice.value, basis.value) {
        // This runs again whenever any of the four keys changes, including after the live fetch
        // writes new prices. It rewrites every category key, including blank ones, so a removed
        // row is saved as empty. The Kotlin apply block returns the editor, and the trailing
        // apply() commits the write asynchronously.
        prefs.edit().apply {
            values.value.forEach { (k, v) -> putString(k, v) }
            putString("goldPrice", goldPrice.value); putString("silverPrice", silverPrice.value)
            putString("basis", basis.value)
        }.apply()
    }

    val gp = n(goldPrice.value); val sp = n(silverPrice.value)
    fun valueOf(cat: ZakatCat): Double {
        val v = n(values.value[cat.key])
        // Gram-based categories multiply the entered grams by the per-gram price. Keys that
        // contain "gold" use the gold price, and all others use silver. For instance, 10 entered
        // at 60 per gram gives 600. Other categories are taken as money amounts as typed.
        return if (cat.grams != null) v * (if (cat.key.contains("gold")) gp else sp) else v
    }
    // Assets are summed apart from the categories marked as deductions.
    val assets = ZAKAT_CATS.filter { !it.deduct }.sumOf { valueOf(it) }
    val dbt = ZAKAT_CATS.filter { it.deduct }.sumOf { valueOf(it) }
    // Net wealth can be negative when deductions exceed assets. The card then shows the "Add what
    // you own" message.
    val net = assets - dbt
    // The nisab is 85 grams of gold or 595 grams of silver at the current price. For example,
    // silver at 0.90 per gram gives 535.50. With no price entered it is 0, which the checks below
    // treat as "unknown".
    val nisab = if (basis.value == "gold") 85 * gp else 595 * sp
    // Zakat is charged only when the nisab is known and net wealth reaches it. For example, a net
    // of 10,000 against a nisab of 535.50 gives 250.
    val zakat = if (nisab > 0 && net >= nisab) net * 0.025 else 0.0

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Result card
        Box(
            Modifier.fillMaxWidth().padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 6.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFF15254A), navyDeep)))
        ) {
            StarPattern(Modifier.matchParentSize(), alpha = 0.08f)
            Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("ZAKAT DUE · 2.5%", color = Color(0xFF94A3B8), fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
                    Text(fmt.format(zakat), color = gold, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                    // The checks run in order: a missing price comes first, then above the nisab,
                    // then positive but below it. A zero or negative net falls through to the
                    // final prompt.
                    Text(
                        if (nisab <= 0) "Add the metal price to check the nisab"
                        else if (net >= nisab) "Above the nisab"
                        else if (net > 0) "Below the nisab – none due" else "Add what you own below",
                        color = Color(0xFFCBD5E1), fontSize = 12.sp
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("Net wealth", color = Color(0xFF94A3B8), fontSize = 10.sp)
                    Text(fmt.format(net), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("Nisab", color = Color(0xFF94A3B8), fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp))
                    Text(fmt.format(nisab), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Asset rows; gram fields show their computed value once entered
        Surface(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp), RoundedCornerShape(18.dp), color = Color.White, border = BorderStroke(1.dp, line)) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                // Rows follow the ZAKAT_CATS order, not the order in which categories were added.
                val shownCats = ZAKAT_CATS.filter { it.key in shown.value }
                shownCats.forEachIndexed { i, cat ->
                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(line))
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text((if (cat.deduct) "− " else "") + cat.label, color = if (cat.deduct) orange else navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // Gram rows show their converted money value once a positive weight is
                            // entered. Until then they show the category hint.
                            val valueLine = if (cat.grams != null && n(values.value[cat.key]) > 0.0) "= ${fmt.format(valueOf(cat))}" else cat.hint
                            Text(valueLine, color = muted, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Each edit swaps in a new map rather than changing the old one. The state
                        // then changes, the screen recomposes, and the persist effect keyed on
                        // values.value runs.
                        CompactField(values.value[cat.key] ?: "", { v -> values.value = values.value + (cat.key to v) },
                            if (cat.grams != null) "g" else sym, Modifier.width(132.dp))
                        // remove
                        Box(Modifier.size(32.dp).clip(CircleShape).clickable {
                            // Removing a row both hides it and blanks its value. It then drops out
                            // of the totals and, being saved blank, stays hidden next time.
                            shown.value = shown.value - cat.key; values.value = values.value + (cat.key to "")
                        }, contentAlignment = Alignment.Center) {
                            Text("×", color = muted, fontSize = 18.sp)
                        }
                    }
                }
            }
        }

        // Add pills for hidden categories
        val hidden = ZAKAT_CATS.filter { it.key !in shown.value }
        // The "ADD" section disappears once every category is shown.
        if (hidden.isNotEmpty()) {
            Text("ADD", color = muted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp, modifier = Modifier.padding(start = 18.dp, top = 6.dp))
            FlowRow(Modifier.padding(horizontal = 14.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Deduction pills are styled in orange to set them apart from asset pills. Tapping
                // either kind adds the key to the shown set.
                hidden.forEach { cat ->
                    Text(
                        "+ " + cat.label,
                        modifier = Modifier.clip(RoundedCornerShape(50))
                            .background(if (cat.deduct) Color(0xFFFFF7ED) else goldSoft)
                            .border(1.dp, if (cat.deduct) orange.copy(0.3f) else gold.copy(0.4f), RoundedCornerShape(50))
                            .clickable { shown.value = shown.value + cat.key }
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        color = if (cat.deduct) orange else navyDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Rates — one muted line, expand to change
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp).clickable { editRates.value = !editRates.value }, verticalAlignment = Alignment.CenterVertically) {
            // The summary line shows a dash for any price that is not positive. The "live" tag
            // appears only after a successful gold fetch.
            Text(
                "Nisab: ${if (basis.value == "gold") "85 g gold" else "595 g silver"} · " +
                    "Gold ${if (gp > 0) fmt.format(gp) else "–"}/g · Silver ${if (sp > 0) fmt.format(sp) else "–"}/g" +
                    (if (priceNote.value == "live") " · live" else ""),
                color = muted, fontSize = 12.5.sp, modifier = Modifier.weight(1f)
            )
            Text(if (editRates.value) "Done" else "Change", color = orange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        // The editor opens or closes on a tap of the summary row. It also starts open when the
        // startup effect finds no gold price for a manual currency.
        androidx.compose.animation.AnimatedVisibility(editRates.value) {
            Column(Modifier.padding(horizontal = 14.dp).fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).border(1.dp, line, RoundedCornerShape(14.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Picking a basis changes the state that the nisab formula and the persist
                    // effect both read, so the totals and saved setting update together.
                    listOf("silver" to "Silver nisab", "gold" to "Gold nisab").forEach { (m, l) ->
                        val sel = basis.value == m
                        Text(l, modifier = Modifier.clip(RoundedCornerShape(50))
                            .background(if (sel) navyDeep else Color.White).border(1.dp, if (sel) navyDeep else line, RoundedCornerShape(50))
                            .clickable { basis.value = m }.padding(horizontal = 10.dp, vertical = 5.dp),
                            color = if (sel) gold else navy, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Gold per gram", color = navy, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // A typed price is kept as text and parsed by n() each time, so partial input
                    // such as "1," counts as a price of 1.
                    CompactField(goldPrice.value, { goldPrice.value = it }, sym, Modifier.width(132.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Silver per gram", color = navy, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    CompactField(silverPrice.value, { silverPrice.value = it }, sym, Modifier.width(132.dp))
                }
                // The closing sentence credits the price source when prices are live. Otherwise it
                // asks for prices in the resolved currency code.
                Text("Many scholars recommend the silver nisab (it helps more people in need); others use gold. " +
                    (if (priceNote.value == "live") "Prices: gold-api.com." else "Enter today's prices in ${currency.currencyCode}."),
                    color = muted, fontSize = 12.5.sp)
            }
        }
        // Every figure is kept only in the local preferences file read and written above.
        Text("A guide only: zakat is due on wealth held above the nisab for a lunar year. Figures stay on this phone.", color = muted, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp))
    }
}

/*
 * Computes zakat entry values and builds a month of Hijri calendar days. The zakat helpers turn
 * entered strings into numbers, count missing or non-numeric text as 0, and multiply gold and
 * silver weights by the given prices. hijriMonth runs on the IO dispatcher and reads a cached
 * response for the month or fetches one. It then maps each day to an HDay, with its observances
 * looked up in majorOccasions.
 */
// ============================== ZAKAT ======================================
private fun zakatNumber(value: String?): Double = value?.toDoubleOrNull() ?: 0.0

// Values gold and silver entries by weight times the current price; other entries are taken as amounts.
private fun zakatValue(gp: Double, sp: Double, zakatValues: Map<String, String>, c: ZakatCat): Double = when (c.grams) {
    "gold" -> zakatNumber(zakatValues[c.key]) * gp
    "silver" -> zakatNumber(zakatValues[c.key]) * sp
    else -> zakatNumber(zakatValues[c.key])
}

// ======================== HIJRI CALENDAR ===================================
private suspend fun hijriMonth(ctx: Context, ym: YearMonth): List<HDay> = withContext(Dispatchers.IO) {
    val p = ctx.getSharedPreferences("hijri_cal", Context.MODE_PRIVATE)
    // The key is the YearMonth text, such as "2024-03", so each month is cached once and served
    // from preferences afterwards.
    val key = ym.toString()
    // On a cache miss, the response body is stored as-is before it is parsed.
    val body = p.getString(key, null) ?: PrayerTimes.httpGet(
        "https://api.aladhan.com/v1/gToHCalendar/${ym.monthValue}/${ym.year}", 10000
    ).also { p.edit().putString(key, it).apply() }
    JSONObject(body).getJSONArray("data").objs().map { d ->
        val g = d.getJSONObject("gregorian")
        val hdr = d.getJSONObject("hijri")
        // The date arrives day-first, so the parts are reversed: "05-03-2024" becomes
        // LocalDate.of(2024, 3, 5).
        val parts = g.getString("date").split("-") // dd-MM-yyyy
        val date = LocalDate.of(parts[2].toInt(), parts[1].toInt(), parts[0].toInt())
        val mNum = hdr.getJSONObject("month").getInt("number")
        // The Hijri day and year arrive as strings and go through toInt, which throws on
        // non-numeric text.
        HDay(date, hdr.getString("day").toInt(),
            hdr.getJSONObject("month").getString("en"),
            hdr.getJSONObject("month").getString("ar"),
            hdr.getString("year").toInt(), majorOccasions(mNum, hdr.getString("day").toInt()))
    }
}

/**
 * Matches on the Hijri (month, day) pair, so (12, 10) gives Eid al-Adha and any unlisted pair
 * gives an empty list.
 */
private fun majorOccasions(month: Int, day: Int): List<String> = when (month to day) {
    1 to 1 -> listOf("Islamic New Year")
    1 to 9 -> listOf("Tasu'a – fasting recommended")
    1 to 10 -> listOf("Ashura – fasting recommended")
    9 to 1 -> listOf("Ramadan begins")
    9 to 20 -> listOf("Last ten nights begin tonight – seek Laylat al-Qadr")
    10 to 1 -> listOf("Eid al-Fitr")
    12 to 1 -> listOf("First ten days of Dhu al-Hijjah")
    12 to 8 -> listOf("Hajj begins (Day of Tarwiyah)")
    12 to 9 -> listOf("Day of Arafah – fasting recommended")
    12 to 10 -> listOf("Eid al-Adha")
    12 to 11, 12 to 12, 12 to 13 -> listOf("Days of Tashreeq")
    else -> emptyList()
}

/*
 * Shows a Hijri calendar screen for one Gregorian month at a time, with Compose state holding the
 * month, the loaded days and an error message. Changing the month restarts a keyed effect that
 * clears both results and calls hijriMonth, so the spinner, error text or grid shows depending on
 * which state is set. A highlight card appears only when the loaded days include today's date. The
 * grid, the header's Hijri month range and the list of major days are all built from the same
 * loaded list.
 */
@Composable
fun HijriScreen() {
    val ctx = LocalContext.current
    // Holds the Gregorian month on screen; the chevrons move it one month at a time, and every
    // change rekeys the effect below.
    var ym by remember { mutableStateOf(YearMonth.now()) }
    // A null value means nothing is loaded yet or the last load failed; err tells those two cases
    // apart.
    var days by remember { mutableStateOf<List<HDay>?>(null) }
    var err by remember { mutableStateOf("") }
    // Keyed on ym, so a month change cancels any load still running and starts a new one. Clearing
    // days and err first brings back the spinner. On any exception days stays null and only the
    // message is set.
    LaunchedEffect(ym) { days = null; err = ""; try { days = hijriMonth(ctx, ym) } catch (e: Exception) { err = "Couldn't load the calendar – check your connection." } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
        PageHeader("Hijri Calendar", "\u0627\u0644\u062a\u064e\u0651\u0642\u0652\u0648\u0650\u064a\u0645\u064f \u0627\u0644\u0647\u0650\u062c\u0652\u0631\u0650\u064a", "Islamic dates and major days", AppIcons.calendar)

        // TODAY HERO
        val today = days?.firstOrNull { it.date == LocalDate.now() }
        // Only appears when the shown month's list holds today's date, so browsing to another
        // month hides the card.
        if (today != null) {
            Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(20.dp)).background(Brush.verticalGradient(listOf(Color(0xFF15254A), navyDeep))), contentAlignment = Alignment.TopStart) {
                StarPattern(Modifier.matchParentSize(), alpha = 0.09f)
                Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(today.hDay.toString(), color = gold, fontSize = 44.sp, fontWeight = FontWeight.ExtraBold)
                    Column(Modifier.padding(start = 14.dp)) {
                        Text("${today.hMonth} ${today.hYear} AH", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(today.hMonthAr, color = gold, fontSize = 16.sp)
                        // Formats today's Gregorian date with the device's default locale, so day
                        // and month names follow the system language.
                        Text(LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy")), color = Color(0xFFCBD5E1), fontSize = 12.sp)
                    }
                }
            }
        }

        // MONTH GRID
        Surface(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), shape = RoundedCornerShape(18.dp), color = Color.White, border = BorderStroke(1.dp, line)) {
            Column(Modifier.padding(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The shared chevron icon is turned 90 degrees to point back, and -90 degrees
                    // below to point forward.
                    Box(Modifier.size(34.dp).clip(CircleShape).clickable { ym = ym.minusMonths(1) }, contentAlignment = Alignment.Center) { Icon(AppIcons.chevron, "Previous month", Modifier.size(20.dp).rotate(90f), tint = navy) }
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(ym.format(DateTimeFormatter.ofPattern("MMMM yyyy")), color = navy, fontWeight = FontWeight.Bold)
                        // A Gregorian month usually spans two Hijri months. Mapping every day to
                        // "month year" and taking the distinct values in list order gives, for
                        // example, two labels joined by a dash.
                        if (days != null && days!!.isNotEmpty()) Text(days!!.map { "${it.hMonth} ${it.hYear}" }.distinct().joinToString(" – "), color = gold, fontSize = 12.sp)
                    }
                    Box(Modifier.size(34.dp).clip(CircleShape).clickable { ym = ym.plusMonths(1) }, contentAlignment = Alignment.Center) { Icon(AppIcons.chevron, "Next month", Modifier.size(20.dp).rotate(-90f), tint = navy) }
                }
                Row(Modifier.padding(top = 6.dp)) {
                    // The columns start on Monday to match the offset worked out for the first
                    // week of the grid.
                    listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun").forEach {
                        Text(it, Modifier.weight(1f), color = muted, fontSize = 12.5.sp, textAlign = TextAlign.Center)
                    }
                }
                if (days != null) {
                    // DayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so a month starting on
                    // Wednesday (3) gets 2 blank leading cells.
                    val first = ym.atDay(1).dayOfWeek.value - 1 // Mon=0
                    // Days are placed in list order after the blanks, so the loaded list must
                    // start at day 1 and run in date order for dates to land under the right
                    // weekday.
                    val cells: List<HDay?> = List(first) { null } + days!!
                    // With 2 blanks and 31 days there are 33 cells: four full weeks and a last row
                    // of 5.
                    cells.chunked(7).forEach { week ->
                        Row {
                            week.forEach { d ->
                                val isToday = d?.date == LocalDate.now()
                                // The == true turns a null cell or null result into false.
                                val isHoliday = d?.holidays?.isNotEmpty() == true
                                // The background for today takes precedence over the background
                                // for a holiday.
                                Column(Modifier.weight(1f).aspectRatio(0.9f).padding(2.dp).clip(RoundedCornerShape(10.dp))
                                    .background(if (isToday) navyDeep else if (isHoliday) goldSoft else Color.Transparent),
                                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                    if (d != null) {
                                        Text(d.date.dayOfMonth.toString(), color = if (isToday) Color.White else navy, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                        Text(d.hDay.toString(), color = if (isToday) gold else emerald, fontSize = 11.sp)
                                    }
                                }
                            }
                            // Fills a short last row with empty weighted spacers so its cells keep
                            // the same width as full weeks; a 5-cell row gets 2.
                            repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                } else if (err.isNotBlank()) Text(err, color = orange, modifier = Modifier.padding(12.dp)) else Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = gold) }
            }
        }

        // MAJOR DAYS THIS MONTH
        val majors = (days ?: emptyList()).filter { it.holidays.isNotEmpty() }
        // The list is empty while loading or after an error, so this section only shows once days
        // have loaded and at least one has holidays.
        if (majors.isNotEmpty()) {
            Text("MAJOR DAYS THIS MONTH", color = muted, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp, modifier = Modifier.padding(start = 18.dp, top = 10.dp, bottom = 4.dp))
            majors.forEach { d ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 3.dp).background(Color.White, RoundedCornerShape(14.dp)).border(1.dp, line, RoundedCornerShape(14.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.width(64.dp)) {
                        Text(d.date.format(DateTimeFormatter.ofPattern("d MMM")), color = navyDeep, fontWeight = FontWeight.Bold)
                        // The Hijri month name is cut to 8 characters on a single line so it fits
                        // the fixed 64 dp date column.
                        Text("${d.hDay} ${d.hMonth.take(8)}", color = gold, fontSize = 11.sp, maxLines = 1)
                    }
                    // A day with several holidays shows them all on one line, separated by middle
                    // dots.
                    Text(d.holidays.joinToString(" · "), color = navy, fontSize = 13.sp, modifier = Modifier.weight(1f))
                }
            }
        }
        // Shown in every state, including while loading and after an error.
        Text("Dates from the AlAdhan calendar (Umm al-Qura based); local moon-sighting can differ by a day. Only major days agreed on by the main schools are shown.",
            color = muted, fontSize = 12.5.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
    }
}

/*
 * Draws a round play control for one item that reads the shared Recitation state to find which id
 * is playing or loading, and calls Recitation.toggle with the item's id on tap, leaving start and
 * stop to that object.
 */
/** Round play button for one item. Shows nothing when the item has no usable "hisn" number. */
@Composable
fun RecitationButton(item: JSONObject, modifier: Modifier = Modifier) {
    // A missing or non-numeric "hisn" field falls back to 0, which the next check turns into no
    // button at all.
    val id = item.optInt("hisn", 0)
    // Id 153 is skipped exactly like non-positive ids.
    if (id <= 0 || id == 153) return
    val isHere = Recitation.playing.value == id
    val isLoading = Recitation.loading.value == id
    // The background turns gold while this id is loading or playing.
    Box(
        modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(if (isHere || isLoading) gold else navyDeep)
            .clickable { Recitation.toggle(id) },
        contentAlignment = Alignment.Center,
    ) {
        // Loading is checked first, so an id marked both loading and playing shows the spinner.
        when {
            isLoading -> CircularProgressIndicator(
                modifier = Modifier.size(18.dp), color = navyDeep, strokeWidth = 2.dp
            )
            isHere -> Icon(AppIcons.stop, "Stop recitation", Modifier.size(18.dp), tint = navyDeep)
            else -> Icon(AppIcons.play, "Play recitation", Modifier.size(20.dp), tint = gold)
        }
    }
}

/*
 * Renders a scrollable screen of the divine names from a JSON list. On first composition, a
 * LaunchedEffect takes the JSON text from private SharedPreferences, or downloads it with
 * fetchAsma on the IO dispatcher and stores it there. It then parses the "data" array into the
 * names state, and any exception sets the error state instead. The Column reads those two states
 * to show a spinner, an error line, or cards laid three to a row, followed by an attribution line
 * once loading succeeds.
 */
// Shows the 99 Names of Allah, loaded from local storage or the network and
// laid out in rows of three cards.
@Composable
fun NamesScreen() {
    val ctx = LocalContext.current
    // Null means not loaded yet; it stays null after a failure, so the card grid and attribution
    // only appear after a successful parse.
    var names by remember { mutableStateOf<List<JSONObject>?>(null) }
    // An empty string means no failure; any non-blank text both shows in orange and suppresses the
    // spinner.
    var error by remember { mutableStateOf("") }
    // The Unit key runs this load once when the screen enters composition, not on each
    // recomposition; a later visit reruns it but reads the stored copy instead of downloading.
    LaunchedEffect(Unit) {
        val prefs = ctx.getSharedPreferences("site_data", Context.MODE_PRIVATE)
        try {
            // Cached copy first; otherwise fetch once and cache it
            val json = prefs.getString("asma", null) ?: withContext(Dispatchers.IO) {
                fetchAsma()
            }.also { prefs.edit().putString("asma", it).apply() }
            // A network error, malformed JSON or a missing "data" key all throw here or above and
            // land in the catch, leaving names null.
            names = JSONObject(json).getJSONArray("data").objs()
        } catch (e: Exception) { error = "Couldn't load the names – check your connection." }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "99 Names of Allah",
                Modifier.weight(1f),
                color = navyDeep,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text("أَسْمَاءُ اللهِ الحُسْنَى", color = gold, fontSize = 15.sp)
        }
        if (error.isNotBlank()) Text(error, Modifier.padding(18.dp), color = orange)
        // The spinner only shows while neither a result nor an error exists.
        if (names == null && error.isBlank()) {
            Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = gold)
            }
        }
        // chunked(3) splits the list into rows of three; for example 99 names give 33 full rows,
        // and 10 names give rows of 3, 3, 3 and 1.
        names?.chunked(3)?.forEach { rowNames ->
            Row(Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.Top) {
                rowNames.forEach { n ->
                    Column(
                        Modifier.weight(1f).padding(3.dp)
                            .background(Color.White, RoundedCornerShape(12.dp))
                            .border(1.dp, line, RoundedCornerShape(12.dp))
                            .padding(6.dp, 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // optInt yields 0 when "number" is absent, so a card shows 0 instead of
                        // throwing.
                        Text(n.optInt("number").toString(), color = gold, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                        Text(n.optString("name"), color = navyDeep, fontSize = 20.sp, maxLines = 1)
                        Text(
                            n.optString("transliteration"),
                            color = emerald, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        // The meaning sits inside a nested "en" object; if that object is missing,
                        // the safe call and orEmpty leave the line blank.
                        Text(
                            n.optJSONObject("en")?.optString("meaning").orEmpty(),
                            color = muted, fontSize = 10.sp, lineHeight = 12.sp,
                            textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Pad a short last row so the cards keep their width
                repeat(3 - rowNames.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // The attribution line only shows once names parsed successfully.
        if (names != null) {
            Text(
                "Names and meanings from the AlAdhan API (aladhan.com).",
                Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                color = muted,
                fontSize = 12.5.sp,
            )
        }
    }
}

/**
 * Performs a blocking HTTP GET and returns the whole body as text, so it must run off the main
 * thread; here it runs only inside withContext(Dispatchers.IO). Reading inputStream throws an
 * IOException for HTTP error responses, which propagates to the caller's catch, and finally
 * disconnects on both success and failure.
 */
private fun fetchAsma(): String {
    val conn = URL("https://api.aladhan.com/v1/asmaAlHusna").openConnection() as HttpURLConnection
    return try {
        conn.inputStream.bufferedReader().readText()
    } finally { conn.disconnect() }
}
