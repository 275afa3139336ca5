/*
 * Shows a form for starting a reading plan to finish the whole mushaf: day-count chips, an
 * estimated pages-per-day line, a two-way start-point choice and a start button. The day count and
 * start choice live only in remembered local state until the button is pressed. Then
 * QuranStore.startPlan records the plan, the reading place may be reset, and the stored plan is
 * read back into planState so anything observing it recomposes. The saved reading place is read
 * from QuranStore on every composition and feeds both the second option's label and the plan's
 * start index.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.KhatmScreenItemContent(ctx: Context, b: QuranData.Book, planState: MutableState<QuranStore.Plan?>) {
    // Defaults to 30, which is one of the chip values, so one chip always starts highlighted.
    val days = remember { mutableStateOf(30) }
    val fromHere = remember { mutableStateOf(false) }
    val place = QuranStore.place(ctx)
    Text("How many days?", color = Ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))
    Row(modifier = Modifier) {
        // Each chip gets weight(1f), so the six split the row width equally, and tapping one only
        // updates days. The estimate below is a ceiling division. With 7 days it is (7 + 603) / 7
        // = 87, and with 30 days it is 633 / 30 = 21.
        for (d in listOf(7, 10, 15, 20, 30, 60)) {
            Text(
                d.toString(),
                color = if (d == days.value) {
                    gold
                } else {
                    Ink
                    },
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f).padding(3.dp).clip(
                    RoundedCornerShape(12.dp),
                )
                    .background(
                        if (d == days.value) {
                            navyDeep
                        } else {
                            Color.White
                            },
                    )
                    .border(
                        1.dp,
                        Color(0xFFE2D8C2),
                        RoundedCornerShape(12.dp),
                    )
                    .clickable(
                        onClick = {
                            days.value = d
                        },
                    )
                    .padding(vertical = 10.dp),
            )
        }
    }
    // Pages per day over the 604-page mushaf, rounded up
    Text("About ${(days.value + 604 - 1) / days.value} pages a day",
        color = Sub,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 4.dp))
    Text("Start from", color = Ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))
    // Each pair holds the value written to fromHere and its label. The second label is null when
    // no reading place is saved.
    for ((whereV, label) in listOf(
        false to "The beginning (Al-Fatihah)",
        true to place?.let { "Where I am now (${b.surah(it.s).name} ${it.s}:${it.v})" },
    )) {
        if (label != null) {
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clip(
                    RoundedCornerShape(12.dp),
                ).clickable(
                    onClick = {
                        fromHere.value = whereV
                    },
                ).padding(vertical = 8.dp)) {
                Box(
                    modifier = Modifier.size(18.dp)
                        .clip(CircleShape)
                        .border(2.dp, navyDeep, CircleShape)
                        .padding(4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The inner dot is drawn only for the option whose value equals fromHere, so
                    // exactly one of the shown options looks selected.
                    if (fromHere.value == whereV) {
                        Box(modifier = Modifier.fillMaxSize().clip(CircleShape).background(navyDeep))
                    }
                }
                Text(label,
                    color = Ink,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(start = 10.dp))
            }
        }
    }
    // The order of steps on tap matters. The plan is stored first, then the place may be reset,
    // then the plan is re-read, so planState reflects what QuranStore actually holds rather than
    // the local choices.
    Text("Start plan",
        color = gold,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp).clip(
            RoundedCornerShape(12.dp),
        )
            .background(navyDeep)
            .clickable(
                onClick = {
                    val st = if (fromHere.value && place != null) {
                        // b.global turns the saved surah and verse into the single start value
                        // passed to startPlan. If fromHere is false or place is null, the start
                        // value falls back to 0, the beginning.
                        b.global(place.s, place.v)
                    } else {
                        0
                    }
                    QuranStore.startPlan(ctx, days.value, st)
                    // Starting from the beginning resets the reading place to 1:1
                    if (!fromHere.value) {
                        QuranStore.savePlace(ctx, 1, 1)
                    }
                    planState.value = QuranStore.plan(ctx)
                },
            )
            .padding(
                vertical = 12.dp,
            ),
    )
    // This note always shows, whatever is selected, and does not depend on any state in this form.
    Text("Your reading place moves as you read in Reading mode. Looking up verses doesn't count.",
        color = Sub,
        fontSize = 11.sp,
        modifier = Modifier.padding(top = 10.dp))
}
