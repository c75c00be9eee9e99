/*
 * Creates or loads a long-term Ed25519 identity whose private key is stored on disk encrypted by
 * an AES-GCM key held in Android Keystore, and uses it to sign requests as a NodeSigner. The
 * constructor takes one of two paths: it generates and writes a new record when the key file is
 * absent, or it decrypts and self-checks the existing one. In both cases it then fixes publicKey
 * and selfRef for the object's lifetime. sign and authenticate never cache the private key; each
 * call re-reads and decrypts the file and zeroes the PKCS#8 bytes afterwards. verify only accepts
 * signatures attributed to selfRef.
 */
package com.jalrano.m1.identity

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import com.jalrano.m1.contract.NodeSigner
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.SignalingAuth
import com.jalrano.m1.signal.SessionCrypto
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * 身份根：持有长期 Ed25519 身份密钥，并实现 [com.jalrano.m1.contract.NodeSigner]。
 *
 * 持有关系：
 *   - 长期 Ed25519 私钥（PKCS#8 字节）：仅在本类内生成、包裹、解包及签名时短暂
 *     还原，解包得到的明文私钥副本在使用后立即清零。
 *   - 长期 Ed25519 公钥（32 字节 raw）：经 [publicKey] 输出。
 *   - 本类的字段、方法返回值与日志输出均不包含私钥明文。
 *
 * 存储与包裹：
 *   - 生成 Ed25519 密钥对后，私钥用 Android Keystore 中的 AES-256-GCM 对称密钥包裹
 *     （私钥不以明文落盘），整份记录写入 storageDir 下的 [KEY_FILE_NAME]。
 *   - 该 AES 包装密钥由 Keystore 生成；优先 StrongBox，不可用则回退 TEE。
 *   - 文件首字节为版本号（[FILE_FORMAT_VERSION]），当前仅写入并识别 v1。
 *   - 包装密钥别名为 [keyAlias]。
 *
 * 密钥生成不要求用户认证（setUserAuthenticationRequired 为 false）。
 *
 * [sign]/[authenticate] 每次调用独立解包，并在 finally 里清零明文私钥；
 * Keystore/Cipher 实例按调用新建。
 */
