/*
 * Node identity via selfRef and publicKey, with suspend signing, verification against a given
 * PeerRef, and request authentication.
 */
package com.jalrano.m1.contract

/** 签名/验签/出站鉴权抽象。 */
interface NodeSigner {
    val selfRef: PeerRef
    val publicKey: ByteArray
    suspend fun sign(payload: ByteArray): ByteArray
    suspend fun verify(signer: PeerRef, payload: ByteArray, signature: ByteArray): Boolean
    suspend fun authenticate(requestBody: ByteArray, timestampMs: Long): SignalingAuth
}
