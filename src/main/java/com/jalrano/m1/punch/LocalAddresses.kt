package com.jalrano.m1.punch

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * The addresses this device could be reached at, for host candidates: every non-127.x IPv4 address
 * of interfaces that are up and not loopback, followed by at most three distinct, sorted IPv6
 * addresses that are not loopback, link-local, site-local, multicast, wildcard or unique-local
 * (fc00::/7). Empty when the interfaces can't be listed.
 */
internal fun enumerateLocalAddresses(): List<String> =
    try {
        val addresses =
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { Collections.list(it.inetAddresses) }
        // Drops 127.x by text prefix as well as by the interface's loopback flag.
        val ipv4 =
            addresses
                .filterIsInstance<Inet4Address>()
                .mapNotNull { it.hostAddress }
                .filter { !it.startsWith("127.") }
        // Duplicates are removed before the cap, so a repeated address never takes one of the
        // three slots.
        val ipv6 =
            addresses
                .filterIsInstance<Inet6Address>()
                .filter {
                    // Masking the first byte with 0xfe matches both fc and fd, covering all of
                    // fc00::/7.
                    !it.isLoopbackAddress &&
                        !it.isLinkLocalAddress &&
                        !it.isSiteLocalAddress &&
                        !it.isMulticastAddress &&
                        !it.isAnyLocalAddress &&
                        (it.address[0].toInt() and 0xfe) != 0xfc
                }
                // Drop the zone/scope suffix.
                .mapNotNull { it.hostAddress?.substringBefore('%') }
                .distinct()
                .sorted()
                .take(3)
        // IPv4 entries come first, in interface order; IPv6 adds at most three.
        ipv4 + ipv6
    } catch (e: Exception) {
        // Any failure while listing interfaces gives no host candidates instead of an error.
        emptyList()
    }
