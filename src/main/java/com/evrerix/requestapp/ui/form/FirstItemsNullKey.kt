/*
 * A per-item function that ignores its argument and always returns null.
 */
package com.evrerix.requestapp.ui.form

private object FirstItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
