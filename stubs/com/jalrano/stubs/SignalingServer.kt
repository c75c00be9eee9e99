/*
 * Stand-in for the signaling server (BuildConfig.SIGNALING_ENDPOINT, wss://signaling.example:8443/):
 * a TLS WebSocket relay speaking the app's own wire format, SignalCodec. A socket's HELLO is checked
 * (Ed25519 signature over SessionCrypto.helloSigningPayload) and the socket is bound to the sender's
 * PeerRef, answered with HELLO_ACK; a bad signature gets ErrorFrame(AUTH_REJECTED) and the socket is
 * closed. PEER_KEY and RELAY frames go on to the socket bound to `to` (ErrorFrame(PEER_UNREACHABLE)
 * when there is none). Anything else, or anything before HELLO, gets ErrorFrame(MALFORMED_FRAME).
 *
 * It listens where the endpoint's host name resolves (the test JVM's hosts file points it at a
 * loopback address) and serves the certificate in the JVM's trust store
 * (-Djavax.net.ssl.trustStore, a key store the build makes with keytool), so the app's default
 * OkHttp client trusts it.
 */
package com.jalrano.stubs

import com.jalrano.m0.BuildConfig
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.signal.ErrorFrame
import com.jalrano.m1.signal.HelloAckFrame
import com.jalrano.m1.signal.HelloFrame
import com.jalrano.m1.signal.PeerKeyFrame
import com.jalrano.m1.signal.RelayFrame
import com.jalrano.m1.signal.SessionCrypto
import com.jalrano.m1.signal.SignalCodec
import com.jalrano.m1.signal.WireErrorCode
import com.jalrano.m1.signal.WireFrame
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class SignalingServer private constructor(private val server: MockWebServer) : Closeable {

    /** Open sockets by the PeerRef their HELLO proved. */
    private val bound = ConcurrentHashMap<String, WebSocket>()

    override fun close() = server.shutdown()

    /** One WebSocket connection; [ref] is set by a valid HELLO. */
    private inner class Connection : WebSocketListener() {
        @Volatile
        private var ref: PeerRef? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = SignalCodec.decode(text)
            val self = ref
            when {
                frame is HelloFrame -> hello(webSocket, frame)
                frame == null -> error(webSocket, WireErrorCode.MALFORMED_FRAME, "undecodable frame")
                self == null -> error(webSocket, WireErrorCode.MALFORMED_FRAME, "HELLO first")
                frame is PeerKeyFrame -> forward(webSocket, self, frame.from, frame.to, text)
                frame is RelayFrame -> forward(webSocket, self, frame.from, frame.to, text)
                else -> error(webSocket, WireErrorCode.MALFORMED_FRAME, "unexpected ${frame::class.simpleName}")
            }
        }

        private fun hello(webSocket: WebSocket, frame: HelloFrame) {
            val valid = frame.algorithm == "Ed25519" && runCatching {
                SessionCrypto.verify(
                    null,
                    SessionCrypto.ed25519PublicKeyFromRaw(null, frame.publicKeyRaw),
                    SessionCrypto.helloSigningPayload(frame.publicKeyRaw, frame.dhPublicKeyRaw, frame.sentAtMs),
                    frame.signature,
                )
            }.getOrDefault(false)
            if (!valid) {
                error(webSocket, WireErrorCode.AUTH_REJECTED, "HELLO signature refused")
                webSocket.close(POLICY_VIOLATION, "auth rejected")
                return
            }
            val peer = PeerRef.fromPublicKey(frame.publicKeyRaw)
            ref = peer
            bound[peer.value] = webSocket
            send(webSocket, HelloAckFrame(serverTimeMs = now(), sentAtMs = now()))
        }

        private fun forward(webSocket: WebSocket, self: PeerRef, from: PeerRef, to: PeerRef, text: String) {
            if (from != self) {
                error(webSocket, WireErrorCode.MALFORMED_FRAME, "from is not this socket's peer")
                return
            }
            val target = bound[to.value]
            if (target == null || !target.send(text)) {
                error(webSocket, WireErrorCode.PEER_UNREACHABLE, "peer ${to.value} is not connected")
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = unbind(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = unbind(webSocket)

        private fun unbind(webSocket: WebSocket) {
            ref?.let { bound.remove(it.value, webSocket) }
        }
    }

    private fun error(webSocket: WebSocket, code: WireErrorCode, detail: String) =
        send(webSocket, ErrorFrame(code, detail, now()))

    private fun send(webSocket: WebSocket, frame: WireFrame) {
        SignalCodec.encode(frame)?.let(webSocket::send)
    }

    private fun now() = System.currentTimeMillis()

    companion object {
        private const val POLICY_VIOLATION = 1008

        /** Starts the server on [endpoint]'s host (as the JVM resolves it) and port. */
        fun start(endpoint: String = BuildConfig.SIGNALING_ENDPOINT): SignalingServer {
            val uri = URI(endpoint)
            val server = MockWebServer()
            val stub = SignalingServer(server)
            server.useHttps(tlsContext().socketFactory, false)
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(stub.Connection())
            }
            server.start(InetAddress.getByName(uri.host), uri.port)
            return stub
        }

        /** TLS with the key and certificate of the key store the JVM trusts. */
        private fun tlsContext(): SSLContext {
            val path = checkNotNull(System.getProperty("javax.net.ssl.trustStore")) { "no -Djavax.net.ssl.trustStore" }
            val password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, password) }.keyManagers
            return SSLContext.getInstance("TLS").apply { init(managers, null, null) }
        }
    }
}
