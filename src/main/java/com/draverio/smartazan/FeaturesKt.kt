/*
 * Renders a scrollable screen of the divine names from a JSON list. On first composition, a
 * LaunchedEffect takes the JSON text from private SharedPreferences, or downloads it with
 * fetchAsma on the IO dispatcher and stores it there. It then parses the "data" array into the
 * names state, and any exception sets the error state instead. The Column reads those two states
 * to show a spinner, an error line, or cards laid three to a row, followed by an attribution line
 * once loading succeeds.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
        val prefs = ctx.getSharedPreferences("site_data", android.content.Context.MODE_PRIVATE)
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
