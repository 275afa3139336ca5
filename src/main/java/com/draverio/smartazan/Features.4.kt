/*
 * Builds a zakat calculator screen that keeps the user's asset amounts, metal prices and nisab
 * basis in a private preferences file and restores them when the screen is first composed. Each
 * amount is held in Compose state, and every edit is written straight back to preferences by a
 * keyed effect. When the currency is USD, one startup effect fetches gold and silver prices;
 * otherwise the user types them in. Each recomposition recomputes net wealth, the nisab and the
 * amount due from that state. The result is shown in a summary card, a list of asset rows, add
 * pills for hidden categories and a rate editor that can be collapsed.
 */
package com.draverio.smartazan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
        // Gram-based categories multiply the entered grams by the category's grams factor and by
        // the per-gram price. Keys that contain "gold" use the gold price, and all others use
        // silver. For instance, 10 entered with a factor of 1 at 60 per gram gives 600. Other
        // categories are taken as money amounts as typed.
        return if (cat.grams != null) v * cat.grams * (if (cat.key.contains("gold")) gp else sp) else v
    }
    // Assets are summed apart from the categories marked as deductions.
    val val24 = ZAKAT_CATS.filter { !it.deduct }.sumOf { valueOf(it) }
    val dbt = ZAKAT_CATS.filter { it.deduct }.sumOf { valueOf(it) }
    // Net wealth can be negative when deductions exceed assets. The card then shows the "Add what
    // you own" message.
    val net = val24 - dbt
    // The nisab is 85 grams of gold or 595 grams of silver at the current price. For example,
    // silver at 0.90 per gram gives 535.50. With no price entered it is 0, which the checks below
    // treat as "unknown".
    val nisabDollars = if (basis.value == "gold") 85 * gp else 595 * sp
    // Zakat is charged only when the nisab is known and net wealth reaches it. For example, a net
    // of 10,000 against a nisab of 535.50 gives 250.
    val zakat = if (nisabDollars > 0 && net >= nisabDollars) net * 0.025 else 0.0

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
                        if (nisabDollars <= 0) "Add the metal price to check the nisab"
                        else if (net >= nisabDollars) "Above the nisab"
                        else if (net > 0) "Below the nisab – none due" else "Add what you own below",
                        color = Color(0xFFCBD5E1), fontSize = 12.sp
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("Net wealth", color = Color(0xFF94A3B8), fontSize = 10.sp)
                    Text(fmt.format(net), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("Nisab", color = Color(0xFF94A3B8), fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp))
                    Text(fmt.format(nisabDollars), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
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
