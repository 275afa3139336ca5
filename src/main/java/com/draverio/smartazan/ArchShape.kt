/*
 * Outlines a mihrab-like shape with a curved pointed top and rounded bottom corners for clipping
 * or backgrounds.
 */
package com.draverio.smartazan

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class ArchShape(private val archHeightFraction: Float = 0.32f, private val corner: Float = 40f) : Shape {
  override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
    // Arch height is capped at 12% of width; for 300×200, 0.32×200=64 exceeds 36, so ah=36.
    val w = size.width; val h = size.height; val ah = (h * archHeightFraction).coerceAtMost(w * 0.12f)
    val p = Path().apply {
      moveTo(0f, ah) // top-left spring
      cubicTo(0f, ah * 0.35f, w * 0.30f, 0f, w * 0.5f, 0f) // rise to the crown
      cubicTo(w * 0.70f, 0f, w, ah * 0.35f, w, ah) // descend to the top-right spring
      // corner is a pixel radius applied to both bottom corners.
      lineTo(w, h - corner); quadraticBezierTo(w, h, w - corner, h) // rounded base
      lineTo(corner, h); quadraticBezierTo(0f, h, 0f, h - corner)
      close()
    }
    return Outline.Generic(p)
  }
}
