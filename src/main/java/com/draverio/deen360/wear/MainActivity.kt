/*
 * Hosts the watch app's Compose interface by setting WearApp as this activity's content when it is
 * created.
 */
package com.draverio.deen360.wear

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WearApp()
        }
    }
}
