package com.jalrano.m1.contract

/**
 * 税务凭证锚
 */
data class TaxAnchor(
    val tradeId: TradeId,
    val taxIdentity: TaxIdentityRef,
    val voucherId: VoucherId? = null,
    val status: AnchorStatus,
    val updatedAtMs: Long,
)
