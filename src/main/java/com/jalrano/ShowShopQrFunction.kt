/*
 * Wraps a ProfileActivity as a no-argument function value whose invoke calls showShopQr.
 */
package com.jalrano

import kotlin.jvm.internal.FunctionReferenceImpl

class ShowShopQrFunction(receiver: ProfileActivity) : FunctionReferenceImpl(
    0, receiver, ProfileActivity::class.java, "showShopQr", "showShopQr()V", 0,
), () -> Any? {
    override fun invoke() = (receiver as ProfileActivity).showShopQr()
}
