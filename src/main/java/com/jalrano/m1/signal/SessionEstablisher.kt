/*
 * Runs one signed key exchange with a single peer over a WssSignalingChannel and leaves the
 * derived session key installed in that channel. establish does all the work inside one
 * coroutineScope. An async collector waits for the peer's frame while the main body sends the
 * local frame, resends it and then checks the reply. verifyPeerKey returns a KeyVerification that
 * establish maps onto a SessionEstablishOutcome, and saltFor and the companion timings feed key
 * derivation and the retry schedule. The channel supplies the ephemeral DH pair, and establish
 * fails early if it cannot.
 */
package com.jalrano.m1.signal

import com.jalrano.m1.contract.NodeSigner
import com.jalrano.m1.contract.PeerRef
import java.security.MessageDigest
import java.security.Provider
import kotlin.math.abs
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 会话建立 —— **先订阅、再发本机密钥材料、最后校验对端**。
 *
 * 流程：
 *  1. 先**挂上**对端密钥帧过滤流，并确认控制会话已有订阅者在收
 *  2. 取本机临时 DH 公钥/私钥 → 对(to,from,身份公钥,DH公钥,时间)签名 → 发出自己的密钥帧
 *  3. 从已挂上的那条流等对端密钥帧，未到则按间隔重发本机密钥帧（超时返回 Failed）
 *  4. 校验：长度 → to/from 指向正确 → 身份绑定 → 对端签名 → 新鲜度
 *  5. X25519 ECDH 出共享密钥 → 派生会话密钥（salt 两端确定性一致）
 *  6. 密钥装入通道
 *  7. 间隔补发本机密钥帧若干次
 */
