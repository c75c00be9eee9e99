/*
 * Optional compliance hints carried by signaling, with a size check.
 */
package com.jalrano.m1.contract

data class ComplianceHandshakeHint(
    val walletCommitment: String? = null,
    val sessionSalt: String? = null,
    val complianceVersion: String = "vaid-compliance-v1",
) {
    fun validate() {
        // Null fields count as zero, e.g. salt "abcd" plus the default version gives 4 + 18 = 22.
        val bytes = (walletCommitment?.length ?: 0) +
            (sessionSalt?.length ?: 0) +
            complianceVersion.length
        require(bytes <= M1Params.MAX_COMPLIANCE_HINT_BYTES) {
            "合规握手提示过大（$bytes 字节，上限 256）。信令层只传提示，不传凭证本体。"
        }
    }
}
