/*
 * The tutorial opened from Settings › Help: a full-screen pager over the tour's slides, with one
 * chip per part (the full welcome tour, the widget, the watch app, the watch face) so each part can
 * be read on its own. Next steps one page on; the last page's button leaves the activity.
 */
package com.draverio.smartazan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Hosts TutorialPages and passes finish() as its exit, so the last page's button closes the
 * activity.
 */
class TutorialActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TutorialPages(onFinish = { finish() }) }
    }
}

@Composable
internal fun TutorialPages(onFinish: () -> Unit) {
    // Plain remember, so the selected part goes back to WELCOME if the activity is recreated.
    var topic by remember { mutableStateOf(Tutorial.Topic.WELCOME) }
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(navy, navyDeep)))) {
        // Drawn first inside the Box, so the chips, pager and button in the Column are painted
        // over the pattern.
        StarPattern(Modifier.fillMaxSize(), alpha = 0.08f, cell = 48f)
        Column(Modifier.fillMaxSize()) {
            // horizontalScroll lets the chips run past narrow screens. The padding comes after the
            // scroll, so it insets the chips inside the scrolling area.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one chip per Topic entry, in declaration order. A tap only sets topic,
                // and the key block below reacts to that.
                Tutorial.Topic.entries.forEach { t ->
                    val active = t == topic
                    Text(t.label, color = if (active) navyDeep else Color.White, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.background(if (active) gold else Color.Transparent, RoundedCornerShape(50))
                            .border(1.dp, gold.copy(alpha = 0.6f), RoundedCornerShape(50))
                            .clickable { topic = t }.padding(horizontal = 12.dp, vertical = 6.dp))
                }
            }
            // A new topic starts its own pager at the first page.
            key(topic) {
                // remember has no keys here because key(topic) throws this slot away on a topic
                // change, so slidesFor runs once for each selection.
                val slides = remember { slidesFor(topic) }
                // The page count comes from the slides list, which is fixed for the life of this
                // key block.
                val pager = rememberPagerState(pageCount = { slides.size })
                // This scope belongs to the keyed block, so picking another topic cancels a
                // next-page scroll that is still running.
                val scope = rememberCoroutineScope()
                // Read again on each recomposition. With 4 slides, lastIndex is 3, so last is true
                // only while page 3 is current.
                val last = pager.currentPage == slides.lastIndex
                HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
                    BoxWithConstraints(Modifier.fillMaxSize()) { TutorialSlideContent(this, slides[page]) }
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.Center) {
                    // One indicator per slide: the current page's pill widens to 22 dp in gold,
                    // and the others stay 8 dp dots.
                    slides.indices.forEach { i ->
                        Box(Modifier.padding(horizontal = 3.dp).height(8.dp).width(if (i == pager.currentPage) 22.dp else 8.dp)
                            .background(if (i == pager.currentPage) gold else Color.White.copy(alpha = 0.3f), RoundedCornerShape(50)))
                    }
                }
                // On the last page the button calls onFinish. Otherwise it scrolls one page on,
                // and the label depends on last and on whether the welcome tour is showing.
                Button(
                    onClick = { if (last) onFinish() else scope.launch { scrollToNextPage(pager) } },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp).height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = navyDeep),
                ) { TutorialButtonLabel(last, topic == Tutorial.Topic.WELCOME)(this) }
            }
        }
    }
}
