/*
 * A single-method interface, so a lambda can serve as the handle that ends a subscription.
 */
package com.jalrano.m0

fun interface Unsubscribe {
    fun unsubscribe()
}
