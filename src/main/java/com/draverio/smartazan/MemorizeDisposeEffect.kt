/*
 * Undoes the memorize screen's audio settings when its effect is disposed.
 */
package com.draverio.smartazan

import androidx.compose.runtime.DisposableEffectResult

/** Resets the repeat count and stops verse playback when the memorize screen is disposed. */
class MemorizeDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        QuranAudio.repeat.intValue = 1
        // Playback in any other mode keeps playing, and so does a null value.
        if (QuranAudio.now.value?.mode == QuranAudio.Mode.VERSE) QuranAudio.stop()
    }
}
