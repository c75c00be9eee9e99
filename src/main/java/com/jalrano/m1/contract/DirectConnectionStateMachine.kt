/*
 * Direct-connection contract that adds connection state and connect, reconnect and disconnect
 * calls to StandbyController; successful connects yield a DirectLink.
 */
package com.jalrano.m1.contract

import kotlinx.coroutines.flow.StateFlow

/** 直连连接状态机。 */
interface DirectConnectionStateMachine : StandbyController {
    /** 当前连接状态流。 */
    fun state(): StateFlow<ConnectionState>

    /** 连接到对端；成功后返回直达链路。 */
    suspend fun connect(peer: String): Result<DirectLink>

    suspend fun disconnect()

    /** 用户显式重连。 */
    suspend fun reconnect(peer: String): Result<DirectLink>
}
