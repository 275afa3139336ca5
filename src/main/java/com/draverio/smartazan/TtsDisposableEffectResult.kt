/*
 * Disposal hook that halts any speech, then shuts the TextToSpeech engine down.
 */
package com.draverio.smartazan

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

private class TtsDisposableEffectResult(private val tts: TextToSpeech) : DisposableEffectResult {
    override fun dispose() { tts.stop(); tts.shutdown() }
}
