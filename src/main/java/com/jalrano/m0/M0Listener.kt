package com.jalrano.m0

/**
 * 非阻塞 M0 消费者回调。
 * 通过 [onPeer] / [onFault] 暴露 peer 事件与发现链路健康变化。
 * 两个方法都不得阻塞调用方。
 */
interface M0Listener {
    /** peer 在场事件。 */
    fun onPeer(event: PeerPresenceEvent)

    /**
     * 发现链路健康变化（非 WORKING 状态或故障）。
     */
    fun onFault(health: DiscoveryHealth) { /* 默认实现忽略 —— 由消费者选择订阅。*/ }
}
