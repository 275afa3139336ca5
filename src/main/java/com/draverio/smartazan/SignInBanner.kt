/*
 * The tracker's invitation to back up: shown only while signed out; a tap goes to the account
 * settings through onSignIn.
 */
package com.draverio.smartazan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because of the early return, a signed-in user gets no layout at all, so the caller's modifier
 * and padding take up no space.
 */
@Composable
fun SignInBanner(onSignIn: () -> Unit, modifier: Modifier = Modifier) {
    if (Cloud.signedIn(LocalContext.current)) return
    // The whole row is the tap target. Because clickable comes before padding, the 12 dp inset
    // lies inside the ripple and the touch area.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(goldSoft).clickable { onSignIn() }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column whatever width the trailing "Sign in" label leaves, so
        // long copy wraps instead of pushing the label off the row.
        Column(Modifier.weight(1f)) {
            Text("Back up your prayer history", color = navyDeep, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("Sign in to keep it when you change phones.", color = navy, fontSize = 12.sp)
        }
        Text("Sign in \u203a", color = navyDeep, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}
