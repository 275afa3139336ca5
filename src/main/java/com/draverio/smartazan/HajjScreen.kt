/*
 * The Hajj page over the Hajj object: "Am I due?" (the questions and the verdict), "Plan" (the
 * coming season's dates and saving towards the cost) and "How to apply" (the user's country and
 * whether its pilgrims book directly, from hajj.json's "direct" list).
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * Three tabs share one page: index 0 asks the questions and shows the verdict, 1 plans the coming
 * season and its savings, and any other index explains how to apply. Answers, sex, sums and
 * country are read from storage through Hajj and Fasting rather than held in Compose state, so
 * each write is followed by tick++ to make the page read them again.
 */
@Composable
fun HajjScreen() {
    val ctx = LocalContext.current
    // rememberSaveable keeps the chosen tab across rotation and process restore; tick carries no
    // data, only a change signal, so plain remember is enough.
    var tab by rememberSaveable { mutableStateOf(0) }
    var tick by remember { mutableIntStateOf(0) }
    // Reading tick here subscribes the whole page to it, so tick++ in a chip callback recomposes
    // the page and the chips, questions and verdict read storage again; without this read a tap
    // would be stored but not shown.
    tick
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 20.dp)) {
        PageHeader("Hajj", "\u0627\u0644\u062d\u064e\u062c\u0651", "Is it due on you, and how to go", AppIcons.kaaba)
        Tabs(listOf("Am I due?", "Plan", "How to apply"), tab, 13.sp) { tab = it }
        Column(Modifier.padding(horizontal = 14.dp)) {
            when (tab) {
                0 -> {
                    // The choice is written through Fasting.setSex, so this is the same value
                    // Fasting reads, and a change here is seen there too.
                    val sex = Fasting.sex(ctx)
                    Chips(listOf("woman" to "I'm a woman", "man" to "I'm a man"), sex) { Fasting.setSex(ctx, it); tick++ }
                    // Women-only questions appear only when the stored choice is exactly "woman";
                    // with no choice yet they stay hidden, as for a man.
                    Hajj.QUESTIONS.filter { !it.womenOnly || sex == "woman" }.forEach { q ->
                        Text(q.text, Modifier.padding(top = 12.dp), color = navyDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(q.help, color = muted, fontSize = 12.sp, lineHeight = 16.sp)
                        // The chip matching the stored answer is filled, none when nothing is
                        // stored; a tap stores the option's value, not its label.
                        Chips(q.options, Hajj.answer(ctx, q.key)) { Hajj.setAnswer(ctx, q.key, it); tick++ }
                    }
                    // The verdict is worked out again on every recomposition, reading answers
                    // through the lambda, so it follows each tap at once.
                    val (v, msg) = Hajj.verdict(ctx) { Hajj.answer(ctx, it) }
                    // Only DUE_NOW gets the dark card with white text; every other verdict shows
                    // navy text on cream, and the heading is gold in both.
                    Surface(Modifier.fillMaxWidth().padding(top = 16.dp), RoundedCornerShape(18.dp),
                        if (v == Hajj.Verdict.DUE_NOW) navyDeep else cream) {
                        Column(Modifier.padding(14.dp)) {
                            // Used as a value, this when must name every Verdict, so a new verdict
                            // needs its heading added here.
                            Text(when (v) {
                                Hajj.Verdict.DUE_NOW -> "Due now"
                                Hajj.Verdict.DUE_WHEN_ABLE -> "Due when able"
                                Hajj.Verdict.BADAL -> "Hajj badal"
                                Hajj.Verdict.DONE -> "Done"
                                Hajj.Verdict.NOT_DUE -> "Not due"
                                Hajj.Verdict.INCOMPLETE -> "Not answered yet"
                            }, color = gold, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                            Text(msg, color = if (v == Hajj.Verdict.DUE_NOW) Color.White else navyDeep, fontSize = 13.sp,
                                lineHeight = 18.sp, modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                }
                1 -> {
                    val (y, from, to) = Hajj.nextHajj(ctx)
                    val fmt = DateTimeFormatter.ofPattern("d MMM yyyy")
                    // Days from today to the first day; the count is shown only above zero, so it
                    // is dropped on the first day and once the season has begun. E.g. 40 days
                    // ahead adds " · in 40 days".
                    val days = ChronoUnit.DAYS.between(LocalDate.now(), from)
                    Text("Hajj $y AH", color = navyDeep, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Text("${from.format(fmt)} – ${to.format(fmt)}" + if (days > 0) " · in $days days" else "", color = navy, fontSize = 14.sp)
                    Text("Dates follow the calculated calendar; the moon sighting may move them by a day.", color = muted, fontSize = 12.sp)
                    // Remembered inside this tab's branch, so leaving the tab forgets the text and
                    // coming back reads the stored number again, as a whole number, or empty when
                    // none is stored.
                    var cost by remember { mutableStateOf(Hajj.num(ctx, "cost")?.let { "%.0f".format(it) } ?: "") }
                    var saved by remember { mutableStateOf(Hajj.num(ctx, "saved")?.let { "%.0f".format(it) } ?: "") }
                    // Each keystroke keeps digits only, at most nine, and stores the text at once,
                    // e.g. typing 12,500 leaves 12500; both fields work the same way.
                    OutlinedTextField(cost, { cost = it.filter(Char::isDigit).take(9); Hajj.setNum(ctx, "cost", cost) },
                        Modifier.fillMaxWidth().padding(top = 12.dp), singleLine = true, label = { Text("Package and travel cost") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    OutlinedTextField(saved, { saved = it.filter(Char::isDigit).take(9); Hajj.setNum(ctx, "saved", saved) },
                        Modifier.fillMaxWidth().padding(top = 6.dp), singleLine = true, label = { Text("Saved so far") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    // Empty text counts as zero, so the advice below stays hidden until a cost
                    // above zero is entered.
                    val c = cost.toDoubleOrNull() ?: 0.0
                    val s = saved.toDoubleOrNull() ?: 0.0
                    if (c > 0) {
                        // Whole months to the first day, raised to at least one so the split never
                        // divides by zero; a date under a month away or already past asks for the
                        // whole rest. E.g. cost 8000, saved 2000, six months: 25% saved, 1000 a
                        // month.
                        val months = ChronoUnit.MONTHS.between(LocalDate.now(), from).coerceAtLeast(1)
                        Text(
                            if (s >= c) "You have saved enough for the cost. \u2713"
                            else "${(s / c * 100).toInt()}% saved · put aside ${"%.0f".format((c - s) / months)} a month to be ready for Hajj $y AH.",
                            Modifier.padding(top = 10.dp), color = navyDeep, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                else -> {
                    // Starts from the stored country, or empty when none is stored.
                    var code by remember { mutableStateOf(Hajj.country(ctx) ?: "") }
                    var data by remember { mutableStateOf<JSONObject?>(null) }
                    var loaded by remember { mutableStateOf(false) }
                    // Runs once each time this tab enters the page. A detected country only fills
                    // the field and is stored only if the user edits it. data is set before
                    // loaded, so null with loaded true means load gave nothing.
                    LaunchedEffect(Unit) {
                        if (code.isBlank()) code = Hajj.detectCountry(ctx)
                        data = Hajj.load(ctx); loaded = true
                    }
                    // Letters only, two at most, upper-cased, e.g. gb1 becomes GB; it is stored
                    // only at exactly two letters, so a half-typed code never replaces the saved
                    // one.
                    OutlinedTextField(code, { v -> code = v.filter(Char::isLetter).take(2).uppercase(); if (code.length == 2) Hajj.setCountry(ctx, code) },
                        Modifier.fillMaxWidth(), singleLine = true, label = { Text("Country code") })
                    if (code.length == 2) Text(Hajj.countryName(code), color = navyDeep, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 8.dp))
                    // A local copy lets the null check smart-cast, which the delegated data
                    // property cannot.
                    val d = data
                    if (d == null) Text(if (loaded) "Couldn't load the application guide – check your connection." else "Loading…",
                        Modifier.padding(top = 8.dp), color = muted, fontSize = 13.sp)
                    else if (code.length == 2) {
                        // Codes of countries that book directly; with no direct array the list is
                        // empty and every country gets the quota text.
                        val direct = d.optJSONArray("direct")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
                        // optString gives an empty string when portal is missing, which hides the
                        // button below.
                        val portal = d.optString("portal")
                        Text(
                            if (code in direct) "Pilgrims from ${Hajj.countryName(code)} book a Hajj package directly on the official Saudi Hajj platform. Register early – places are limited."
                            else "Pilgrims from ${Hajj.countryName(code)} go through the national Hajj quota: register with your country's Hajj authority or an approved Hajj operator.",
                            Modifier.padding(top = 8.dp), color = navy, fontSize = 14.sp, lineHeight = 19.sp,
                        )
                        // The button appears only for a direct-booking country with a portal
                        // address, and opens that address through openUrl.
                        if (code in direct && portal.isNotBlank()) Text("Open the Hajj platform \u203a",
                            Modifier.padding(top = 8.dp).clip(RoundedCornerShape(50)).background(gold)
                                .clickable { openUrl(ctx, portal) }
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                            color = navyDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** One row of option chips; the chip whose value is [chosen] is filled. */
@Composable
private fun Chips(options: List<Pair<String, String>>, chosen: String?, onPick: (String) -> Unit) {
    // The row scrolls sideways, so long labels keep to one line instead of squeezing the chips.
    Row(Modifier.padding(top = 6.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each pair is value then label; the value is matched against chosen and passed to onPick,
        // the label is only shown.
        options.forEach { (value, label) ->
            Text(label,
                Modifier.clip(RoundedCornerShape(50)).background(if (chosen == value) navyDeep else Color.White)
                    .border(1.dp, if (chosen == value) navyDeep else line, RoundedCornerShape(50))
                    .clickable { onPick(value) }.padding(horizontal = 14.dp, vertical = 7.dp),
                color = if (chosen == value) Color.White else navyDeep, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
