/*
 * Wraps a ProfileActivity as a one-argument function value; invoke forwards each MeItem to its
 * onItemClick.
 */
package com.jalrano

import kotlin.jvm.internal.FunctionReferenceImpl

class OnItemClickFunction(receiver: ProfileActivity) : FunctionReferenceImpl(
    1, receiver, ProfileActivity::class.java, "onItemClick", "onItemClick(Lcom/jalrano/MeItem;)V", 0,
), (com.jalrano.MeItem) -> Any? {
    override fun invoke(item: com.jalrano.MeItem) = (receiver as ProfileActivity).onItemClick(item)
}
