/*
 * One NAT probe outcome: mapping and filtering classes, nullable endpoint and server, forecast,
 * optional failure and timestamp.
 */
package com.jalrano.m1.contract

data class NatProbeResult(
    val mapping: NatMappingBehavior,
    val filtering: NatFilteringBehavior,
    val publicEndpoint: String?,
    val usedStunServer: String?, // 本次实际用的是哪台公网 STUN（若成功）
    val forecast: HolePunchForecast,
    val failure: NatFailureCode? = null, // 探测失败时的分类
    val probedAtMs: Long,
)
