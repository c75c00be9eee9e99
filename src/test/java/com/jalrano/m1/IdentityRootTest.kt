/*
 * Checks that IdentityRoot keeps one identity across restarts: a second instance over the same
 * directory must give the same selfRef and verify signatures made by the first. Then it flips one
 * bit of the stored key file and expects the constructor to throw, rather than quietly create a
 * new key.
 */
package com.jalrano.m1

import android.app.Application
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.identity.IdentityRoot
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The identity key is created wrapped by the key store, reloaded unchanged, and signs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IdentityRootTest {
    @Test
    fun createReloadSignVerify() = runBlocking<Unit> {
        val dir = File(Files.createTempDirectory("id").toFile(), "identity")
        val bc = BouncyCastleProvider()
        val first = IdentityRoot(dir, bc)
        // selfRef is derived from the public key, so equal keys give equal refs.
        assertEquals(PeerRef.fromPublicKey(first.publicKey), first.selfRef)
        val body = "hello".toByteArray()
        val sig = first.sign(body)

        val again = IdentityRoot(dir, bc)
        assertEquals(first.selfRef, again.selfRef)
        assertTrue(again.verify(again.selfRef, body, sig))
        // Changing one letter's case must make the same signature fail to verify.
        assertFalse(again.verify(again.selfRef, "hellO".toByteArray(), sig))

        // a damaged key file is refused, never replaced by a new identity
        val file = dir.listFiles()!!.single()
        // XOR with 1 flips the lowest bit of the last byte, which is a single-bit change to the
        // wrapped key data.
        file.writeBytes(file.readBytes().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() })
        assertTrue(runCatching { IdentityRoot(dir, bc) }.isFailure)
    }
}
