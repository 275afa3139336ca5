/*
 * Renders one tutorial slide per pager page as a centred stack of image, bold title and body text.
 * TutorialSlidePage is itself a composable function with a PagerScope receiver and a page index,
 * so an instance can be handed to a pager as its page content. The pager scope it receives is
 * never read. The available width selects phone or tablet sizing, which switches padding, image
 * bounds and text styles together.
 */
package com.draverio.smartazan

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class TutorialSlidePage(private val slides: List<Slide>) : @Composable (PagerScope.(Int) -> Unit) {
        @Composable
        override fun invoke(scope: PagerScope, page: Int) {
            // The page must be a valid index into slides, so the pager's page count has to equal
            // slides.size or this throws.
            val slide = slides[page]
        // BoxWithConstraints exposes maxWidth, the width given to the page, and every size choice
        // below depends on it.
        BoxWithConstraints(
                modifier = Modifier.fillMaxSize()
            ) {
                val isTablet = maxWidth >= 600.dp   // treat 600+ dp as "tablet"
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = if (isTablet) 64.dp else 24.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        // sizeIn only caps the size, ContentScale.Fit keeps the aspect ratio, and
                        // the column width also bounds the image. On a 400 dp phone, 24 dp of
                        // padding on each side leaves 352 dp, which is below the 560 dp cap. On an
                        // 800 dp tablet, 64 dp on each side leaves 672 dp, which is below the 720
                        // dp cap.
                        Image(
                            painter = painterResource(slide.drawableRes),
                            contentDescription = stringResource(slide.titleRes),
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.sizeIn(
                                maxWidth = if (isTablet) 720.dp else 560.dp,
                                maxHeight = if (isTablet) 720.dp else 520.dp
                            )
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = stringResource(slide.titleRes),
                        style = if (isTablet) MaterialTheme.typography.headlineMedium
                                else MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.ExtraBold,
                        color = AppTheme.BgPrimary,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(slide.bodyRes),
                        style = if (isTablet) MaterialTheme.typography.bodyLarge
                                else MaterialTheme.typography.bodyMedium,
                        color = AppTheme.TextSecondary,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
