package com.jalrano.m1.signal

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.SessionId
import java.security.Provider

/**
 * Seals and opens session payloads with a session key, optionally through a
 * specific JCA [Provider].
 */
public class SessionCipher(
    private val provider: Provider?,
    private val key: ByteArray,
) {
    /** Encrypt a payload with the given associated data. */
    public fun seal(plaintext: ByteArray, associatedData: ByteArray): SessionCrypto.Sealed =
        SessionCrypto.seal(provider, key, plaintext, associatedData)

    /** Decrypt a payload with the given associated data. */
    public fun open(sealed: SessionCrypto.Sealed, associatedData: ByteArray): ByteArray? =
        SessionCrypto.open(provider, key, sealed, associatedData)

    /** Associated data for a direct session from [from] to [to]. */
    public fun directAad(from: PeerRef, to: PeerRef): ByteArray =
        SessionCrypto.buildAssociatedData(SessionId(DIRECT_SCOPE), from, to, 0L)

    /**
     * Exposes only the key length, never the key bytes.
     */
    internal val keySize: Int get() = key.size

    private companion object {
        /**
         * Feeds the associated data passed to seal and open, so both ends must use the same scope.
         */
        const val DIRECT_SCOPE = "vaid-direct-v1"
    }
}
