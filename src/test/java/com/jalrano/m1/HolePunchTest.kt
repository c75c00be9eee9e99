/*
 * Runs the full path for a phone pair: session establishment over signaling, a UDP hole punch with
 * one side 0.7 s late, and then an AdaptiveChannel that sends over the direct channel and falls
 * back to the relay. Each test starts a local signaling server and STUN server, and builds NetNode
 * instances, which are stopped in @After. punchPair decides the candidate type through the host
 * addresses it is given: loopback addresses lead to HOST candidates, and none lead to
 * server-reflexive ones found through STUN.
 */
package com.jalrano.m1

import android.app.Application
import com.jalrano.m1.contract.CandidateType
import com.jalrano.m1.contract.PunchOutcome
import com.jalrano.m1.punch.UdpDirectChannel
import com.jalrano.m1.signal.SessionEstablishOutcome
import com.jalrano.m2.payload.P2pMessage
import com.jalrano.m2.payload.P2pMessageCodec
import com.jalrano.m2.payload.P2pMessageType
import com.jalrano.m2.payload.TextMessagePayload
import com.jalrano.relay.AdaptiveChannel
import com.jalrano.relay.SignalingFallbackChannel
import com.jalrano.stubs.SignalingServer
import com.jalrano.stubs.StunServer
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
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

/** Establish, then punch with the second side 0.7 s late, then the encrypted direct channel. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HolePunchTest {

    private lateinit var server: SignalingServer
    private lateinit var stun: StunServer
    private val nodes = mutableListOf<NetNode>()

    @Before
    fun start() {
        server = SignalingServer.start()
        stun = StunServer.start()
    }

    @After
    fun stop() {
        nodes.forEach { it.stop() }
        stun.close()
        server.close()
    }

    private fun node(hostAddresses: List<String>) = NetNode(hostAddresses).also { nodes += it; it.connect() }

    /** establish as connectEstablishAndPunch does, then punch; [b] starts 0.7 s after [a]. */
    private fun punchPair(hostAddresses: List<String>, expected: CandidateType) = runBlocking {
        val a = node(hostAddresses)
        val b = node(hostAddresses)
        // Both sides must run establish at the same time, so b's runs on its own scope while a's
        // runs on this coroutine.
        val est = a.scope.async { b.establish(a) }
        val sid = (a.establish(b) as SessionEstablishOutcome.Established).sessionId
        assertTrue(est.await() is SessionEstablishOutcome.Established)
        // The 700 ms delay means a starts sending probes before b is listening; the punch must
        // still succeed on both sides.
        val late = b.scope.async { delay(700); b.punch(sid, a) }
        val outA = a.punch(sid, b)
        val outB = late.await()
        assertTrue("$outA", outA is PunchOutcome.Success)
        assertTrue("$outB", outB is PunchOutcome.Success)
        val linkA = (outA as PunchOutcome.Success).link
        val linkB = (outB as PunchOutcome.Success).link
        // The candidate a picked for b must equal the one b picked for itself, which shows that
        // both ends agree on one path.
        assertEquals(expected, linkA.selectedRemoteCandidate)
        assertEquals(expected, linkB.selectedLocalCandidate)
        val directA = linkA.channelHandle as UdpDirectChannel
        val directB = linkB.channelHandle as UdpDirectChannel

        // routes as startSession + wireDirect attach them: relay first, then the direct channel
        var skewMs = 0L
        // The clock adds skewMs, so the test can make the direct channel look stale without really
        // waiting.
        val routeA = AdaptiveChannel(b.self, clock = { System.currentTimeMillis() + skewMs })
        routeA.attachRelay(SignalingFallbackChannel(a.channel, sid, a.self, b.self))
        // The freshness lambda reports when the direct channel last heard from the peer, and
        // routeA compares it with its clock.
        routeA.attachDirect(directA) { directA.lastInboundAtMs }
        val routeB = AdaptiveChannel(a.self)
        routeB.attachRelay(SignalingFallbackChannel(b.channel, sid, b.self, a.self))
        routeB.attachDirect(directB) { directB.lastInboundAtMs }
        val msg = P2pMessageCodec.encode(
            P2pMessage(P2pMessageType.TEXT_MESSAGE, a.self, System.currentTimeMillis(), TextMessagePayload("hi", "m1")),
        )!!.toByteArray()

        // a frame crosses the encrypted direct channel
        assertEquals(AdaptiveChannel.Mode.DIRECT, routeA.mode.value)
        // The collector starts before the send, and the 100 ms delay gives it time to subscribe,
        // so the frame is not lost.
        val direct = b.scope.async { withTimeout(3_000) { directB.incoming().first() } }
        delay(100)
        routeA.send(msg).getOrThrow()
        assertArrayEquals(msg, direct.await())

        // nothing heard on direct for over a minute: the same message goes by relay
        skewMs = AdaptiveChannel.DIRECT_FRESH_WINDOW_MS + 1_000
        // refreshMode reads the skewed clock again; the last inbound time is now older than the
        // fresh window, so the mode drops to RELAY.
        routeA.refreshMode()
        assertEquals(AdaptiveChannel.Mode.RELAY, routeA.mode.value)
        val relayed = b.scope.async { withTimeout(5_000) { routeB.incoming().first() } }
        delay(100)
        routeA.send(msg).getOrThrow()
        assertArrayEquals(msg, relayed.await())
        routeA.close()
        routeB.close()
    }

    @Test
    fun hostCandidatesPunchAndCarryFrames() = punchPair(listOf("127.0.0.1"), CandidateType.HOST)

    @Test
    fun serverReflexiveCandidatesPunch() = punchPair(emptyList(), CandidateType.SERVER_REFLEXIVE)
}
