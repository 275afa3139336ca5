/*
 * Tracker › Groups over the Cloud group calls: sign in, set the name others see, create a group or
 * join one by its invite code (a pending Invite.code joins by itself), and for each group its
 * board of the last 7 days, an invite link to share, and leave / remove (owner only).
 */
package com.draverio.smartazan

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun GroupsPanel() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var signedIn by remember { mutableStateOf(Cloud.signedIn(ctx)) }
    var reload by remember { mutableIntStateOf(0) }
    var me by remember { mutableStateOf<JSONObject?>(null) }
    var boards by remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    fun run(work: suspend () -> Unit) {
        busy = true; msg = ""
        scope.launch {
            try { work(); reload++ } catch (e: Exception) { msg = e.message ?: "Something went wrong" }
            busy = false
        }
    }
    val invite = Invite.code
    LaunchedEffect(signedIn, reload, invite) {
        if (!signedIn) return@LaunchedEffect
        try {
            if (invite != null) {
                runCatching { Cloud.joinGroup(ctx, invite) }.onFailure { msg = "Couldn't join $invite: ${it.message}" }
                Invite.clear(ctx)
                return@LaunchedEffect   // clearing the code restarts this effect, which then loads the groups
            }
            val m = Cloud.me(ctx)
            boards = m.optJSONArray("groups")?.objs().orEmpty().map { it.getString("id") }.associateWith { Cloud.board(ctx, it) }
            me = m
        } catch (e: Exception) { msg = e.message ?: "Couldn't load your groups" }
    }

    Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Pray together: see each other's week and keep each other going.", color = navy, fontSize = 13.sp)
        if (!signedIn) {
            if (invite != null) Text("Sign in to join the group $invite.", color = navyDeep, fontWeight = FontWeight.Bold)
            SignInCard(true) { signedIn = true }
            return@Column
        }
        val m = me
        if (m == null) { Text(msg.ifBlank { "Loading…" }, color = muted, fontSize = 13.sp); return@Column }
        var name by remember(m) { mutableStateOf(m.optString("name")) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(name, { name = it.take(30) }, Modifier.weight(1f), singleLine = true, label = { Text("Your name in groups") })
            Action("Save", !busy && name.isNotBlank() && name != m.optString("name")) { run { Cloud.setName(ctx, name.trim()) } }
        }
        var groupName by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(groupName, { groupName = it.take(40) }, Modifier.weight(1f), singleLine = true, label = { Text("New group name") })
            Action("Create", !busy && groupName.isNotBlank()) { run { Cloud.createGroup(ctx, groupName.trim()); groupName = "" } }
        }
        var code by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(code, { code = it.filter(Char::isLetterOrDigit).take(6).uppercase() }, Modifier.weight(1f), singleLine = true,
                label = { Text("Invite code") })
            Action("Join", !busy && code.length == 6) { run { Cloud.joinGroup(ctx, code); code = "" } }
        }
        if (msg.isNotBlank()) Text(msg, color = orange, fontSize = 12.sp)
        val week = (6 downTo 0).map { LocalDate.now().minusDays(it.toLong()).toString() }
        for (g in m.optJSONArray("groups")?.objs().orEmpty()) {
            val id = g.getString("id")
            val owner = g.optString("owner") == m.optString("id")
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), Color.White, border = androidx.compose.foundation.BorderStroke(1.dp, line)) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(g.optString("name"), Modifier.weight(1f), color = navyDeep, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        Text("Code ${g.optString("code")}", color = muted, fontSize = 12.sp)
                    }
                    for (u in boards[id]?.optJSONArray("members")?.objs().orEmpty()) {
                        val masks = u.optJSONArray("logs")?.objs().orEmpty().associate { l -> l.getString("day") to l.optInt("mask") }
                        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(u.optString("name"), Modifier.width(96.dp), color = navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            // One cell per day of the last week, filled by the prayers ticked that day.
                            week.forEach { d ->
                                val n = Integer.bitCount(masks[d] ?: 0)
                                Box(Modifier.padding(horizontal = 2.dp).size(16.dp).clip(CircleShape)
                                    .background(if (n == 5) emerald else if (n > 0) gold.copy(alpha = .25f + .15f * n) else line))
                            }
                            Text("${week.sumOf { Integer.bitCount(masks[it] ?: 0) }}/35", Modifier.weight(1f), color = muted, fontSize = 12.sp,
                                textAlign = androidx.compose.ui.text.style.TextAlign.End)
                            if (owner && u.optString("user") != m.optString("id"))
                                Text("\u2715", Modifier.clickable(enabled = !busy) { run { Cloud.removeMember(ctx, id, u.optString("user")) } }.padding(start = 8.dp),
                                    color = muted, fontSize = 13.sp)
                        }
                    }
                    Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Action("Invite") {
                            runCatching {
                                ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, "Join my prayer group \"${g.optString("name")}\": ${Invite.link(g.optString("code"))}"), "Invite")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        }
                        Action("Leave", !busy) { run { Cloud.leaveGroup(ctx, id) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun Action(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Text(label,
        Modifier.padding(start = 8.dp).clip(RoundedCornerShape(50)).background(if (enabled) gold else line)
            .clickable(enabled = enabled) { onClick() }.padding(horizontal = 14.dp, vertical = 8.dp),
        color = navyDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
