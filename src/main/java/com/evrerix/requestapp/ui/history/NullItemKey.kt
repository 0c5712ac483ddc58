/*
 * A single shared key function that returns null for any item.
 */
package com.evrerix.requestapp.ui.history

private object NullItemKey : (Any?) -> Nothing?
{
    override fun invoke(item: Any?): Nothing? = null
}