class IdentityRoot(
    private val storageDir: File,
    private val provider: Provider,
    /** 可注入时钟。 */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Keystore AES 包装密钥别名，可注入。 */
    private val keyAlias: String = DEFAULT_KEY_ALIAS,
) : NodeSigner {

    private val random = SecureRandom()
    private val keyFile = File(storageDir, KEY_FILE_NAME)

    // 公钥可缓存，私钥从不缓存。
    override val publicKey: ByteArray
    override val selfRef: PeerRef

    init {
        storageDir.mkdirs()
        // A key file that exists but fails to decrypt or self-check makes the constructor throw
        // instead of replacing the identity, so a damaged file needs manual removal before a new
        // identity is made.
        publicKey = if (keyFile.exists()) {
            loadPublicKeyFromStore()
        } else {
            generateAndPersistIdentity()
        }
        // 由公钥 raw 字节确定性派生 PeerRef。
        selfRef = PeerRef.fromPublicKey(publicKey)
    }

    /** 生成新密钥对，私钥包裹后写盘。 */
    private fun generateAndPersistIdentity(): ByteArray {
        val keyPair = SessionCrypto.generateEd25519KeyPair(provider)
        val privatePkcs8 = SessionCrypto.ed25519Pkcs8FromPrivateKey(keyPair.private)
        val publicRaw = SessionCrypto.ed25519RawFromPublicKey(keyPair.public)
        try {
            val wrapped = wrapWithKeystoreKey(publicRaw, privatePkcs8)
            // 原子写入：先写临时文件再改名，避免半写状态。
            val tmp = File(storageDir, "$KEY_FILE_NAME.tmp")
            tmp.writeBytes(wrapped)
            // If the rename fails, the record is written straight to keyFile, so that path gives
            // up the atomic replacement.
            if (!tmp.renameTo(keyFile)) {
                keyFile.writeBytes(wrapped)
                tmp.delete()
            }
        } finally {
            // The finally block zeroes the plaintext PKCS#8 array even when wrapping or writing
            // throws.
            privatePkcs8.fill(0)
        }
        Log.d(TAG, "已生成新的身份密钥对")  // 日志不含密钥
        return publicRaw
    }

    /** 读取并解包现有密钥对，完整性与自签名校验后返回公钥。校验失败 fail-closed 抛状态异常。 */
    private fun loadPublicKeyFromStore(): ByteArray {
        val stored = readStoredFile()
            ?: error("身份密钥文件不可读或格式非法：${keyFile.absolutePath}")
        val publicRaw = stored.publicKeyRaw
        try {
            val privateObj = SessionCrypto.ed25519PrivateKeyFromPkcs8(provider, stored.privateKeyPkcs8)
            val publicObj = SessionCrypto.ed25519PublicKeyFromRaw(provider, publicRaw)
            // The stored public key is outside the GCM ciphertext and is not bound as associated
            // data, so this sign-and-verify probe is what confirms it belongs to the decrypted
            // private key.
            if (!selfCheck(privateObj, publicObj)) {
                error("身份密钥自检失败：私钥与公钥不配对，或签名算法不可用")
            }
            Log.d(TAG, "已载入身份密钥，PeerRef=${PeerRef.fromPublicKey(publicRaw)}")
        } finally {
            stored.privateKeyPkcs8.fill(0)
        }
        return publicRaw
    }

    /** 完整性自检：对固定探针用私钥签名，用公钥验签通过才视为配对且算法可用。 */
    private fun selfCheck(privateKey: PrivateKey, publicKey: PublicKey): Boolean {
        return try {
            val probe = "vaid-identity-selfcheck".toByteArray(Charsets.UTF_8)
            val sig = SessionCrypto.sign(provider, privateKey, probe)
            SessionCrypto.verify(provider, publicKey, probe, sig)
        } catch (e: Exception) {
            Log.w(TAG, "身份密钥自检异常", e)
            false
        }
    }

    // ── Android Keystore 包裹层 ──────────────────────────────────────────

    /**
     * 获取/创建 Keystore AES-256/GCM/NoPadding 包装密钥。
     *
     * 优先在 StrongBox 上生成；生成失败时回退到 TEE 后端。不要求用户认证即可使用。
     */
    private fun getOrCreateWrapKey(): SecretKey {
        // AndroidKeyStore must be loaded with a null parameter before entries can be read.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry)?.let {
            return it.secretKey
        }
        return try {
            createAesKey(strongBox = true)
        } catch (e: Exception) {
            Log.i(TAG, "StrongBox 不可用（${e.javaClass.simpleName}），回退到 TEE 保护的 Keystore")
            createAesKey(strongBox = false)
        }
    }

    private fun createAesKey(strongBox: Boolean): SecretKey {
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE,
        )
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            // 不要求用户认证：身份签名为每次使用即时解包。
            .setUserAuthenticationRequired(false)
            .apply {
                if (strongBox) {
                    setIsStrongBoxBacked(true)
                }
            }
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    /** 用 Keystore 包装密钥加密私钥，返回带版本化定长头部的整条记录。 */
    private fun wrapWithKeystoreKey(publicRaw: ByteArray, privatePkcs8: ByteArray): ByteArray {
        val wrapKey = getOrCreateWrapKey()
        val cipher = Cipher.getInstance(TRANSFORM).apply {
            init(Cipher.ENCRYPT_MODE, wrapKey)
        }
        // The nonce is read back from the cipher because the IV is generated at encrypt init here
        // rather than supplied by the caller.
        val nonce = cipher.iv
        check(nonce.size == GCM_NONCE_BYTES) { "GCM nonce 长度异常：${nonce.size}" }
        val ciphertext = cipher.doFinal(privatePkcs8) // 含 16 字节 tag

        // The record is laid out as version (1 byte) ‖ public key (32) ‖ nonce (12) ‖ ciphertext
        // with its 16-byte tag, so a 48-byte PKCS#8 key gives 1+32+12+64 = 109 bytes.
        return ByteArrayOutputStream().apply {
            write(FILE_FORMAT_VERSION.toInt())
            write(publicRaw)
            write(nonce)
            write(ciphertext)
        }.toByteArray()
    }

    private class StoredIdentity(val publicKeyRaw: ByteArray, val privateKeyPkcs8: ByteArray)

    private fun readStoredFile(): StoredIdentity? {
        if (!keyFile.exists()) return null
        try {
            val data = keyFile.readBytes()
            // The minimum is 1+32+12+16 = 61 bytes, a header plus a bare tag; anything shorter
            // cannot hold a record.
            if (data.size < 1 + ED25519_PUBLIC_KEY_BYTES + GCM_NONCE_BYTES + GCM_TAG_BITS / 8) {
                Log.e(TAG, "身份密钥文件过短：${data.size} 字节")
                return null
            }
            if (data[0] != FILE_FORMAT_VERSION) {
                Log.e(TAG, "身份密钥文件版本不识别：${data[0].toInt()}")
                return null
            }
            // The slices are public key [1,33), nonce [33,45) and ciphertext [45,end), matching
            // the order written by wrapWithKeystoreKey.
            var offset = 1
            val publicRaw = data.copyOfRange(offset, offset + ED25519_PUBLIC_KEY_BYTES)
            offset += ED25519_PUBLIC_KEY_BYTES
            val nonce = data.copyOfRange(offset, offset + GCM_NONCE_BYTES)
            offset += GCM_NONCE_BYTES
            val ciphertext = data.copyOfRange(offset, data.size)

            // If the alias entry has been lost, this call creates a new key; the GCM tag check
            // then fails and the method returns null rather than throwing.
            val wrapKey = getOrCreateWrapKey()
            val cipher = Cipher.getInstance(TRANSFORM).apply {
                init(Cipher.DECRYPT_MODE, wrapKey, GCMParameterSpec(GCM_TAG_BITS, nonce))
            }
            // doFinal checks the GCM tag, so a tampered nonce or ciphertext throws here and is
            // turned into null by the catch below.
            val privatePkcs8 = cipher.doFinal(ciphertext)
            return StoredIdentity(publicRaw, privatePkcs8)
        } catch (e: Exception) {
            Log.e(TAG, "身份私钥解包失败", e)
            return null
        }
    }

    // Every signature decrypts the file again, so each call does file I/O and a Keystore decrypt,
    // and it fails with IllegalStateException if the record can no longer be unwrapped.
    override suspend fun sign(payload: ByteArray): ByteArray {
        val stored = readStoredFile()
            ?: error("无法解包身份私钥，签名不可用")
        try {
            val privateObj = SessionCrypto.ed25519PrivateKeyFromPkcs8(provider, stored.privateKeyPkcs8)
            return SessionCrypto.sign(provider, privateObj, payload)
        } finally {
            stored.privateKeyPkcs8.fill(0)
        }
    }

    override suspend fun verify(signer: PeerRef, payload: ByteArray, signature: ByteArray): Boolean {
        // Only this node's own signatures are accepted; any other PeerRef gets false without any
        // key lookup.
        if (signer != selfRef) return false
        return try {
            val publicObj = SessionCrypto.ed25519PublicKeyFromRaw(provider, publicKey)
            SessionCrypto.verify(provider, publicObj, payload, signature)
        } catch (_: Exception) {
            false
        }
    }

    override suspend fun authenticate(requestBody: ByteArray, timestampMs: Long): SignalingAuth {
        // The timestamp is used both in the signed bytes and in the returned SignalingAuth, so the
        // caller should pass the same value it later sends with the request.
        val authPayload = buildAuthPayload(requestBody, timestampMs)
        return SignalingAuth(
            signerRef = selfRef,
            signature = sign(authPayload),
            timestampMs = timestampMs,
            algorithm = ALGORITHM,
        )
    }

    /**
     * 认证载荷：`len(requestBody) ‖ requestBody ‖ timestampMs(大端)`。
     */
    private fun buildAuthPayload(requestBody: ByteArray, timestampMs: Long): ByteArray {
        // The 4-byte big-endian length prefix separates body from timestamp; a 3-byte body gives
        // 4+3+8 = 15 payload bytes.
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeInt(requestBody.size)
            write(requestBody)
            writeLong(timestampMs)
            flush()
        }
        return out.toByteArray()
    }

    companion object {
        private const val TAG = "VAID-IDENTITY"

        /** 身份文件名，位于 storageDir 下。 */
        const val KEY_FILE_NAME = "identity_v1.bin"

        /** 默认 Keystore 别名；可由调用方注入。 */
        const val DEFAULT_KEY_ALIAS = "vaid.identity.wrap.v1"

        /**
         * A file whose first byte differs from this value is rejected by readStoredFile.
         */
        private const val FILE_FORMAT_VERSION: Byte = 1
        private const val ALGORITHM = "Ed25519"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORM = "AES/GCM/NoPadding"
        private const val ED25519_PUBLIC_KEY_BYTES = 32
        /**
         * Both the write and read paths check this length, and the file offsets depend on it.
         */
        private const val GCM_NONCE_BYTES = 12
        private const val GCM_TAG_BITS = 128
    }
}
