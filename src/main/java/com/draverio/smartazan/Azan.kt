/*
 * Pairs an azan audio file name with its display label.
 */
package com.draverio.smartazan

data class Azan(val file: String, val label: String)
