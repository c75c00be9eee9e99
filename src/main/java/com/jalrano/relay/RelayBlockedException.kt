package com.jalrano.relay

/** 降级通道拒绝该 payload（不在载荷白名单内 / 超出体量上限）。 */
class RelayBlockedException(val reason: String) : IllegalStateException("降级通道拒绝：$reason")
