/*
 * Sorts Mosque values by ascending km, so the nearest come first.
 */
package com.draverio.smartazan

/** Orders by km (nearby places). */
class MosqueKmComparator : Comparator<Mosque> {
    override fun compare(a: Mosque, b: Mosque): Int = compareValues(a.km, b.km)
}
