package com.jalrano.m1.punch

import java.net.DatagramSocket

/**
 * A bound UDP socket handle together with the port it is bound to.
 */
class UdpSocketHandle(
    val socket: DatagramSocket,
    val bindPort: Int,
)
