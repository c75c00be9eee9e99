package com.jalrano.relay

/** 安全通道尚未建立时抛出的显式异常。 */
class NoRouteException : IllegalStateException("安全通道尚未建立")
