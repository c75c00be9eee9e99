/*
 * Stand-in for the other user's phone (a device), for tests of the chat.
 *
 * It runs the app's own classes the way a second installation of the app does: its own
 * [IdentityRoot] under [dir], a [WssSignalingChannel] to the signaling server at [endpoint],
 * the [SessionEstablisher] key exchange, a [ManualHolePunchEngine] punch against [stunServers],
 * and one [AdaptiveChannel] (direct leg + signaling relay leg) carrying a [P2pMessageLink].
 * On that link it answers as the other user's phone does: every text with an id gets its
 * DELIVERY_ACK; and it sends texts, images (file over TCP to [FileTransferEngine.DEFAULT_PORT]
 * of the punched address, then IMAGE_MSG), profile, signed order requests and decisions, and
 * payment receipts. Everything it receives is kept in [received].
 */
package com.jalrano.stubs

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.PunchOutcome
import com.jalrano.m1.identity.IdentityRoot
import com.jalrano.m1.punch.DirectChannel
import com.jalrano.m1.punch.ManualHolePunchEngine
import com.jalrano.m1.punch.UdpDirectChannel
import com.jalrano.m1.punch.UdpDirectChannelFactory
import com.jalrano.m1.punch.UdpPunchTransport
import com.jalrano.m1.signal.OkHttpWssTransport
import com.jalrano.m1.signal.SessionEstablishOutcome
import com.jalrano.m1.signal.SessionEstablisher
import com.jalrano.m1.signal.WssSignalingChannel
import com.jalrano.m2.payload.DeliveryAckPayload
import com.jalrano.m2.payload.ImageMessagePayload
import com.jalrano.m2.payload.OrderDecisionPayload
import com.jalrano.m2.payload.OrderRequestPayload
import com.jalrano.m2.payload.P2pMessage
import com.jalrano.m2.payload.P2pMessageCodec
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.payload.P2pMessageType
import com.jalrano.m2.payload.P2pPayload
import com.jalrano.m2.payload.P2pSigningPayload
import com.jalrano.m2.payload.PaymentReceiptPayload
import com.jalrano.m2.payload.ProfilePayload
import com.jalrano.m2.payload.TextMessagePayload
import com.jalrano.m3.file.FileTransferEngine
import com.jalrano.relay.AdaptiveChannel
import com.jalrano.relay.SignalingFallbackChannel
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.bouncycastle.jce.provider.BouncyCastleProvider

