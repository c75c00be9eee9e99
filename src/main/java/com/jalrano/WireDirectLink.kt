/*
 * Suspends for as long as the link's incoming flow is collected, and the same link both delivers
 * queries and carries each reply back.
 */
package com.jalrano

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m2.payload.P2pMessageLink

// 经 Fanout 直连通道建立 P2P 消息链路，收取进店查询并应答
internal suspend fun wireDirectLink(
    fan: FanoutDirectChannel,
    peer: String,
    self: String,
    application: VaidApplication,
) {
    val link = P2pMessageLink(fan, PeerRef(peer), PeerRef(self))
    link.incoming().collect(ShopQueryCollector(application, self, link))
}
