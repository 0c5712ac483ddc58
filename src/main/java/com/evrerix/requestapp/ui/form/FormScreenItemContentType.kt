/*
 * Returns the content type of the item at a given list index.
 */
package com.evrerix.requestapp.ui.form

class FormScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
