/*
 * Builds the content of a dialog for recording missed fasts. It walks the user through choosing a
 * sex, a reason, a day count and a Hijri year, then saves. The reason, name, day count and year
 * sit in state holders owned by the caller, so those values last only as long as the caller keeps
 * them. The sex choice is the only local state, and it starts unset each time this content enters
 * composition. Picking a reason reveals its ruling for the given madhab along with the other
 * inputs. Add saves through Fasting.add, then calls Fasting.schedule and onDone; Cancel calls only
 * onDone.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Add missed fasts — for the woman or the man, never an irrelevant option. */
@Composable
internal fun AddMissedDialogContent(madhab: String, ctx: Context,
    reasonState: MutableState<Fasting.Reason?>, forWhomState: MutableState<String>,
    daysState: MutableIntState, lastRamadanYear: Int, yearState: MutableIntState, onDone: () -> Unit) {
    // The column scrolls vertically so the reason list, the ruling text and the buttons stay
    // reachable when they are taller than the dialog.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Add missed fasts", color = navyDeep, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)

        // Step 1 — who is this for? The woman or the man.
        var sex by remember { mutableStateOf<String?>(null) }
        // Two equal-width options form one segmented control; the selected one gets a filled navy
        // background and white text.
        Row(Modifier.fillMaxWidth().padding(top = 10.dp)
                .clip(RoundedCornerShape(12.dp)).background(cream)
                .border(1.dp, line, RoundedCornerShape(12.dp)).padding(4.dp), verticalAlignment = Alignment.Top) {
            listOf("woman" to "I'm a woman", "man" to "I'm a man").forEach { (value, label) ->
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(9.dp))
                        .background(if (sex == value) navyDeep else Color.Transparent)
                        .clickable {
                            // Setting the local sex reveals step 2 on the next recomposition, and
                            // the choice is also passed to Fasting.setSex. Switching to man clears
                            // a women-only reason so its ruling panel and the Add button no longer
                            // show for a reason missing from the list. Switching to woman keeps
                            // any reason, since she sees every reason.
                            sex = value
                            Fasting.setSex(ctx, value)
                            // drop a women-only reason that no longer applies
                            if (value == "man" && reasonState.value in Fasting.WOMEN_ONLY)
                                reasonState.value = null
                        }.padding(vertical = 9.dp),
                    contentAlignment = Alignment.Center) {
                    Text(label, color = if (sex == value) Color.White else navyDeep,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // This hint shows only while no sex is chosen, in place of the reason list.
        if (sex == null) {
            Text("Choose one to see the reasons that apply to you.", color = muted,
                fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
        }

        // Step 2 — the reason, grouped, never a wrong-sex option.
        if (sex != null) {
            Text("Why were they missed?", color = muted, fontSize = 13.sp,
                modifier = Modifier.padding(top = 10.dp))
            // A woman keeps every Reason entry, while a man keeps only entries outside WOMEN_ONLY.
            // Both lists follow the enum's own order.
            val all = Fasting.Reason.entries.filter { sex == "woman" || it !in Fasting.WOMEN_ONLY }
            // A woman gets two headed groups, women-only first. A man gets a single group with a
            // blank heading, which the heading check below skips, so his list appears unheaded.
            val groups = if (sex == "woman")
                listOf("For women" to all.filter { it in Fasting.WOMEN_ONLY },
                       "For everyone" to all.filter { it !in Fasting.WOMEN_ONLY })
            else listOf("" to all)
            groups.forEach { (heading, reasons) ->
                if (heading.isNotBlank())
                    Text(heading, color = gold, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp))
                // Each row is highlighted when it equals the shared reasonState. Tapping a row
                // only sets that state, and the section below recomposes from it.
                reasons.forEach { r ->
                    val chosen = reasonState.value == r
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(12.dp))
                        .background(if (chosen) goldSoft else Color.Transparent)
                        .border(1.dp, if (chosen) gold else line, RoundedCornerShape(12.dp))
                        .clickable { reasonState.value = r }.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(r.icon, fontSize = 18.sp)
                        Text(r.label, color = navyDeep, fontSize = 14.sp,
                            fontWeight = if (chosen) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.padding(start = 10.dp))
                    }
                }
            }
        }

        // This section depends on reasonState alone, not on sex. A reason the caller already set
        // therefore shows its guidance and inputs even before a sex is picked.
        reasonState.value?.let { r ->
            val ruling = Fasting.ruling(r, madhab)
            // guidance
            Column(Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(12.dp))
                .background(cream).padding(12.dp)) {
                // The ruling for the chosen reason and madhab provides three texts: a bold
                // summary, a longer detail and its source line in gold.
                Text(ruling.summary, color = navyDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(ruling.detail, color = navy, fontSize = 12.sp, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 4.dp))
                Text(ruling.source, color = gold, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 4.dp))
            }
            // who they were made up for
            if (r == Fasting.Reason.DECEASED) {
                // The name field appears only for DECEASED. Input is cut to its first 40
                // characters, so pasting 50 characters keeps the first 40.
                OutlinedTextField(
                    value = forWhomState.value, onValueChange = { forWhomState.value = it.take(40) },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text("Name of the deceased") },
                    singleLine = true
                )
            }
            // how many — +1 / +10 for a long gap
            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Days", color = navy, fontWeight = FontWeight.Bold, modifier = Modifier.width(60.dp))
                // Minus never goes below 1: at 1 a tap leaves 1.
                Text("\u2212", color = navyDeep, fontSize = 22.sp,
                    modifier = Modifier.clickable { daysState.intValue = (daysState.intValue - 1).coerceAtLeast(1) }
                        .padding(horizontal = 14.dp))
                // This shows the current count from daysState in a fixed 44 dp box, so the
                // controls beside it stay put as the digits grow.
                Text("${daysState.intValue}", color = navyDeep, fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, modifier = Modifier.width(44.dp))
                // Plus stops at 1200: at 1200 a tap leaves 1200.
                Text("+", color = navyDeep, fontSize = 22.sp,
                    modifier = Modifier.clickable { daysState.intValue = (daysState.intValue + 1).coerceAtMost(1200) }
                        .padding(horizontal = 14.dp))
                // This steps by ten per tap for long gaps, so 3 becomes 13, and stops at 1200 like plus.
                Text("+10", color = navy,
                    modifier = Modifier.clickable { daysState.intValue = (daysState.intValue + 10).coerceAtMost(1200) }.padding(horizontal = 6.dp))
            }
            // which Ramadan — the Hijri year the fasts belong to
            Text("Which Ramadan?", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
            // The row scrolls sideways and offers lastRamadanYear and the four years before it.
            // With 1446 the chips are 1446, 1445, 1444, 1443 and 1442. A chip is highlighted only
            // when it equals yearState, so a year outside these five highlights none.
            Row(Modifier.horizontalScroll(rememberScrollState())
                .padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // This year and the four before it
                (0..4).map { lastRamadanYear - it }.forEach { y ->
                    val sel = y == yearState.intValue
                    // Only the newest year carries the "(latest)" tag.
                    Text(if (y == lastRamadanYear) "$y AH (latest)" else "$y AH",
                        modifier = Modifier.clip(RoundedCornerShape(10.dp))
                            .background(if (sel) navyDeep else Color.White)
                            .border(1.dp, if (sel) navyDeep else line, RoundedCornerShape(10.dp))
                            .clickable { yearState.intValue = y }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = if (sel) Color.White else navyDeep, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold)
                }
            }
        }

        // Cancel always shows and calls onDone without saving, leaving the caller's state holders
        // as they are.
        Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier.weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, line, RoundedCornerShape(12.dp))
                    .clickable { onDone() }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) { Text("Cancel", color = navy, fontWeight = FontWeight.Bold) }
            // The Add button exists only once a reason is chosen, so Fasting.add never receives a
            // null reason from here.
            reasonState.value?.let { r ->
                Box(
                    modifier = Modifier.weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(gold)
                        .clickable {
                            // The name is trimmed before saving, so stray spaces are dropped.
                            // Fasting.schedule runs after the record is added, and onDone comes
                            // last.
                            Fasting.add(ctx, r, daysState.intValue, forWhomState.value.trim(), yearState.intValue)
                            Fasting.schedule(ctx); onDone()
                        }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) { Text("Add", color = navyDeep, fontWeight = FontWeight.ExtraBold) }
            }
        }
    }
}
