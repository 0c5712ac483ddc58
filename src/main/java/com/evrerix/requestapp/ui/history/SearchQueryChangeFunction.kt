/*
 * A one-argument function object tied to one HistoryViewModel that passes each query to its
 * onSearchQueryChange. The superclass keeps that view model along with the method's name and
 * signature.
 */
package com.evrerix.requestapp.ui.history

import kotlin.jvm.internal.FunctionReferenceImpl

private class SearchQueryChangeFunction(receiver: HistoryViewModel) :
    FunctionReferenceImpl(
        1,
        receiver,
        HistoryViewModel::class.java,
        "onSearchQueryChange",
        "onSearchQueryChange(Ljava/lang/String;)V",
        0
    ), Function1<String, Any?>
{
    override fun invoke(query: String) {
        (this.receiver as HistoryViewModel).onSearchQueryChange(query)
    }
}
