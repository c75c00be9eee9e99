/*
 * Checks the app's own network clients against the local STUN and signaling servers, using the
 * endpoints the build config holds. The NAT probe must classify loopback as endpoint-independent
 * mapping. The signaling channel must accept hellos signed by a real IdentityRoot and reject one
 * whose signature has a single byte changed. Each server is opened with use, so it closes even
 * when an assertion fails.
 */
package com.jalrano.stubs

import android.app.Application
import com.jalrano.m0.BuildConfig
import com.jalrano.m1.contract.HolePunchForecast
import com.jalrano.m1.contract.NatMappingBehavior
import com.jalrano.m1.contract.NodeSigner
import com.jalrano.m1.contract.SignalingConnectionState
import com.jalrano.m1.identity.IdentityRoot
import com.jalrano.m1.probe.UdpNatProbe
import com.jalrano.m1.probe.UdpStunTransport
import com.jalrano.m1.signal.OkHttpWssTransport
import com.jalrano.m1.signal.WssSignalingChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The outside hosts' stand-ins (stubs/) as the app's own classes reach them, through the names the code holds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetStubsTest {

    @Test
    fun natProbeClassifiesAgainstTheTwoStunServers() = runBlocking {
        StunServer.start().use {
            val result = UdpNatProbe(UdpStunTransport()).probe()
            // Without a NAT in the way, both STUN servers report the same mapped endpoint, which
            // the probe reads as endpoint-independent mapping.
            assertEquals(NatMappingBehavior.ENDPOINT_INDEPENDENT, result.mapping)
            assertEquals(HolePunchForecast.LIKELY, result.forecast)
            assertTrue(result.publicEndpoint!!.startsWith("127.0.0.1:"))
        }
    }

    @Test
    fun signalingAcceptsSignedHellosAndRefusesABadSignature() = runBlocking {
        val bc = BouncyCastleProvider()
        // The three identities live in separate subdirectories of the app's files dir, so each one
        // gets its own key.
        val dir = RuntimeEnvironment.getApplication().filesDir
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        fun channel(signer: NodeSigner) =
            WssSignalingChannel(OkHttpWssTransport(), signer, BuildConfig.SIGNALING_ENDPOINT, scope = scope, provider = bc)
        SignalingServer.start().use {
            val a = channel(IdentityRoot(File(dir, "a"), bc))
            val b = channel(IdentityRoot(File(dir, "b"), bc))
            assertTrue(a.connect().isSuccess)
            assertTrue(b.connect().isSuccess)
            assertEquals(SignalingConnectionState.CONNECTED, b.connectionState().value)

            val root = IdentityRoot(File(dir, "c"), bc)
            // Kotlin delegation forwards every NodeSigner member to root except sign, which is
            // overridden below.
            val forger = channel(object : NodeSigner by root {
                // Adding 1 to the first signature byte is enough to make verification fail on the
                // server.
                override suspend fun sign(payload: ByteArray) = root.sign(payload).also { it[0] = (it[0] + 1).toByte() }
            })
            // connect runs in the background, and the test watches the state flow for the
            // rejection instead of waiting for connect's result.
            scope.launch { forger.connect() }
            withTimeout(5_000) { forger.connectionState().first { it == SignalingConnectionState.AUTH_REJECTED } }
        }
        // Cancelling the shared scope stops the channels' background work after the server has
        // closed.
        scope.cancel()
    }
}
