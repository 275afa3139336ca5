/*
 * Steps a lesson forward one slide after each finished utterance, 900 ms later, and stops playback
 * after the last slide.
 */
package com.draverio.smartazan

import android.os.Handler
import android.os.Looper
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// ---------- LESSONS: Lessons tab ----------

// Advances to the next slide after each spoken slide while playback is on.
private class LessonPlaybackListener(private val lesson: Lesson, private val playing: MutableState<Boolean>, private val index: MutableIntState) : UtteranceProgressListener() {
    override fun onStart(id: String) {}
    /**
     * The post runs on the main looper, and playing is checked when it fires, so a pause within
     * the delay cancels the advance; with three slides, index 2 ends playback.
     */
    override fun onDone(id: String) {
        Handler(Looper.getMainLooper()).postDelayed({
            if (playing.value) {
                if (index.intValue < lesson.slides.lastIndex) index.intValue++ else playing.value = false
            }
        }, 900)
    }
    @Deprecated("Deprecated in Java") override fun onError(id: String) {}
}
