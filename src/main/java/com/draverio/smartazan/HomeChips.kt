/*
 * Draws two home-screen pieces: a horizontally scrolling row of status chips and a banner shown
 * while the phone is silenced. The chip row keeps local copies of the floating-button and
 * mosque-silence toggles. It seeds them from Floating and Quiet on first composition and re-reads
 * them on every ON_RESUME, so changes made elsewhere show up. Tapping a chip either passes a
 * number to the caller's open callback or flips the floating toggle. The banner polls
 * Quiet.silenced every ten seconds and draws nothing while that returns null.
 */
package com.draverio.smartazan

import android.content.Intent
import android.net.Uri
import android.provider.Settings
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ── Status strip: at-a-glance chips ──────────────────────────────────────────
@Composable
fun HomeStatusChips(ramadan: String?, open: (Int) -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // The floating chip reads as on only when the button is both enabled and allowed to draw, so
    // an enabled toggle without overlay permission shows as off.
    var floating by remember { mutableStateOf(Floating.enabled(ctx) && Floating.canDraw(ctx)) }
    var mosque by remember { mutableStateOf(Quiet.options(ctx).mosque) }

    // Re-read toggle states whenever the app comes back to the foreground.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer, and onDispose removes
    // the old one so it stops writing state after the chips leave composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Runs on every resume, before both toggles are re-read from Floating and Quiet.
                Floating.start(ctx)
                floating = Floating.enabled(ctx) && Floating.canDraw(ctx)
                mosque = Quiet.options(ctx).mosque
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Row(
        modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // This chip only reports state; tapping it toggles nothing here and just hands 24 to open.
        StatusChip("Mosque silence", AppIcons.mosque, Color(0xFF1E6B45), mosque) { open(24) }
        StatusChip("Floating button", AppIcons.phone, gold, floating) {
            // next is what the user asked for, and the stored setting follows it, but the dot
            // shows on only if drawing is also allowed. Example: off and no permission gives next
            // = true, setEnabled(true), floating = false, and the permission screen opens. On
            // return, ON_RESUME recomputes floating.
            val next = !floating
            Floating.setEnabled(ctx, next)
            floating = next && Floating.canDraw(ctx)
            if (next && !Floating.canDraw(ctx)) {
                ctx.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${ctx.packageName}")
                    )
                )
            }
        }
        // The Ramadan chip appears only for a non-null label and passes null for on, so it has no
        // status dot.
        ramadan?.let {
            StatusChip(it, AppIcons.crescent, Color(0xFF3E4FB8), null) { open(9) }
        }
    }
}

@Composable
private fun StatusChip(label: String, icon: ImageVector, tint: Color, on: Boolean?, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .border(1.dp, line, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(17.dp), tint = tint)
        Text(label, Modifier.padding(start = 6.dp), color = navyDeep, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (on != null) {
            Box(
                Modifier.padding(start = 7.dp).size(8.dp).clip(CircleShape)
                    .background(if (on) Color(0xFF2E9E6B) else Color(0xFFC5CAD3))
            )
        }
    }
}

// Banner shown while the phone is silenced; polls the state every 10 seconds.
@Composable
fun SilencedBanner(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Seeded synchronously so the first frame already reflects the current state instead of
    // waiting for the loop.
    var st by remember { mutableStateOf(Quiet.silenced(ctx)) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the loop starts once when the banner enters composition and is cancelled
    // when it leaves; each pass re-reads the state, then waits 10 000 ms.
    LaunchedEffect(Unit) {
        while (true) {
            st = Quiet.silenced(ctx)
            delay(10_000)
        }
    }
    // A null state stops drawing here, but the polling effect is already running, so the banner
    // appears within ten seconds of silencing.
    val s = st ?: return

    // s.until is in epoch milliseconds and is shown in the device zone as 12-hour time, such as
    // 3:05 PM.
    val until = Instant.ofEpochMilli(s.until).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("h:mm a"))
    val detail = buildString {
        // For non-manual sources the reason comes first, with its " – until you leave" tail
        // removed so the untilLeave wording isn't repeated. For example, "At mosque – until you
        // leave" with untilLeave true becomes "At mosque · sound back when you leave".
        if (s.source != "manual") {
            append(s.reason.removeSuffix(" \u2013 until you leave")).append(" \u00b7 ")
        }
        append(if (s.untilLeave) "sound back when you leave" else "sound back at $until")
    }
    // The colour is chosen by the source string; any source other than mosque or manual gets the
    // third colour.
    val color = Color(
        when (s.source) {
            "mosque" -> 0xFF1E6B45
            "manual" -> 0xFF6B46C1
            else -> 0xFF2F5BB7
        }
    )

    Column(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(color.copy(alpha = 0.1f))
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (s.source == "mosque") AppIcons.mosque else AppIcons.bellOff,
                null,
                Modifier.size(22.dp),
                tint = color
            )
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text("Silenced by Deen360 \u00b7 ${s.heading}", color = navyDeep, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
                Text(detail, color = Color(0xFF4B5563), fontSize = 13.sp)
            }
        }
        Text(
            "Sound back on now",
            Modifier.padding(top = 6.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, color, RoundedCornerShape(10.dp))
                .clickable {
                    // restoreNow runs in the remembered scope, so it is cancelled if the banner
                    // leaves. st is re-read right after it instead of waiting up to ten seconds
                    // for the next poll, which hides the banner once silenced returns null.
                    scope.launch {
                        Quiet.restoreNow(ctx)
                        st = Quiet.silenced(ctx)
                    }
                }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = color,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
