/*
 * The Prayers page: today's Hijri date and the day's times from PrayerTimes, the current prayer
 * marked, and for each of the five prayers its Adhan bell (a tap turns that prayer's Adhan on or
 * off through onSaved) and a test play. openSettings leads to the Adhan and location settings.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZonedDateTime

@Composable
fun PrayerTimesScreen(saved: AppSettings, onSaved: (AppSettings) -> Unit, openSettings: () -> Unit) {
    val ctx = LocalContext.current
    var info by remember { mutableStateOf<PrayerTimes.DayInfo?>(null) }
    var message by remember { mutableStateOf("") }
    LaunchedEffect(saved.latitude, saved.longitude, saved.address, saved.method, saved.school) {
        if (!saved.hasLocation) return@LaunchedEffect
        try {
            info = PrayerTimes.dayInfo(ctx, saved, LocalDate.now())
            message = ""
        } catch (e: Exception) {
            message = "Couldn't work out prayer times: ${e.message}"
        }
    }
    val now = ZonedDateTime.now()
    val current = info?.let { prayerNow(it.times, null, now) }?.current

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHeader("Prayer times", "مواقيت الصلاة", saved.address, AppIcons.clock)
        info?.let { Text(it.hijriText, color = muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 18.dp)) }
        if (!saved.hasLocation || message.isNotBlank()) {
            Text(message.ifBlank { "Set your location to see prayer times" }, color = orange, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(18.dp).clickable { openSettings() })
        }
        Column(Modifier.fillMaxWidth().padding(14.dp).clip(RoundedCornerShape(18.dp)).background(card)) {
            listOf("Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha").forEach { p ->
                val at = info?.times?.get(p)
                val ps = saved.prayers[p]
                Row(Modifier.fillMaxWidth().background(if (p == current) goldSoft else Color.Transparent)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(prayerLabel(p), color = navyDeep, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(prayerArabic(p).orEmpty(), color = gold, fontSize = 13.sp)
                    }
                    Text(at?.format(TIME) ?: "--:--", color = navy, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(end = 10.dp))
                    if (ps != null) {
                        Box(Modifier.clip(CircleShape).clickable {
                            onSaved(saved.copy(prayers = saved.prayers + (p to ps.copy(enabled = !ps.enabled))))
                        }.padding(6.dp)) { PrayerBellIcon(ps) }
                        Box(Modifier.clip(CircleShape).clickable {
                            AzanService.start(ctx, p, true, ps, saved.duaAfterAzan)
                        }.padding(6.dp)) { PlayIcon(p) }
                    }
                }
            }
        }
        Text("Adhan and alarm settings ›", color = orange, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp).clickable { openSettings() })
    }
}