class SessionEstablisher(
    private val nodeSigner: NodeSigner,
    private val provider: Provider?,
    private val clock: () -> Long = System::currentTimeMillis
) {

    /**
     * 与对端建立会话，成功后会话密钥装入 [channel]。
     */
    suspend fun establish(
        channel: WssSignalingChannel,
        peer: PeerRef,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS
    ): SessionEstablishOutcome = coroutineScope {
        // ① 先挂上对端密钥帧的过滤流（带总超时）；UNDISPATCHED 让订阅在 async 返回前就已注册
        val peerKeyDeferred = async(start = CoroutineStart.UNDISPATCHED) {
            // This timeout starts when the collector subscribes, which is before the listener gate
            // and the first send. It therefore usually expires before the loop deadline computed
            // later, ending the wait with null.
            withTimeoutOrNull(timeoutMs) {
                channel.rawFrames()
                    .filter { it is PeerKeyFrame && it.to == nodeSigner.selfRef && it.from == peer }
                    .first() as? PeerKeyFrame
            }
        }
        // 栅栏：确认控制会话真有人在收，否则中止，以免密钥材料发出后无人接收
        val listenerGateMs = maxOf(2_000L, timeoutMs / 3)
        // Waits up to the larger of 2s and a third of the timeout (8000 ms gives 2666 ms) for a
        // subscriber, so the peer frame sent in reply to ours has a collector already attached.
        // A peer frame that arrived right after subscribing has already completed the deferred and
        // dropped the subscription again; that counts as a ready receiver too.
        if (!channel.awaitListenerCount(1, listenerGateMs) && !peerKeyDeferred.isCompleted) {
            // The collector must be cancelled before returning, because coroutineScope would
            // otherwise wait for this child until its own timeout.
            peerKeyDeferred.cancel()
            return@coroutineScope SessionEstablishOutcome.Failed(
                "接收器未能就绪（${listenerGateMs}ms 内未挂上订阅），已中止以免丢失对端密钥材料"
            )
        }
        // ② 取得本轮临时 DH 密钥对
        val dhPublic = channel.currentDhPublicKeyRaw()
            ?: return@coroutineScope SessionEstablishOutcome.Failed(
                "本机临时 DH 公钥不可用（通道是否已 connect？）"
            )
        val dhPrivate = channel.currentDhPrivateKey()
            ?: return@coroutineScope SessionEstablishOutcome.Failed("本机临时 DH 私钥不可用")
        // keyIssuedAtMs is inside the signed payload and sentAtMs is not, so only issuedAt can be
        // trusted by a receiver checking freshness the way verifyPeerKey does.
        val issuedAt = clock()

        // ③ 签名并发出本机密钥材料；首发失败即中止
        val handshake = PeerKeyFrame(
            to = peer,
            from = nodeSigner.selfRef,
            publicKeyRaw = nodeSigner.publicKey,
            dhPublicKeyRaw = dhPublic,
            keyIssuedAtMs = issuedAt,
            signature = nodeSigner.sign(
                SessionCrypto.peerKeySigningPayload(
                    peer, nodeSigner.selfRef, nodeSigner.publicKey, dhPublic, issuedAt
                )
            ),
            sentAtMs = issuedAt
        )
        // Only this first send aborts the exchange; resend and tail failures are only logged.
        val sent = channel.sendHandshake(handshake)
        if (sent.isFailure) {
            peerKeyDeferred.cancel()
            return@coroutineScope SessionEstablishOutcome.Failed("握手帧发送失败：${sent.exceptionOrNull()?.message}")
        }
        sigLog("会话建立：已发出本机密钥材料（dh=${dhPublic.size}B sig=${handshake.signature.size}B）")

        // ④ 等对端密钥材料 —— 每 1s 未到即重发同一帧（不生成新 DH 材料），直到截止时间
        val deadline = clock() + timeoutMs
        var peerKey: PeerKeyFrame? = null
        var resends = 0
        while (clock() < deadline) {
            // Catches a collector that has already finished, including one whose own timeout
            // returned null, so the loop stops instead of resending to a subscription that is
            // gone.
            if (!peerKeyDeferred.isActive) {  // 已完成（正常取帧，或超时返回 null）
                peerKey = peerKeyDeferred.await()
                break
            }
            // Waits at most one resend interval per round and resends the same signed frame, so
            // the default 8000 ms allows roughly seven resends.
            peerKey = withTimeoutOrNull(RESEND_INTERVAL_MS) { peerKeyDeferred.await() }
            // If the collector's timeout fires during this wait, peerKey is null and one more
            // resend happens; the next round's isActive check then ends the loop.
            if (peerKey != null || clock() >= deadline) break
            resends++
            val resent = channel.sendHandshake(handshake)
            if (resent.isFailure) {
                sigLog("会话建立：第 $resends 次重发失败（${resent.exceptionOrNull()?.message}），继续尝试")
            } else {
                sigLog("会话建立：第 $resends 次重发本机密钥材料")
            }
        }
        if (peerKey == null) {
            peerKeyDeferred.cancel()
            return@coroutineScope SessionEstablishOutcome.Failed(
                "等待对端密钥材料超时（${timeoutMs}ms，已重发 $resends 次）"
            )
        }

        // ⑤ 校验对端密钥材料
        when (val v = verifyPeerKey(peerKey, peer, clock())) {
            is KeyVerification.Rejected ->
                return@coroutineScope SessionEstablishOutcome.IdentityRejected(v.detail)
            is KeyVerification.Failed ->
                return@coroutineScope SessionEstablishOutcome.Failed(v.detail)
            KeyVerification.Passed -> Unit
        }

        // ⑥ ECDH → 派生会话密钥，两端确定性一致；装入通道
        val sessionId = SessionCrypto.canonicalSessionId(
            nodeSigner.selfRef, peer, dhPublic, peerKey.dhPublicKeyRaw
        )
        val shared = try {
            SessionCrypto.agreeX25519(provider, dhPrivate, peerKey.dhPublicKeyRaw)
        } catch (e: Exception) {
            return@coroutineScope SessionEstablishOutcome.Failed("ECDH 协商失败：${e.message}")
        }
        val sessionKey = SessionCrypto.deriveSessionKey(
            sharedSecret = shared,
            sessionId = sessionId,
            selfRef = nodeSigner.selfRef,
            peerRef = peer,
            sessionSalt = saltFor(sessionId.value)
        )
        channel.installSessionKey(sessionId, peer, sessionKey)
        sigLog("会话建立完成：sessionId=$sessionId peer=${short(peer)} key=${sessionKey.size}B（已装入通道，此后信令加密传输）")

        // ⑦ 尾巴补发：装入密钥之后再间隔补发本机密钥帧，失败只记日志，不影响已建立的会话
        for (tail in 1..HANDSHAKE_TAIL_ATTEMPTS) {
            // The tail adds at least 1800 ms (3 × 600 ms) after the key is installed before
            // Established is returned.
            delay(HANDSHAKE_TAIL_INTERVAL_MS)
            if (channel.sendHandshake(handshake).isFailure) {
                sigLog("会话建立：尾巴第 $tail 次补发失败（不影响已建立的会话）")
            }
        }

        SessionEstablishOutcome.Established(sessionId = sessionId)
    }

    /** 纯校验（无副作用），直接校验解码后的密钥帧。 */
    internal fun verifyPeerKey(frame: PeerKeyFrame, expectedPeer: PeerRef, nowMs: Long): KeyVerification {
        // Size checks run first: 32 bytes each for the Ed25519 identity key and the X25519 DH key,
        // and 64 for the Ed25519 signature. Malformed frames never reach key parsing.
        if (frame.publicKeyRaw.size != 32) {
            return KeyVerification.Rejected("身份公钥长度非法：${frame.publicKeyRaw.size}B")
        }
        if (frame.dhPublicKeyRaw.size != 32) {
            return KeyVerification.Rejected("DH 公钥长度非法：${frame.dhPublicKeyRaw.size}B")
        }
        if (frame.signature.size != 64) {
            return KeyVerification.Rejected("签名长度非法：${frame.signature.size}B")
        }
        // These checks repeat the collector's filter, because verifyPeerKey is internal and can be
        // given frames that did not pass through establish.
        if (frame.to != nodeSigner.selfRef) {
            return KeyVerification.Rejected("密钥材料的收件人不是本机（to=${short(frame.to)}）")
        }
        if (frame.from != expectedPeer) {
            return KeyVerification.Rejected(
                "密钥材料的发送方不是本次对端（from=${short(frame.from)} expect=${short(expectedPeer)}）"
            )
        }
        if (!SessionCrypto.verifyIdentityBinding(frame.from, frame.publicKeyRaw)) {
            return KeyVerification.Rejected("身份绑定失败：公钥哈希与 from 不符，疑似冒充")
        }
        // The payload is rebuilt from the frame's fields in the same order establish signs them.
        // Changing any of these fields, keyIssuedAtMs included, breaks the signature.
        val payload = SessionCrypto.peerKeySigningPayload(
            frame.to, frame.from, frame.publicKeyRaw, frame.dhPublicKeyRaw, frame.keyIssuedAtMs
        )
        val identity = try {
            SessionCrypto.ed25519PublicKeyFromRaw(provider, frame.publicKeyRaw)
        } catch (e: Exception) {
            return KeyVerification.Rejected("身份公钥无法解析：${e.message}")
        }
        if (!SessionCrypto.verify(provider, identity, payload, frame.signature)) {
            return KeyVerification.Rejected("密钥材料签名验证失败（DH 公钥可能被篡改）")
        }
        // Freshness is checked only after the signature proves keyIssuedAtMs authentic. abs
        // accepts skew in either direction: with nowMs 100000, a key issued at 30000 gives a skew
        // of 70000 and fails.
        val skew = abs(nowMs - frame.keyIssuedAtMs)
        if (skew > 60_000L) {
            // A stale frame yields Failed rather than Rejected, so establish reports it as a plain
            // failure instead of IdentityRejected.
            return KeyVerification.Failed("密钥材料时间戳超出容忍窗口（偏移 ${skew}ms）")
        }
        return KeyVerification.Passed
    }

    /**
     * 会话密钥派生用的 salt：由 sessionId 派生的确定性 16 字节（两端免交换）。
     */
    private fun saltFor(sessionId: String): ByteArray {
        // SHA-256 of the fixed prefix plus sessionId yields 32 bytes, and copyOf keeps the first
        // 16. Both ends get the same salt whenever they hold the same sessionId.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("vaid-session-salt-v1|$sessionId".toByteArray(Charsets.UTF_8))
        return digest.copyOf(16)
    }

    private companion object {
        const val DEFAULT_TIMEOUT_MS = 8_000L

        /** 对端密钥材料迟 1s 未到即重发本机材料 */
        const val RESEND_INTERVAL_MS = 1_000L

        /** 协商达成后的补发份数与间隔 */
        const val HANDSHAKE_TAIL_ATTEMPTS = 3
        const val HANDSHAKE_TAIL_INTERVAL_MS = 600L
    }
}
