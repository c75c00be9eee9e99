/*
 * Runs two or three NetNode instances on loopback through a local signaling server and checks
 * session setup, app relay, liveness and reconnect. pair runs both sides of establish at once and
 * returns the shared SessionId. Later steps rely on that session: its cipher, the relay channels
 * built on it, and the heartbeat messages that carry its id. Every node is registered in nodes so
 * @After stops it before the server closes.
 */
package com.jalrano.m1

import android.app.Application
import com.jalrano.m1.contract.PeerLiveness
import com.jalrano.m1.contract.SignalingConnectionState
import com.jalrano.m1.contract.SignalingType
import com.jalrano.m1.liveness.M1HeartbeatMonitor
import com.jalrano.m1.liveness.heartbeatMessage
import com.jalrano.m1.signal.PeerKeyFrame
import com.jalrano.m1.signal.SessionCrypto
import com.jalrano.m1.signal.SessionEstablishOutcome
import com.jalrano.m1.signal.SignalCodec
import com.jalrano.m2.payload.ImageMessagePayload
import com.jalrano.m2.payload.P2pMessage
import com.jalrano.m2.payload.P2pMessageCodec
import com.jalrano.m2.payload.P2pMessageType
import com.jalrano.m2.payload.TextMessagePayload
import com.jalrano.relay.AdaptiveChannel
import com.jalrano.relay.RelayBlockedException
import com.jalrano.relay.SignalingFallbackChannel
import com.jalrano.stubs.SignalingServer
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Establish, relay, liveness and reconnect: two nodes on loopback through the signaling stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignalingSessionTest {

    private lateinit var server: SignalingServer
    private val nodes = mutableListOf<NetNode>()

    @Before
    fun start() {
        server = SignalingServer.start()
    }

    @After
    fun stop() {
        nodes.forEach { it.stop() }
        server.close()
    }

    private fun node() = NetNode().also { nodes += it; it.connect() }

    /** Both sides establish; returns the session id after checking both agree. */
    private suspend fun pair(a: NetNode, b: NetNode): com.jalrano.m1.contract.SessionId {
        // establish waits for the peer's key frame, so the two calls must overlap; b's call runs
        // on a's scope.
        val fromB = a.scope.async { b.establish(a) }
        val fromA = a.establish(b)
        val other = fromB.await()
        assertTrue("$fromA", fromA is SessionEstablishOutcome.Established)
        // Equal outcomes mean both sides derived the same session id.
        assertEquals(fromA, other)
        return (fromA as SessionEstablishOutcome.Established).sessionId
    }

    @Test
    fun establishGivesOneKeyAndRefusesForgedKeyFrame() = runBlocking<Unit> {
        val a = node()
        val b = node()
        val sid = pair(a, b)
        // the same key on both sides: what A seals, B opens
        val aad = SessionCrypto.buildAssociatedData(sid, a.self, b.self, 1L)
        val sealed = a.channel.sessionCipher()!!.seal("k".toByteArray(), aad)
        assertArrayEquals("k".toByteArray(), b.channel.sessionCipher()!!.open(sealed, aad))

        // a relay that swaps A's DH key (signed by someone else) is caught
        val c = node()
        // c starts establishing with a and waits for a key frame that claims to come from a.
        val waiting = c.scope.async { c.establish(a) }
        // The 200 ms delay lets c's request go out first, so the forged frame arrives while c is
        // waiting.
        delay(200)
        val attacker = SessionCrypto.generateEd25519KeyPair(null)
        val dh = SessionCrypto.x25519RawFromPublicKey(SessionCrypto.generateX25519KeyPair(null).public)
        val now = System.currentTimeMillis()
        // The payload names a's real identity key and a fresh DH key, so only the signature, made
        // by the other key pair, gives the frame away.
        val payload = SessionCrypto.peerKeySigningPayload(c.self, a.self, a.identity.publicKey, dh, now)
        val forged = PeerKeyFrame(
            c.self, a.self, a.identity.publicKey, dh, now,
            SessionCrypto.sign(null, attacker.private, payload), now,
        )
        // The frame is fed straight into c's channel as if it came from the server.
        c.channel.handleIncoming(SignalCodec.encode(forged)!!)
        assertTrue(waiting.await() is SessionEstablishOutcome.IdentityRejected)
    }

    @Test
    fun appRelayCrossesAndPolicyRefuses() = runBlocking<Unit> {
        val a = node()
        val b = node()
        val sid = pair(a, b)
        // before any punch the route has only the relay, as VaidApplication.startSession wires it
        val routeA = AdaptiveChannel(b.self).apply { attachRelay(SignalingFallbackChannel(a.channel, sid, a.self, b.self)) }
        val routeB = AdaptiveChannel(a.self).apply { attachRelay(SignalingFallbackChannel(b.channel, sid, b.self, a.self)) }
        assertEquals(AdaptiveChannel.Mode.RELAY, routeA.mode.value)
        val text = P2pMessageCodec.encode(
            P2pMessage(P2pMessageType.TEXT_MESSAGE, a.self, System.currentTimeMillis(), TextMessagePayload("hello", "m1")),
        )!!.toByteArray()
        // The receiver subscribes before the send, and the 100 ms delay gives it time to do so.
        val got = b.scope.async { withTimeout(5_000) { routeB.incoming().first() } }
        delay(100)
        routeA.send(text).getOrThrow()
        assertArrayEquals(text, got.await())

        val image = P2pMessageCodec.encode(
            P2pMessage(P2pMessageType.IMAGE_MSG, a.self, System.currentTimeMillis(), ImageMessagePayload("t1", "a.jpg", 10)),
        )!!.toByteArray()
        // Image messages are refused by the relay policy, even though the text message above
        // passed.
        assertTrue(routeA.send(image).exceptionOrNull() is RelayBlockedException)
        // A 2000-byte frame is refused by the relay too.
        assertTrue(routeA.send(ByteArray(2000)).exceptionOrNull() is RelayBlockedException)
    }

    @Test
    fun livenessAliveThenClosedWhenPeerStops() = runBlocking<Unit> {
        val a = node()
        val b = node()
        val sid = pair(a, b)
        // each side pings the other and counts what arrives from it, as startSession / runSignalingLoop do
        fun monitor(n: NetNode, peer: NetNode) = M1HeartbeatMonitor(
            n.channel, n.scope, { n.self }, { p, at -> heartbeatMessage(sid.value, n.self, p, at) },
            heartbeatIntervalMs = 200, suspectMs = 700, timeoutMs = 1_200, tickMs = 100,
        ).also { m ->
            n.scope.launch { n.channel.incoming().filter { it.from == peer.self }.collect { m.noteInbound(peer.self) } }
        }
        val ma = monitor(a, b)
        val mb = monitor(b, a)
        ma.watch(b.self)
        mb.watch(a.self)
        val heard = a.scope.async {
            withTimeout(3_000) { a.channel.incoming().first { it.type == SignalingType.HEARTBEAT } }
        }
        assertEquals(b.self, heard.await().from)
        // One second is longer than the suspect window, so ALIVE here means heartbeats kept
        // arriving the whole time.
        delay(1_000)
        assertEquals(PeerLiveness.ALIVE, ma.liveness(b.self).value)
        // b stops pinging a, so a hears nothing more and must move to CLOSED within the timeout.
        mb.unwatch(a.self)
        withTimeout(3_000) { ma.liveness(b.self).first { it == PeerLiveness.CLOSED } }
    }

    @Test
    fun reconnectsAfterAFailedAttempt() = runBlocking<Unit> {
        val a = node()
        // Closing the server drops the node's socket, so the node moves to LOST.
        server.close()
        a.awaitState(SignalingConnectionState.LOST, 5_000)
        // the first attempt (after 5 s) finds no server and must not end the retries
        a.awaitState(SignalingConnectionState.CONNECTING, 7_000)
        a.awaitState(SignalingConnectionState.LOST, 5_000)
        // The server comes back only after a failed attempt; the 15 s budget allows for the wait
        // before the next retry.
        server = SignalingServer.start()
        a.awaitState(SignalingConnectionState.CONNECTED, 15_000)
    }
}
