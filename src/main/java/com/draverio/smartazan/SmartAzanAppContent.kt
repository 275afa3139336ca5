/*
 * Picks the composable shown for a tab index and wires it to two pieces of shared state: the
 * current AppSettings and the selected tab. Screens that change settings get a setter that
 * replaces saved.value, and screens that navigate get a lambda that writes tab.intValue, either to
 * a fixed index or to any index they pass. Indices 4 and 15 have no case of their own, so they
 * reach the else branch and show Settings.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Screen shown for each tab index inside the app shell's AnimatedContent; unknown indices show Settings.
class SmartAzanAppContent(
    private val ctx: Context,
    private val saved: MutableState<AppSettings>,
    private val tab: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, target: Int) {
        when (target) {
            0 -> {
                // remember keeps one lambda instance across recompositions, so the screen sees a
                // stable callback; it writes through the shared MutableState, so other screens
                // observe the change.
                val onSaved = remember { { value: AppSettings -> saved.value = value } }
                val open = remember { { value: Int -> tab.intValue = value } }
                HomeScreen(saved.value, onSaved, open)
            }

            1 -> {
                val onSaved = remember { { value: AppSettings -> saved.value = value } }
                // Prayer Times' navigation always sets index 4, which falls to the else branch and
                // opens Settings; Tracker does the same.
                val openSettings = remember { { tab.intValue = 4 } }
                PrayerTimesScreen(saved.value, onSaved, openSettings)
            }

            2 -> {
                val onExit = remember { { tab.intValue = 0 } }
                QuranScreen(onExit)
            }

            3 -> {
                val onSignIn = remember { { tab.intValue = 4 } }
                TrackerScreen(onSignIn)
            }

            // Both dhikr entries reuse one screen and differ only in the tasbeeh flag.
            5 -> DhikrScreen(tasbeeh = false)

            6 -> DhikrScreen(tasbeeh = true)

            7 -> QiblaScreen(saved.value)

            8 -> GuideScreen(saved.value)

            9 -> RamadanScreen(saved.value)

            10 -> MosquesScreen(saved.value)

            11 -> DuaScreen()

            12 -> {
                val onExit = remember { { tab.intValue = 0 } }
                HadithScreen(onExit)
            }

            13 -> ZakatScreen()

            14 -> HijriScreen()

            16 -> GiveScreen()

            17 -> NamesScreen()

            18 -> QadaScreen()

            19 -> InsightsScreen()

            20 -> LearnScreen()

            21 -> FastingScreen()

            22 -> HajjScreen()

            23 -> {
                // More receives an open setter so it can switch to any index it chooses.
                val open = remember { { value: Int -> tab.intValue = value } }
                MoreScreen(open)
            }

            24 -> {
                // My Mosques returns to index 10, the Mosques screen.
                val onBack = remember { { tab.intValue = 10 } }
                MyMosquesScreen(onBack)
            }

            25 -> {
                val onExit = remember { { tab.intValue = 0 } }
                QuranApp(onExit, myQuranOnly = true)
            }

            else -> {
                // Keyed on ctx so a new Context rebuilds the setter, which stores the settings and
                // then asks the widgets to refresh.
                val onSaved = remember(ctx) {
                    { settings: AppSettings -> saved.value = settings; Widgets.refreshAsync(ctx) }
                }
                SettingsScreen(saved.value, onSaved)
            }
        }
    }
}