class PeerPhone(
    dir: File,
    private val endpoint: String,
    private val stunServers: List<String>,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val provider = BouncyCastleProvider()
    private val identity = IdentityRoot(File(dir, "identity"), provider)
    private val signaling = WssSignalingChannel(OkHttpWssTransport(), identity, endpoint, scope = scope, provider = provider)
    private val mediaDir = File(dir, "media").apply { mkdirs() }

    val ref: PeerRef get() = identity.selfRef

    /** Messages from the app, in arrival order. */
    val received = CopyOnWriteArrayList<P2pMessage>()

    @Volatile var link: P2pMessageLink? = null
        private set
    private var app: PeerRef? = null
    private var udp: UdpDirectChannel? = null
    private var route: AdaptiveChannel? = null

    /**
     * Pairs with the app whose ref is [appRef]: signaling, key exchange, relay leg, then the punch
     * (both sides punch; the app answers the key frame on its own). Returns the punch outcome.
     */
    suspend fun pair(appRef: PeerRef): PunchOutcome {
        signaling.connect().getOrThrow()
        val setup = SessionEstablisher(identity, provider).establish(signaling, appRef)
        val id = (setup as? SessionEstablishOutcome.Established)?.sessionId
            ?: error("key exchange failed: $setup")
        val r = AdaptiveChannel(appRef)
        r.attachRelay(SignalingFallbackChannel(signaling, id, ref, appRef))
        app = appRef
        route = r
        val l = P2pMessageLink(r, appRef, ref)
        link = l
        scope.launch { l.incoming().collect { m -> received += m; answer(l, m) } }
        val engine = ManualHolePunchEngine(
            UdpPunchTransport(),
            UdpDirectChannelFactory({ signaling.sessionCipher() }, scope, { ref }),
            { ref },
            stunServers,
        )
        val outcome = engine.punch(id, appRef, signaling)
        if (outcome is PunchOutcome.Success) {
            val ch = outcome.link.channelHandle as DirectChannel
            udp = ch as? UdpDirectChannel
            r.attachDirect(ch) { udp?.lastInboundAtMs ?: System.currentTimeMillis() }
        }
        return outcome
    }

    /** A phone acks every text that carries an id. */
    private suspend fun answer(l: P2pMessageLink, m: P2pMessage) {
        val p = m.payload
        if (p is TextMessagePayload && p.messageId != null) {
            l.send(l.newMessage(P2pMessageType.DELIVERY_ACK, DeliveryAckPayload(p.messageId!!)))
        }
    }

    private fun requireLink(): P2pMessageLink = link ?: error("not paired")

    /**
     * Sends a text; with [untilAcked], like the app's own resend loop, sends it again until its
     * DELIVERY_ACK is back (a chat acks every text; the pairing screen's test receiver does not).
     */
    suspend fun sendText(
        text: String,
        messageId: String = "p" + UUID.randomUUID().toString().take(8),
        untilAcked: Boolean = false,
    ): Result<Unit> {
        val l = requireLink()
        fun acks() = received.count { (it.payload as? DeliveryAckPayload)?.messageId == messageId }
        val before = acks()
        repeat(TEXT_TRIES) {
            l.send(l.newMessage(P2pMessageType.TEXT_MESSAGE, TextMessagePayload(text, messageId))).onFailure { return Result.failure(it) }
            if (!untilAcked) return Result.success(Unit)
            val acked = withTimeoutOrNull(RESEND_MS) {
                while (acks() == before) delay(20)
            }
            if (acked != null) return Result.success(Unit)
        }
        return Result.failure(IllegalStateException("no DELIVERY_ACK for $messageId"))
    }

    suspend fun sendProfile(nickname: String): Result<Unit> =
        requireLink().let { it.send(it.newMessage(P2pMessageType.PROFILE_UPDATE, ProfilePayload(nickname))) }

    /** The payee receipt a paying phone sends after its payment went through. */
    suspend fun sendReceipt(orderId: String, amountFen: Long, feeFen: Long, kind: String): Result<Unit> =
        requireLink().let {
            it.send(
                it.newMessage(
                    P2pMessageType.PAYMENT_RECEIPT,
                    PaymentReceiptPayload(orderId, amountFen, amountFen - feeFen, feeFen, kind = kind),
                ),
            )
        }

    /** Sends [file] over the direct file channel, then its IMAGE_MSG. */
    suspend fun sendImage(file: File): Result<Unit> {
        val l = requireLink()
        val cipher = signaling.sessionCipher() ?: error("no session key")
        val self = ref
        val peer = app!!
        val host = udp?.currentRemoteAddress()?.substringBeforeLast(':') ?: error("no direct link")
        val transferId = UUID.randomUUID().toString()
        FileTransferEngine(mediaDir, scope).sendFile(
            file, transferId, host.trim('[', ']'),
            sealer = { plain -> cipher.seal(plain, cipher.directAad(self, peer)).let { it.nonce + it.ciphertext } },
        ).getOrThrow()
        return l.send(l.newMessage(P2pMessageType.IMAGE_MSG, ImageMessagePayload(transferId, file.name, file.length())))
    }

    /** Signed order request, as the buyer's phone sends it. */
    suspend fun sendOrder(amountFen: Long, note: String?): String {
        val orderId = UUID.randomUUID().toString()
        sendSigned(OrderRequestPayload(orderId, "CHAT-DIRECT", amountFen, "CNY", note)).getOrThrow()
        return orderId
    }

    /** Signed accept / reject, as the seller's phone sends it. */
    suspend fun decide(orderId: String, accepted: Boolean): Result<Unit> =
        sendSigned(OrderDecisionPayload(orderId, accepted))

    private suspend fun sendSigned(payload: P2pPayload): Result<Unit> {
        val l = requireLink()
        val ts = System.currentTimeMillis()
        val canonical = P2pSigningPayload.build(
            type = payload.type,
            from = ref.value,
            to = app!!.value,
            payloadJson = P2pMessageCodec.payloadCanonicalJson(payload),
            issuedAtMs = ts,
        )
        return l.send(l.newMessage(payload.type, payload, identity.sign(canonical), ts))
    }

    private companion object {
        const val TEXT_TRIES = 6
        const val RESEND_MS = 1_000L
    }

    suspend fun close() {
        runCatching { route?.close() }
        scope.cancel()
    }
}
