/*
 * Runs an encrypted file transfer between two FileTransferEngine instances over loopback, then
 * repeats it with one frame corrupted. Both sides hold a SessionCipher with the same random key.
 * The sealer puts the 12-byte nonce in front of each ciphertext, and the opener splits the blob
 * back apart before decrypting. The receiver binds port 0, and the sender learns the real port
 * from boundPort.
 */
package com.jalrano.data

import android.app.Application
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.signal.SessionCipher
import com.jalrano.m1.signal.SessionCrypto
import com.jalrano.m3.file.FileTransferEngine
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import kotlin.random.Random

/** Two file engines on loopback, sealed with the session cipher the way VaidApplication wires them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileTransferTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val root = RuntimeEnvironment.getApplication().filesDir
    private val sender = FileTransferEngine(File(root, "a_media"), scope)
    private val receiver = FileTransferEngine(File(root, "b_media"), scope)

    @After fun stop() { receiver.stopReceiver(); scope.cancel() }

    @Test
    fun fileCrossesLoopbackAndATamperedFrameIsRefused() = runBlocking {
        val key = Random.nextBytes(32)
        val cipherA = SessionCipher(null, key)
        val cipherB = SessionCipher(null, key)
        val opener = openerFor(cipherB, self = PEER_B, peer = PEER_A)
        // Port 0 lets the system choose a free port, which is why the test reads it back with
        // boundPort.
        assertTrue(receiver.startReceiver(port = 0) { opener }.isSuccess)
        val port = receiver.boundPort()!!

        val bytes = Random.nextBytes(150_000) // three 64 KB frames
        val src = File(root, "photo.jpg").apply { writeBytes(bytes) }
        val sealer = sealerFor(cipherA, self = PEER_A, peer = PEER_B)
        assertTrue(sender.sendFile(src, "img-1", "127.0.0.1", port, sealer).isSuccess)
        assertArrayEquals(bytes, receiver.receivedFile("img-1", "photo.jpg").readBytes())

        var frames = 0
        // Wraps the real sealer and adds one to the last byte of the second sealed frame. The
        // first frame still passes, so the failure comes partway through the file.
        val tampering = FileTransferEngine.FrameSealer { plain ->
            sealer.seal(plain).also { if (++frames == 2) it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        }
        assertTrue(sender.sendFile(src, "img-2", "127.0.0.1", port, tampering).isFailure)
        // A refused frame must leave neither a finished file nor a leftover .part file in the
        // receiver's directory.
        assertFalse(receiver.receivedFile("img-2", "photo.jpg").exists())
        assertTrue(File(root, "b_media").listFiles()!!.none { it.name.endsWith(".part") })
    }

    private fun sealerFor(c: SessionCipher, self: PeerRef, peer: PeerRef) = FileTransferEngine.FrameSealer { plain ->
        val sealed = c.seal(plain, c.directAad(self, peer))
        sealed.nonce + sealed.ciphertext
    }

    /**
     * Blobs shorter than 29 bytes return null without reaching the cipher. The sealer
     * authenticates with directAad(self, peer) and the opener with directAad(peer, self). Because
     * the receiver's self and peer are swapped, both compute the same AAD with the sender first.
     */
    private fun openerFor(c: SessionCipher, self: PeerRef, peer: PeerRef) = FileTransferEngine.FrameOpener { blob ->
        if (blob.size < 29) null
        else c.open(SessionCrypto.Sealed(blob.copyOfRange(0, 12), blob.copyOfRange(12, blob.size)), c.directAad(peer, self))
    }
}
