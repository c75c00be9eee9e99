package com.jalrano.m1.probe

/**
 * STUN 协议相关的轻量模型。只做 Binding Request / Response 的基本字段，
 * 不引入第三方库。
 */
data class StunMappedAddress(
    val ip: String,
    val port: Int,
)
