/*
 * Builds the home screen header: a tappable Prayer Tracker bar followed by today's tracker pills,
 * drawn from an integer mask. The mask is Compose state read from Tracker.mask for the current
 * date. A pill tap goes through TickCheck.tap, whose callback re-reads the mask and bumps a
 * counter. That counter keys the pill block, so the pills are rebuilt with fresh state after every
 * tap.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
internal fun HomeScreenHeaderContent(open: (Int)->Unit, ctx: Context) {
    Column(verticalArrangement=Arrangement.Top, horizontalAlignment=Alignment.Start) {
                        // ── Prayer tracker bar ───────────────────────────────────
                        Row(Modifier.fillMaxWidth().background(goldSoft)
                                .clickable{open(3)}
                                .padding(horizontal=14.dp, vertical=9.dp),
                            verticalAlignment=Alignment.CenterVertically,
                            horizontalArrangement=Arrangement.Start) {
                            // Weight 1f makes the title take all spare width, which pushes the
                            // Scores label to the right end of the row.
                            Text("Prayer Tracker",
                                modifier=Modifier.weight(1f),
                                color=navyDeep, fontSize=14.sp, fontWeight=FontWeight.Bold)
                            Text("Scores \u203a", color=orange, fontSize=12.sp,
                                fontWeight=FontWeight.Bold)
                        }
                        // remember has no key, so the mask is read once when this enters
                        // composition; after that only the tap callback refreshes it.
                        var trackMask by remember { mutableIntStateOf(Tracker.mask(ctx, LocalDate.now())) }
                        Box(Modifier.padding(10.dp), contentAlignment = Alignment.TopStart
                        ) {
                            // The counter exists only to change the key below, and its value
                            // carries no other meaning.
                            var madeUpTick by remember { mutableIntStateOf(0) }
                            // Rebuild the pills after every tap
                            key(madeUpTick){
                            TrackerPills(LocalDate.now(), trackMask) { p ->
                                TickCheck.tap(ctx, LocalDate.now(), p) {
                                    // Re-reading the mask after the tap lets the pills show
                                    // whatever TickCheck.tap stored, instead of guessing the new
                                    // bits locally.
                                    trackMask = Tracker.mask(ctx, LocalDate.now())
                                    madeUpTick++
                                }
                            }
                            }
                        }


}}
