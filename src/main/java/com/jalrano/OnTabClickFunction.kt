/*
 * Wraps a ProfileActivity as a one-argument function value; invoke forwards each MeTab to its
 * onTabClick.
 */
package com.jalrano

import kotlin.jvm.internal.FunctionReferenceImpl

class OnTabClickFunction(receiver: ProfileActivity) : FunctionReferenceImpl(
    1, receiver, ProfileActivity::class.java, "onTabClick", "onTabClick(Lcom/jalrano/MeTab;)V", 0,
), (com.jalrano.MeTab) -> Any? {
    override fun invoke(tab: com.jalrano.MeTab) = (receiver as ProfileActivity).onTabClick(tab)
}
