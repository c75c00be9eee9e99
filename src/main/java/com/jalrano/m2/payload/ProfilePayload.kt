package com.jalrano.m2.payload

/**
 * A profile update: a nickname of at most [MAX_NICKNAME_CHARS] characters
 * plus an optional avatar. The avatar is referenced by a stream
 * `transferId`, together with its size and content hash. The avatar
 * fields are either all present or all absent. Validation here is
 * boundary/size validation only.
 */
data class ProfilePayload(
    val nickname: String,
    val avatarTransferId: String? = null,
    val avatarSizeBytes: Long? = null,
    val avatarHash: String? = null,
) : P2pPayload {
    override val type = P2pMessageType.PROFILE_UPDATE

    /**
     * Only the transfer id is checked; fromJson ensures the size and hash come with it.
     */
    val hasAvatar: Boolean get() = avatarTransferId != null

    internal fun toJson(): JsonValue.Obj {
        val map = mutableMapOf<String, JsonValue>()
        map["nickname"] = JsonValue.Str(nickname)
        // Only non-null avatar fields are written, and fromJson rejects any partial set.
        avatarTransferId?.let { map["avatarTransferId"] = JsonValue.Str(it) }
        avatarSizeBytes?.let { map["avatarSizeBytes"] = JsonValue.Num(it) }
        avatarHash?.let { map["avatarHash"] = JsonValue.Str(it) }
        return JsonValue.Obj(map)
    }

    companion object {
        /** Nickname cap, in code points. */
        const val MAX_NICKNAME_CHARS = 20

        /** Avatar size cap. */
        const val MAX_AVATAR_BYTES = 512L * 1024L

        internal fun fromJson(o: JsonValue.Obj): ProfilePayload? {
            val nickname = o.str("nickname")?.takeIf {
                // The limit counts code points, so 20 emoji outside the BMP take 40 chars and
                // still pass.
                it.isNotBlank() && it.codePointCount(0, it.length) <= MAX_NICKNAME_CHARS
            } ?: return null
            val tid = o.str("avatarTransferId")
            val size = o.num("avatarSizeBytes")
            val hash = o.str("avatarHash")
            return when {
                // No avatar at all.
                tid == null && size == null && hash == null -> ProfilePayload(nickname)
                // An avatar must travel with its size and content hash.
                tid != null && size != null && hash != null -> {
                    // Letters, digits or '-', 1 to 64 chars. isLetterOrDigit also admits non-ASCII
                    // letters.
                    if (tid.isBlank() || tid.length > 64 || !tid.all { it.isLetterOrDigit() || it == '-' }) return null
                    // Size must fall in 1..524288 bytes (512 * 1024).
                    if (size <= 0 || size > MAX_AVATAR_BYTES) return null
                    // Exactly 16 hex digits, lowercase only; uppercase digits are rejected.
                    if (hash.length != 16 || !hash.all { it in '0'..'9' || it in 'a'..'f' }) return null
                    ProfilePayload(nickname, tid, size, hash)
                }
                else -> null // partial avatar fields are not a valid encoding
            }
        }
    }
}
