/*
 * A key selector that ignores its argument and always returns null.
 */
package com.draverio.smartazan

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
