/*
 * Holds one order row: product, buyer and seller references, amount in minor units with currency,
 * order and signature states, optional note and timestamps, and the counterparty signature bytes.
 * Equality and hashing are written by hand because a data class would compare the signature array
 * by reference.
 */
package com.jalrano.m2.db

/**
 * 订单实体。
 *
 * 任何订单 = 一个 (buyer, seller) 对，状态见 [OrderState]。
 *
 * 注意 [counterpartySig]：仅以字节形式存储对端签名。
 */
data class OrderEntity(
    val id: String,
    val productId: String,
    val buyerRef: String,
    val sellerRef: String,
    val amountMinorUnits: Long,
    val currency: String = "CNY",
    val state: OrderState = OrderState.DRAFT,
    val signatureState: SignatureState = SignatureState.UNSIGNED,
    val note: String? = null,
    val proposedAtMs: Long? = null,
    val decidedAtMs: Long? = null,
    val counterpartySig: ByteArray? = null,
    val createdAtMs: Long,
    val updatedAtMs: Long,
) {
    // counterpartySig 按内容比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrderEntity) return false
        // Every constructor field counts. Two null signatures are equal, null against non-null
        // never is, and two arrays match only when they hold the same bytes in the same order.
        return id == other.id &&
            productId == other.productId &&
            buyerRef == other.buyerRef &&
            sellerRef == other.sellerRef &&
            amountMinorUnits == other.amountMinorUnits &&
            currency == other.currency &&
            state == other.state &&
            signatureState == other.signatureState &&
            note == other.note &&
            proposedAtMs == other.proposedAtMs &&
            decidedAtMs == other.decidedAtMs &&
            (counterpartySig == null && other.counterpartySig == null ||
                counterpartySig != null && other.counterpartySig != null &&
                counterpartySig.contentEquals(other.counterpartySig)) &&
            createdAtMs == other.createdAtMs &&
            updatedAtMs == other.updatedAtMs
    }
    /**
     * Folds the same fields as equals with factor 31, using 0 for null fields and contentHashCode
     * for the signature, so equal entities always hash alike.
     */
    override fun hashCode(): Int {
        var r = id.hashCode()
        r = 31 * r + productId.hashCode()
        r = 31 * r + buyerRef.hashCode()
        r = 31 * r + sellerRef.hashCode()
        r = 31 * r + amountMinorUnits.hashCode()
        r = 31 * r + currency.hashCode()
        r = 31 * r + state.hashCode()
        r = 31 * r + signatureState.hashCode()
        r = 31 * r + (note?.hashCode() ?: 0)
        r = 31 * r + (proposedAtMs?.hashCode() ?: 0)
        r = 31 * r + (decidedAtMs?.hashCode() ?: 0)
        r = 31 * r + (counterpartySig?.contentHashCode() ?: 0)
        r = 31 * r + createdAtMs.hashCode()
        r = 31 * r + updatedAtMs.hashCode()
        return r
    }
}
