package com.jalrano

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.SignalingMessage
import com.jalrano.m1.identity.IdentityRoot
import com.jalrano.m1.liveness.heartbeatMessage

// 心跳监视用：以本端 PeerRef 构造发往对端的心跳消息
internal class HeartbeatBuilder(
    private val id: String,
    private val signer: IdentityRoot,
) : (PeerRef, Long) -> SignalingMessage {
    /**
     * The local selfRef is read fresh on each call; peer and atMs come from the caller.
     */
    override fun invoke(peer: PeerRef, atMs: Long): SignalingMessage = heartbeatMessage(id, signer.selfRef, peer, atMs)
}
