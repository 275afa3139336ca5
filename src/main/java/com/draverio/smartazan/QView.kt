/*
 * Closed set of view states for a private navigation model, where each state is either a
 * parameterless object or a data class carrying its arguments.
 */
package com.draverio.smartazan

internal sealed class QView {
    data object Home : QView()
    /**
     * Data class equality means two Read states match only when s, v and find all match.
     */
    data class Read(val s: Int, val v: Int, val find: Boolean) : QView()
    data class Memorize(val s: Int, val v: Int) : QView()
    data object PlaylistList : QView()
    data class PlaylistDetail(val id: Long) : QView()
    data class PlaylistAdd(val id: Long) : QView()

    data object Listen : QView()
    data object Khatm : QView()
    data object Favorites : QView()
    data class Collection(val kind: String) : QView()
}
