/*
 * Wraps the route in a link bound to our own identity, collects its incoming messages, and passes
 * each profile payload to profile sync.
 */
package com.jalrano

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.identity.IdentityRoot
import com.jalrano.m1.signal.sigLog
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.payload.ProfilePayload
import com.jalrano.relay.AdaptiveChannel

/** 直连链"收端"：对端资料消息一律交 ProfileSync 落库，失败只记日志。 */
internal suspend fun runRouteLink(
    application: VaidApplication,
    route: AdaptiveChannel,
    peer: PeerRef,
    signer: IdentityRoot,
) {
    val link = P2pMessageLink(route, peer, signer.selfRef)
    link.incoming().collect { msg ->
        val pp = msg.payload as? ProfilePayload ?: return@collect
        // Catching Throwable keeps one failed store from ending the collection for later messages.
        try { application.profileSync.onIncoming(peer.value, pp) } catch (e: Throwable) { sigLog("[资料] ⚠️ 对方资料落库失败：" + e.message) }
    }
}
