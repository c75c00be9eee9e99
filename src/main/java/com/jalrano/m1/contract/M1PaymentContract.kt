package com.jalrano.m1.contract

/**
 * A TradeAttestation from attestTrade is the input anchorTax takes, and queryAnchorStatus looks
 * anchors up by trade ID; each suspend call returns a Result.
 */
interface M1PaymentContract {

    suspend fun attestTrade(
        tradeId: String,
        counterparty: String,
        amountMinorUnits: Long,
    ): Result<TradeAttestation>

    suspend fun anchorTax(attestation: TradeAttestation): Result<TaxAnchor>

    suspend fun queryAnchorStatus(tradeId: String): Result<TaxAnchor>

    fun buildHandshakeHint(walletId: String, saltForThisSession: String): ComplianceHandshakeHint
}
