/*
 * Renders one tutorial slide as a centered, vertically scrollable column: a ringed icon, an Arabic
 * caption, a title, body text and, when the slide has points, a rounded panel listing each point
 * beside a star. The passed scope supplies the viewport height, so short slides fill the screen
 * and sit centered while long ones scroll.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of a single tutorial slide, laid out inside the overlay's BoxWithConstraints.
@Composable
internal fun TutorialSlideContent(
    scope: BoxWithConstraintsScope,
    slide: Slide,
) {
        // The minimum height comes after verticalScroll, so it applies to the scrolled content.
        // Content shorter than maxHeight is stretched to it, and Arrangement.Center then centers
        // it. Taller content grows past it and scrolls.
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .heightIn(min = scope.maxHeight)
            .padding(horizontal = 28.dp, vertical = 12.dp),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          // The border is drawn on the full 120dp circle. The padding that follows insets the
          // tinted fill to a 100dp circle, which leaves a 10dp gap between ring and fill.
          Box(
            modifier =
              Modifier
                .size(120.dp)
                .border(2.dp, gold.copy(alpha = 0.5f), CircleShape)
                .padding(10.dp)
                .background(gold.copy(alpha = 0.14f), CircleShape),
            contentAlignment = Alignment.Center,
          ) {
            // A null contentDescription leaves the icon unannounced to accessibility services; the
            // texts below carry the slide's meaning.
            Icon(
              imageVector = slide.icon,
              contentDescription = null,
              modifier = Modifier.size(52.dp),
              tint = gold,
            )
          }

          Text(
            text = slide.arabic,
            color = gold.copy(alpha = 0.85f),
            fontSize = 20.sp,
            modifier = Modifier.padding(top = 26.dp),
          )
          Text(
            text = slide.title,
            color = Color.White,
            fontSize = 27.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 6.dp),
          )
          Text(
            text = slide.body,
            color = Color(0xFFD5DBE7),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
            modifier = Modifier.padding(top = 10.dp),
          )

          // With no points the whole panel is skipped, so no empty rounded box appears.
          if (slide.points.isNotEmpty()) {
            // The 22dp padding sits outside the fill and border as spacing. The final 16dp padding
            // insets the lines inside the shared 18dp shape.
            Column(
              modifier =
                Modifier
                  .fillMaxWidth()
                  .padding(top = 22.dp)
                  .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(18.dp))
                  .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(18.dp))
                  .padding(16.dp),
              verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
              slide.points.forEach { line ->
                Row(verticalAlignment = Alignment.Top) {
                  // Row aligns tops, so the 3dp top padding moves the 13dp star down to sit beside
                  // the first 20sp-high text line.
                  Icon(
                    imageVector = AppIcons.star8,
                    contentDescription = null,
                    tint = gold,
                    modifier = Modifier.padding(top = 3.dp).size(13.dp),
                  )
                  Text(
                    text = line,
                    color = Color.White,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    modifier = Modifier.padding(start = 10.dp),
                  )
                }
              }
            }
          }
        }
}
