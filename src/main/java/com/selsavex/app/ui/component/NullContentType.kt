/*
 * Content-type function that ignores its argument and returns null for every item.
 */
package com.selsavex.app.ui.component

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
