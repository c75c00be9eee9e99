package com.jalrano.m1.contract

/**
 * 交易证明
 */
data class TradeAttestation(
    val tradeId: TradeId,
    val parties: List<PeerRef>,
    val amountMinorUnits: Long,
    val currency: String = "CNY",
    val agreedAtMs: Long,
    val signatures: List<TradeSignature>,
)
