/*
 * Sorts Mosque values by ascending km, so the nearest come first.
 */
package com.draverio.smartazan

/** km එක අනුව අනුප්‍රමණය (අවට තැන්). */
class MosqueKmComparator : Comparator<Mosque> {
    override fun compare(a: Mosque, b: Mosque): Int = compareValues(a.km, b.km)
}
