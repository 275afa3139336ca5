package com.draverio.smartazan

/** A batch of mosques together with the name of the source that produced it. */
data class MosqueResult(val source: String, val list: List<Mosque>)
