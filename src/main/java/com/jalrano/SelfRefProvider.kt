/*
 * Supplies the local PeerRef on demand, reading signer.selfRef again on every call.
 */
package com.jalrano

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.identity.IdentityRoot

// 心跳监视用：取本端 PeerRef
internal class SelfRefProvider(private val signer: IdentityRoot) : () -> PeerRef {
    override fun invoke(): PeerRef = signer.selfRef
}
