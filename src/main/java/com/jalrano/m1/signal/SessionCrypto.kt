/*
 * Provides the cryptographic steps of a peer session: Ed25519 identity keys and signatures, X25519
 * key agreement, a deterministic session ID, HKDF-SHA256 key derivation, and AES-256-GCM sealing
 * with associated data. deriveSessionKey needs the secret from agreeX25519, the ID from
 * canonicalSessionId and a salt such as newSessionSalt gives. Its 32-byte result is the key for
 * seal and open, which take bytes from buildAssociatedData. Raw 32-byte keys become JCA keys and
 * back by adding or stripping fixed encoding prefixes. A null Provider means the default JCA
 * lookup, and one SecureRandom is the only shared state.
 */
package com.jalrano.m1.signal

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.SessionId
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object SessionCrypto {

    /**
     * Shared by newSessionSalt and seal, so one instance supplies every salt and nonce.
     */
    private val random = SecureRandom()

    /**
     * Holds the GCM nonce and the doFinal output, which in Java's GCM carries the 16-byte tag at
     * its end; equals and hashCode are overridden because a data class would otherwise compare the
     * arrays by reference.
     */
    data class Sealed(
        val nonce: ByteArray,
        val ciphertext: ByteArray,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Sealed) return false
            return nonce.contentEquals(other.nonce) && ciphertext.contentEquals(other.ciphertext)
        }

        override fun hashCode(): Int = nonce.contentHashCode() * 31 + ciphertext.contentHashCode()
    }

    /**
     * Lets canonicalSessionId order the two (ref, DH key) pairs in one expression and destructure
     * the result.
     */
    private data class CanonicalParts(val refA: String, val dhA: ByteArray, val refB: String, val dhB: ByteArray)

    /**
     * 验证身份绑定：peerRef 必须与由公钥推导出的 PeerRef 一致。
     */
    fun verifyIdentityBinding(peerRef: PeerRef, publicKeyRaw: ByteArray): Boolean {
        /**
         * A key of the wrong length returns false before any derivation, so PeerRef.fromPublicKey
         * only ever sees 32 bytes.
         */
        if (publicKeyRaw.size != ED25519_KEY_BYTES) return false
        val expectedPeerRef = PeerRef.fromPublicKey(publicKeyRaw).value.toByteArray(Charsets.UTF_8)
        /**
         * Compares the UTF-8 bytes of both refs with MessageDigest.isEqual; any difference,
         * including length, gives false.
         */
        return MessageDigest.isEqual(expectedPeerRef, peerRef.value.toByteArray(Charsets.UTF_8))
    }

    // --- 密钥生成 ---

    fun generateEd25519KeyPair(provider: Provider?): KeyPair {
        return keyPairGenerator(provider, ALG_ED25519)
    }

    fun generateX25519KeyPair(provider: Provider?): KeyPair {
        return keyPairGenerator(provider, ALG_X25519)
    }

    /**
     * Shared by both generators; with a null provider JCA picks the first installed provider
     * offering the algorithm.
     */
    private fun keyPairGenerator(provider: Provider?, algorithm: String): KeyPair {
        val generator = if (provider != null) KeyPairGenerator.getInstance(algorithm, provider)
        else KeyPairGenerator.getInstance(algorithm)
        return generator.generateKeyPair()
    }

    /**
     * 16 fresh random bytes for the HKDF salt in deriveSessionKey; both ends need the same salt to
     * derive the same key.
     */
    fun newSessionSalt(): ByteArray {
        val salt = ByteArray(16)
        random.nextBytes(salt)
        return salt
    }

    // --- 原始编码 ⇄ PublicKey / PrivateKey ---

    fun ed25519PublicKeyFromRaw(provider: Provider?, raw: ByteArray): PublicKey =
        publicKeyFromRaw(provider, ALG_ED25519, ED25519_SPKI_PREFIX, raw, ED25519_KEY_BYTES, "Ed25519")

    fun x25519PublicKeyFromRaw(provider: Provider?, raw: ByteArray): PublicKey =
        publicKeyFromRaw(provider, ALG_X25519, X25519_SPKI_PREFIX, raw, X25519_KEY_BYTES, "X25519")

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun ed25519PrivateKeyFromRaw(provider: Provider?, raw: ByteArray): PrivateKey =
        privateKeyFromRaw(provider, ALG_ED25519, ED25519_PKCS8_PREFIX, raw, ED25519_KEY_BYTES, "Ed25519")

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun x25519PrivateKeyFromRaw(provider: Provider?, raw: ByteArray): PrivateKey =
        privateKeyFromRaw(provider, ALG_X25519, X25519_PKCS8_PREFIX, raw, X25519_KEY_BYTES, "X25519")

    /**
     * The length test runs before the prefix test, so copyOfRange never reads past a short
     * encoding; an SPKI key here is 12 prefix bytes plus 32 key bytes, and anything else throws
     * IllegalArgumentException from require.
     */
    fun rawFromPublicKey(publicKey: PublicKey, expectedPrefix: ByteArray, name: String): ByteArray {
        val encoded = publicKey.encoded
        require(encoded.size - expectedPrefix.size == 32 &&
            encoded.copyOfRange(0, expectedPrefix.size).contentEquals(expectedPrefix)) {
            "非预期的 $name 公钥编码（不是标准 SPKI）"
        }
        return encoded.copyOfRange(expectedPrefix.size, encoded.size)
    }

    /**
     * Same check for PKCS#8 encodings, whose prefixes here are 16 bytes, so a valid encoding is 48
     * bytes.
     */
    fun rawFromPrivateKey(privateKey: PrivateKey, expectedPrefix: ByteArray, name: String): ByteArray {
        val encoded = privateKey.encoded
        require(encoded.size - expectedPrefix.size == 32 &&
            encoded.copyOfRange(0, expectedPrefix.size).contentEquals(expectedPrefix)) {
            "非预期的 $name 私钥编码（不是标准 PKCS#8）"
        }
        return encoded.copyOfRange(expectedPrefix.size, encoded.size)
    }

    fun ed25519RawFromPublicKey(publicKey: PublicKey): ByteArray =
        rawFromPublicKey(publicKey, ED25519_SPKI_PREFIX, "Ed25519")

    fun x25519RawFromPublicKey(publicKey: PublicKey): ByteArray =
        rawFromPublicKey(publicKey, X25519_SPKI_PREFIX, "X25519")

    /**
     * Unlike rawFromPrivateKey, no prefix check is applied; the bytes can be fed back to
     * ed25519PrivateKeyFromPkcs8.
     */
    fun ed25519Pkcs8FromPrivateKey(privateKey: PrivateKey): ByteArray = privateKey.encoded

    fun ed25519PrivateKeyFromPkcs8(provider: Provider?, encoded: ByteArray): PrivateKey {
        // Only emptiness is checked here; malformed bytes surface as InvalidKeySpecException from
        // the factory.
        require(encoded.isNotEmpty()) { "Ed25519 私钥编码不得为空" }
        val factory = if (provider != null) KeyFactory.getInstance(ALG_ED25519, provider)
        else KeyFactory.getInstance(ALG_ED25519)
        return factory.generatePrivate(PKCS8EncodedKeySpec(encoded))
    }

    private fun publicKeyFromRaw(
        provider: Provider?, algorithm: String, prefix: ByteArray, raw: ByteArray, expectedSize: Int, name: String,
    ): PublicKey {
        require(raw.size == expectedSize) { "$name 公钥必须是 $expectedSize 字节，当前 ${raw.size}" }
        // Rebuilds an SPKI encoding by concatenating prefix and raw key, 12 + 32 = 44 bytes, which
        // KeyFactory can parse.
        val spki = X509EncodedKeySpec(prefix + raw)
        val factory = if (provider != null) KeyFactory.getInstance(algorithm, provider)
        else KeyFactory.getInstance(algorithm)
        return factory.generatePublic(spki)
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun privateKeyFromRaw(
        provider: Provider?, algorithm: String, prefix: ByteArray, raw: ByteArray, expectedSize: Int, name: String,
    ): PrivateKey {
        require(raw.size == expectedSize) { "$name 私钥必须是 $expectedSize 字节，当前 ${raw.size}" }
        // Same rebuilding for PKCS#8, 16 + 32 = 48 bytes.
        val pkcs8 = PKCS8EncodedKeySpec(prefix + raw)
        val factory = if (provider != null) KeyFactory.getInstance(algorithm, provider)
        else KeyFactory.getInstance(algorithm)
        return factory.generatePrivate(pkcs8)
    }

    // --- 签名 payload ---

    fun helloSigningPayload(ed25519PublicKeyRaw: ByteArray, x25519PublicKeyRaw: ByteArray, timestampMs: Long): ByteArray =
        lengthPrefixedPayload(arrayOf(ed25519PublicKeyRaw, x25519PublicKeyRaw), timestampMs)

    /**
     * Puts the recipient and sender refs as UTF-8 ahead of both keys, so a signature made for one
     * pair of refs does not verify for another.
     */
    fun peerKeySigningPayload(
        toRef: PeerRef, fromRef: PeerRef, ed25519PublicKeyRaw: ByteArray,
        x25519PublicKeyRaw: ByteArray, issuedAtMs: Long,
    ): ByteArray = lengthPrefixedPayload(
        arrayOf(toRef.value.toByteArray(Charsets.UTF_8), fromRef.value.toByteArray(Charsets.UTF_8), ed25519PublicKeyRaw, x25519PublicKeyRaw),
        issuedAtMs,
    )

    /**
     * Each part is written as a 4-byte big-endian length and then its bytes, and the timestamp
     * follows as 8 big-endian bytes, so different splits of the same bytes never encode alike. For
     * helloSigningPayload with two 32-byte keys that is 4+32+4+32+8 = 80 bytes.
     */
    private fun lengthPrefixedPayload(parts: Array<ByteArray>, timestampMs: Long): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).apply {
            for (part in parts) {
                writeInt(part.size)
                write(part)
            }
            writeLong(timestampMs)
            flush()
        }
        return output.toByteArray()
    }

    /**
     * A fresh Signature is created per call, so no state carries over between signings.
     */
    fun sign(provider: Provider?, privateKey: PrivateKey, payload: ByteArray): ByteArray =
        (if (provider != null) Signature.getInstance(ALG_ED25519, provider) else Signature.getInstance(ALG_ED25519)).apply {
            initSign(privateKey)
            update(payload)
        }.sign()

    fun verify(provider: Provider?, publicKey: PublicKey, payload: ByteArray, signature: ByteArray): Boolean {
        // Any length other than 64 is rejected without touching the provider; exceptions from a
        // wrong key type or bad input also become false instead of propagating.
        if (signature.size != ED25519_SIGNATURE_BYTES) return false
        return try {
            (if (provider != null) Signature.getInstance(ALG_ED25519, provider) else Signature.getInstance(ALG_ED25519)).apply {
                initVerify(publicKey)
                update(payload)
            }.verify(signature)
        } catch (e: Exception) {
            false
        }
    }

    // --- 密钥协商 / 会话派生 ---

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun agreeX25519(provider: Provider?, dhPrivateKey: PrivateKey, peerDhPublicKeyRaw: ByteArray): ByteArray {
        // The peer key goes through x25519PublicKeyFromRaw, so a length other than 32 throws
        // IllegalArgumentException, which is not among the declared exceptions; doPhase with
        // lastPhase true finishes the two-party agreement before generateSecret.
        val agreement = if (provider != null) KeyAgreement.getInstance(ALG_X25519, provider)
        else KeyAgreement.getInstance(ALG_X25519)
        agreement.init(dhPrivateKey)
        agreement.doPhase(x25519PublicKeyFromRaw(provider, peerDhPublicKeyRaw), true)
        return agreement.generateSecret()
    }

    fun canonicalSessionId(
        selfRef: PeerRef, peerRef: PeerRef, selfDhPublicRaw: ByteArray, peerDhPublicRaw: ByteArray,
    ): SessionId {
        // Orders the pairs by String comparison of ref values so that both peers, each passing
        // itself as self, hash the same sequence. For self "b" and peer "a" the peer's pair comes
        // first, and equal refs keep self first.
        val (refA, dhA, refB, dhB) = if (selfRef.value <= peerRef.value) {
            CanonicalParts(selfRef.value, selfDhPublicRaw, peerRef.value, peerDhPublicRaw)
        } else {
            CanonicalParts(peerRef.value, peerDhPublicRaw, selfRef.value, selfDhPublicRaw)
        }
        // Hash input is the prefix, then refA, dhA, refB, dhB with one zero byte between fields;
        // the prefix and refA have no separator between them.
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update(SESSION_ID_PREFIX.toByteArray(Charsets.UTF_8))
            update(refA.toByteArray(Charsets.UTF_8))
            update(SEP)
            update(dhA)
            update(SEP)
            update(refB.toByteArray(Charsets.UTF_8))
            update(SEP)
            update(dhB)
        }.digest()
        // Keeps the first 16 of the 32 digest bytes and writes each as two lowercase hex digits,
        // giving a 32-character ID.
        return SessionId(digest.take(16).joinToString("") { "%02x".format(it) })
    }

    // --- HKDF-SHA256 ---

    fun deriveSessionKey(
        sharedSecret: ByteArray, sessionId: SessionId, selfRef: PeerRef, peerRef: PeerRef, sessionSalt: ByteArray,
    ): ByteArray {
        // Same ordering rule as canonicalSessionId, so both ends build identical info bytes of the
        // form prefix|id|a|b.
        val (refA, refB) = if (selfRef.value <= peerRef.value) selfRef.value to peerRef.value else peerRef.value to selfRef.value
        val info = "$HKDF_INFO_PREFIX|${sessionId.value}|$refA|$refB".toByteArray(Charsets.UTF_8)
        return hkdfSha256(ikm = sharedSecret, salt = sessionSalt, info = info, length = SESSION_KEY_BYTES)
    }

    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // Expansion can emit at most 255 HMAC-SHA256 blocks of 32 bytes, so lengths outside
        // 1..8160 are rejected.
        require(length in 1..(255 * 32)) { "HKDF 输出长度非法：$length" }
        val mac = Mac.getInstance(ALG_HKDF_MAC)
        // Extract step: the salt keys HMAC over the input secret to give a 32-byte PRK; an empty
        // salt is replaced by a 32-byte array.
        mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, ALG_HKDF_MAC))
        val prk = mac.doFinal(ikm)

        // Expand step keyed by the PRK: block i is HMAC over the previous block, the info and the
        // counter as one byte, starting from an empty previous block.
        mac.init(SecretKeySpec(prk, ALG_HKDF_MAC))
        val output = ByteArray(length)
        var written = 0
        var previous = ByteArray(0)
        var counter = 1
        while (written < length) {
            mac.reset()
            mac.update(previous)
            mac.update(info)
            mac.update(counter.toByte())
            previous = mac.doFinal()
            // The last block is cut short when needed; for length 40 the loop runs twice, copying
            // 32 and then 8 bytes.
            val chunk = minOf(previous.size, length - written)
            previous.copyInto(output, written, 0, chunk)
            written += chunk
            counter += 1
        }
        return output
    }

    // --- AES-256-GCM + AAD ---

    fun seal(provider: Provider?, key: ByteArray, plaintext: ByteArray, associatedData: ByteArray): Sealed {
        // Only a 32-byte key is accepted, which makes this AES-256.
        require(key.size == SESSION_KEY_BYTES) { "会话密钥必须是 32 字节" }
        val nonce = ByteArray(NONCE_BYTES)
        // A new random 12-byte nonce per call; it is returned in Sealed because open needs it to
        // decrypt.
        random.nextBytes(nonce)
        val cipher = if (provider != null) Cipher.getInstance(ALG_AES_GCM, provider)
        else Cipher.getInstance(ALG_AES_GCM)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, ALG_AES), GCMParameterSpec(GCM_TAG_BITS, nonce))
        // The AAD is authenticated but not encrypted, so open must be given identical bytes or
        // decryption fails.
        cipher.updateAAD(associatedData)
        // A plaintext of n bytes yields n + 16 ciphertext bytes, tag included.
        return Sealed(nonce = nonce, ciphertext = cipher.doFinal(plaintext))
    }

    fun open(provider: Provider?, key: ByteArray, sealed: Sealed, associatedData: ByteArray): ByteArray? {
        // Wrong key or nonce sizes return null at once; a tag mismatch from altered ciphertext,
        // nonce or AAD throws inside doFinal and also becomes null, so null covers every failure.
        if (key.size != SESSION_KEY_BYTES || sealed.nonce.size != NONCE_BYTES) return null
        return try {
            (if (provider != null) Cipher.getInstance(ALG_AES_GCM, provider) else Cipher.getInstance(ALG_AES_GCM)).apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, ALG_AES), GCMParameterSpec(GCM_TAG_BITS, sealed.nonce))
                updateAAD(associatedData)
            }.doFinal(sealed.ciphertext)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Uses the same length-prefixed layout as the signing payloads; with a 32-character ID from
     * canonicalSessionId and refs of f and t bytes the result is 4+32+4+f+4+t+8 bytes.
     */
    fun buildAssociatedData(sessionId: SessionId, from: PeerRef, to: PeerRef, timestampMs: Long): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).apply {
            val sidBytes = sessionId.value.toByteArray(Charsets.UTF_8)
            val fromBytes = from.value.toByteArray(Charsets.UTF_8)
            val toBytes = to.value.toByteArray(Charsets.UTF_8)
            writeInt(sidBytes.size)
            write(sidBytes)
            writeInt(fromBytes.size)
            write(fromBytes)
            writeInt(toBytes.size)
            write(toBytes)
            writeLong(timestampMs)
            flush()
        }
        return output.toByteArray()
    }

    /**
     * JCA names: ALG_AES_GCM is the Cipher transformation for seal and open, while ALG_AES names
     * the key.
     */
    private const val ALG_ED25519 = "Ed25519"
    private const val ALG_X25519 = "X25519"
    private const val ALG_HKDF_MAC = "HmacSHA256"
    private const val ALG_AES = "AES"
    private const val ALG_AES_GCM = "AES/GCM/NoPadding"

    /**
     * Labels mixed into the session ID hash and the HKDF info; both peers must use the same ones
     * to get the same ID and key.
     */
    private const val SESSION_ID_PREFIX = "vaid-session-id-v1"
    private const val HKDF_INFO_PREFIX = "vaid-m1-session-v1"
    /**
     * The single zero byte placed between fields in canonicalSessionId.
     */
    private val SEP = byteArrayOf(0x00)

    /**
     * Fixed 12-byte SPKI headers; publicKeyFromRaw prepends them and rawFromPublicKey checks and
     * strips them.
     */
    private val ED25519_SPKI_PREFIX = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00,
    )
    private val X25519_SPKI_PREFIX = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00,
    )
    /**
     * Fixed 16-byte PKCS#8 headers, used the same way by privateKeyFromRaw and rawFromPrivateKey.
     */
    private val ED25519_PKCS8_PREFIX = byteArrayOf(
        0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x04, 0x22, 0x04, 0x20,
    )
    private val X25519_PKCS8_PREFIX = byteArrayOf(
        0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x04, 0x22, 0x04, 0x20,
    )

    /**
     * Public sizes: 32-byte keys, 64-byte signatures checked in verify, 12-byte GCM nonces and a
     * 128-bit tag.
     */
    const val SESSION_KEY_BYTES = 32
    const val ED25519_KEY_BYTES = 32
    const val X25519_KEY_BYTES = 32
    const val ED25519_SIGNATURE_BYTES = 64
    const val NONCE_BYTES = 12
    const val GCM_TAG_BITS = 128
}
