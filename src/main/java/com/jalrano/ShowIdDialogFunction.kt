/*
 * Wraps a ProfileActivity as a no-argument function value whose invoke calls its showIdDialog.
 */
package com.jalrano

import kotlin.jvm.internal.FunctionReferenceImpl

class ShowIdDialogFunction(receiver: ProfileActivity) : FunctionReferenceImpl(
    0, receiver, ProfileActivity::class.java, "showIdDialog", "showIdDialog()V", 0,
), () -> Any? {
    override fun invoke() = (receiver as ProfileActivity).showIdDialog()
}
