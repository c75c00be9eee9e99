/*
 * Runs a profile push between two nodes inside one process. Node A uses the process-wide
 * M2Database and node B a separate Room file, and each has its own FileTransferEngine and avatar
 * directory. A sets its nickname and avatar through SelfProfile. ProfileSync.push then sends a
 * ProfilePayload over a PipeChannel and the avatar over loopback, sealed with a shared cipher. B's
 * ProfileSync.onIncoming stores both so ContactBook can show them, and the finally block tears
 * everything down even when an assertion fails.
 */
package com.jalrano.data

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.room.Room
import com.jalrano.m1.signal.SessionCipher
import com.jalrano.m1.signal.SessionCrypto
import com.jalrano.m2.db.M2Database
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.payload.ProfilePayload
import com.jalrano.m3.file.FileTransferEngine
import com.jalrano.profile.ContactBook
import com.jalrano.profile.ProfileSync
import com.jalrano.profile.SelfProfile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import kotlin.random.Random

/** Node A pushes its nickname and avatar; node B takes them in and shows them through ContactBook. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfileSyncTest {

    @Test
    fun pushedProfileIsStoredByTheSecondNode() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val cipher = SessionCipher(null, Random.nextBytes(32))
        // A separate file name, so B's contacts are stored apart from A's.
        val nodeB = Room.databaseBuilder(ctx, M2Database::class.java, "node-b.db").build()
        val filesA = FileTransferEngine(File(ctx.filesDir, "a_media"), scope)
        val filesB = FileTransferEngine(File(ctx.filesDir, "b_media"), scope)
        try {
            // Opens frames with directAad(PEER_A, PEER_B), matching the sealer below, since A
            // sends and B receives.
            filesB.startReceiver { FileTransferEngine.FrameOpener { blob ->
                cipher.open(SessionCrypto.Sealed(blob.copyOfRange(0, 12), blob.copyOfRange(12, blob.size)), cipher.directAad(PEER_A, PEER_B))
            } }

            val self = SelfProfile(ctx)
            // The nickname is stored trimmed, and setNickname returns the trimmed value.
            assertEquals("Alice", self.setNickname("  Alice "))
            val src = File(ctx.cacheDir, "pick.png")
            // A 400 × 300 red PNG stands in for the picked image.
            src.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            assertTrue(self.setAvatar(Uri.fromFile(src)))
            // inJustDecodeBounds reads only the width and height. Both must equal AVATAR_PX, so
            // the non-square source became a square avatar.
            val saved = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                .also { BitmapFactory.decodeFile(self.get().avatarFile!!.path, it) }
            assertEquals(SelfProfile.AVATAR_PX, saved.outWidth)
            assertEquals(SelfProfile.AVATAR_PX, saved.outHeight)

            val (atA, atB) = PipeChannel.pair(PEER_A, PEER_B)
            val sealer = FileTransferEngine.FrameSealer { plain ->
                cipher.seal(plain, cipher.directAad(PEER_A, PEER_B)).let { it.nonce + it.ciphertext }
            }
            ProfileSync(self, M2Database.get(ctx).contactDao(), filesA, File(ctx.filesDir, "avatars_a"))
                .push(P2pMessageLink(atA, PEER_B, PEER_A), PEER_A.value, { "127.0.0.1" }, { sealer })

            // B reads A's profile message from its end of the pipe, then passes the payload to its
            // own ProfileSync as coming from PEER_A.
            val msg = withTimeout(10_000) { P2pMessageLink(atB, PEER_A, PEER_B).incoming().first() }
            ProfileSync(SelfProfile(ctx), nodeB.contactDao(), filesB, File(ctx.filesDir, "avatars_b"))
                .onIncoming(PEER_A.value, msg.payload as ProfilePayload)

            val card = ContactBook(nodeB.contactDao()).card(PEER_A.value)
            assertEquals("Alice", card.displayName)
            assertEquals(self.get().avatarHash, card.avatarHash)
            // B's stored avatar must match A's byte for byte, so the file crossed intact.
            assertTrue(File(card.avatarPath!!).readBytes().contentEquals(self.get().avatarFile!!.readBytes()))
        } finally {
            // resetM2 closes node A's database, which was opened through M2Database.get.
            filesB.stopReceiver(); scope.cancel(); nodeB.close(); resetM2()
        }
    }
}
