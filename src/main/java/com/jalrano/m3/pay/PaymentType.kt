/*
 * Two kinds of payment: a transfer or a shop order.
 */
package com.jalrano.m3.pay

enum class PaymentType { TRANSFER, SHOP_ORDER }
