/*
 * Renders the body of a donation prompt, which has a hero message chosen by the `returning` flag,
 * one-time amount chips with a gold give button, and a footer row. The caller owns the chosen
 * option in `selected` and the prompt's visibility in `show`, and this code writes to both. The
 * give button follows one path: it calls Give.dismiss, then hides the prompt, then starts
 * Give.launch for the chosen option. The monthly link calls `close`, sets GiveScreenState.monthly
 * and then calls onOpenGive.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Body of the give prompt: hero, one-time amounts, footer links ──

@Composable
fun GivePromptContent(
    ctx: Context, returning: Boolean, options: List<GiveOption>,
    selected: MutableState<GiveOption?>, show: MutableState<Boolean>,
    close: () -> Unit, onOpenGive: () -> Unit
) {
    val savedName = Give.name(ctx)
    Column {
        if (returning) {
            // A non-blank saved name N turns the thanks line into "JazākAllāhu khayran, N", while
            // a blank name leaves it without a comma.
            val comma = if (savedName.isNotBlank()) ", $savedName" else ""
            Hero("Give again this year?", "Your support last year kept Deen360 free for everyone.",
                "“Allah helps His servant as long as he helps his brother.”",
                "Sahih Muslim 2699", "JazākAllāhu khayran$comma")
        } else {
            Hero("Help keep Deen360 free",
                "No ads, free for everyone. Your support covers development, hosting & storage.",
                "“He who guided to something good will have a reward similar to that of its doer.”",
                "Sahih Muslim 1893")
        }

        Column(Modifier.padding(18.dp)) {
            // One-time amounts here; the monthly path is the "Give monthly" link in the footer.
            if (options.isNotEmpty()) {
                // Picking a chip writes the option back into `selected`, so the button label and
                // its enabled state recompose to match.
                AmountChips(options, selected.value, { selected.value = it }, true)
                Spacer(Modifier.height(14.dp))
                // With nothing selected, the label is "Give " with no price and the button is
                // disabled.
                GoldButton("Give ${selected.value?.price ?: ""}", selected.value != null, Give.busy.value) {
                    val act = activity(ctx)
                    val opt = selected.value
                    // If the context does not resolve to an activity, the tap does nothing and the
                    // prompt stays open.
                    if (act != null && opt != null) {
                        Give.dismiss(ctx)
                        show.value = false
                        Give.launch(act, opt)
                    }
                }
            }

            // Footer row: left quiet dismiss; right a small "Give monthly ›" link
            // when monthly products are available.
            Row(Modifier.fillMaxWidth().padding(top = 10.dp),
                Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(if (returning) "Not now" else "Maybe later",
                    color = muted, fontSize = 14.sp,
                    modifier = Modifier.clickable { close() }.padding(8.dp))
                // The monthly link shows only when Give.monthly holds products.
                if (Give.monthly.value.isNotEmpty()) {
                    Text("Give monthly ›", color = navyDeep, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable {
                            close()
                            // The flag is set before onOpenGive so the Give screen finds it when
                            // it opens.
                            GiveScreenState.monthly.value = true
                            onOpenGive()
                        }.padding(8.dp))
                }
            }
        }
    }
}
