/*
 * Builds one node's networking stack for tests: an identity in its own temp directory, a WSS
 * signaling channel, and a hole-punch engine that shares that channel. connect must be called
 * before establish or punch, because both run over the channel. punch needs a session id from a
 * finished establish, because the direct channel factory takes its cipher from
 * channel.sessionCipher(). stop closes the channel, cancels the scope and deletes the directory.
 */
package com.jalrano.m1

import com.jalrano.m0.BuildConfig
import com.jalrano.m1.contract.M1Params
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.PunchOutcome
import com.jalrano.m1.contract.SessionId
import com.jalrano.m1.contract.SignalingConnectionState
import com.jalrano.m1.identity.IdentityRoot
import com.jalrano.m1.punch.ManualHolePunchEngine
import com.jalrano.m1.punch.UdpDirectChannelFactory
import com.jalrano.m1.punch.UdpPunchTransport
import com.jalrano.m1.signal.OkHttpWssTransport
import com.jalrano.m1.signal.SessionEstablishOutcome
import com.jalrano.m1.signal.SessionEstablisher
import com.jalrano.m1.signal.SignalingTransport
import com.jalrano.m1.signal.WssSignalingChannel
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * One phone's networking parts, built the way VaidApplication builds them: IdentityRoot over the
 * key store, WssSignalingChannel(OkHttpWssTransport()) to BuildConfig's endpoint, SessionEstablisher,
 * and ManualHolePunchEngine with UdpPunchTransport / UdpDirectChannelFactory and the default STUN names.
 */
class NetNode(
    private val localAddresses: List<String> = listOf("127.0.0.1"),
    transport: SignalingTransport = OkHttpWssTransport(),
) {
    /**
     * SupervisorJob keeps one failed child coroutine, such as a test's async, from cancelling the
     * channel's other work on this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val bc = BouncyCastleProvider()
    /**
     * Each node gets a fresh directory, so each one creates its own identity key and distinct
     * PeerRef.
     */
    private val dir: File = Files.createTempDirectory("node").toFile()
    val identity = IdentityRoot(File(dir, "identity"), bc)
    val self: PeerRef get() = identity.selfRef
    val channel = WssSignalingChannel(
        transport, identity, BuildConfig.SIGNALING_ENDPOINT, scope = scope, provider = bc,
    )
    /**
     * The last lambda supplies the host addresses offered as local candidates; an empty list
     * leaves only STUN-derived candidates.
     */
    val engine = ManualHolePunchEngine(
        UdpPunchTransport(),
        UdpDirectChannelFactory({ channel.sessionCipher() }, scope, { identity.selfRef }),
        { identity.selfRef },
        M1Params.DEFAULT_STUN_SERVERS,
        { null },
        { localAddresses },
    )

    fun connect() = runBlocking {
        channel.connect().getOrThrow()
        // check throws IllegalStateException if connect succeeded but the state is anything other
        // than CONNECTED.
        check(channel.connectionState().value == SignalingConnectionState.CONNECTED)
    }

    suspend fun establish(peer: NetNode): SessionEstablishOutcome =
        SessionEstablisher(identity, bc).establish(channel, peer.self)

    suspend fun punch(sessionId: SessionId, peer: NetNode): PunchOutcome =
        engine.punch(sessionId, peer.self, channel)

    /**
     * Suspends until the state flow emits the given state; past ms it throws
     * TimeoutCancellationException and fails the test.
     */
    suspend fun awaitState(state: SignalingConnectionState, ms: Long) =
        withTimeout(ms) { channel.connectionState().first { it == state } }

    /**
     * The channel is closed while its scope is still alive, then the scope is cancelled, then the
     * identity files are removed.
     */
    fun stop() {
        runBlocking { channel.close() }
        scope.cancel()
        dir.deleteRecursively()
    }
}
