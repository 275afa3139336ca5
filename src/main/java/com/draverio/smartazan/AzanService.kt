/*
 * Holds the dua-after-adhan recording's file name as a private file-level constant.
 */
package com.draverio.smartazan

private const val DUA_FILE = "dua-after-adhan.mp3"
