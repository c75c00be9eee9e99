/*
 * Runs a one-shot hand-off from gateway signalling to a direct channel between buyer and seller in
 * the same process. A GatewaySession passes its router to callbacks only while its flag is still
 * false. establishDirect needs two distinct endpoints and two open sessions, creates a DirectLink
 * and then closes both sessions, so signalling has to happen before the handshake. After that, any
 * sendSignaling call throws, and traffic goes only through the link's inboxes and counters.
 */
package com.jalrano.m1.gateway

import java.util.concurrent.atomic.AtomicLong

/**
 * Node Connection Helper：协助 Buyer 与 Seller 建立直连。
 *
 * 网关与双方的会话只有"可发信令"与"断开"两种状态（[GatewaySession.disconnect]）：
 * 握手一旦完成，[GatewaySession.sendSignaling] 立即不可用，之后只能走 [DirectLink]。
 *
 * Demo 性质：双方直连在同一进程内以 [DirectLink] 模拟。
 */
class NodeConnectionHelper {

    /**
     * Buyer / Seller 与网关的会话。
     *  - [sendSignaling]：直连建立前可用，调用 [CloudSignalRouter]；
     *  - [establishDirect] 之后本会话永久断开（"RouteOnce, ThenDisconnect"）。
     */
    class GatewaySession(private val router: CloudSignalRouter) {
        /**
         * Volatile so a disconnect made on one thread is seen by sendSignaling on another; nothing
         * sets it back to false.
         */
        @Volatile var disconnected: Boolean = false
            private set

        fun disconnect() {
            disconnected = true
        }

        /**
         * 直连建立前协助完成一次信令交换（如 seek 寻址）。
         * 断开后调用直接抛错而非静默丢弃。
         */
        fun sendSignaling(send: (CloudSignalRouter) -> Unit) {
            // check throws IllegalStateException, so a late caller fails loudly instead of the
            // message being silently dropped.
            check(!disconnected) {
                "网关会话已断开（RouteOnce, ThenDisconnect）：直连建立后不存在任何经由云端的发送路径"
            }
            send(router)
        }
    }

    data class HandshakeResult(
        val link: DirectLink,
        val buyerGatewaySession: GatewaySession,
        val sellerGatewaySession: GatewaySession,
    )

    fun openGatewaySession(router: CloudSignalRouter): GatewaySession = GatewaySession(router)

    /**
     * 给定 Buyer/Seller 各自的端点，建立点对点直连。
     * 调用后两个网关会话均断开：之后任何发送都只能走 [DirectLink]。
     */
    fun establishDirect(
        buyerSession: GatewaySession,
        sellerSession: GatewaySession,
        buyerEndpoint: CloudSignalRouter.NodeEndpoint,
        sellerEndpoint: CloudSignalRouter.NodeEndpoint,
    ): HandshakeResult {
        /**
         * Data-class equality compares host and port together, so the same host with different
         * ports is accepted.
         */
        require(buyerEndpoint != sellerEndpoint) { "两端端点相同，无法建立直连" }
        /**
         * If either session is already closed, this throws, so a pair of sessions can complete
         * only one handshake.
         */
        check(!buyerSession.disconnected && !sellerSession.disconnected) {
            "网关会话已断开，无法再协助握手（需重新走一次意图寻址）"
        }
        val link = DirectLink()
        // 握手完成：双方网关会话即刻断开
        buyerSession.disconnect()
        sellerSession.disconnect()
        return HandshakeResult(link, buyerSession, sellerSession)
    }

    /**
     * Buyer ↔ Seller 点对点直连通道。
     * 无 router 引用；方法集合只有"A 发 B / B 发 A / 各自收件 / 计数"。
     */
    class DirectLink {
        /**
         * The counters are atomic and separate from the inbox locks, so a count can briefly run
         * ahead of what the inbox holds.
         */
        private val aToB = AtomicLong(0)
        private val bToA = AtomicLong(0)
        private val inboxB = ArrayList<ByteArray>()
        private val inboxA = ArrayList<ByteArray>()

        fun sendFromA(payload: ByteArray) {
            aToB.incrementAndGet()
            // ArrayList is not thread-safe; each inbox serves as its own lock, shared with the
            // reader below.
            synchronized(inboxB) { inboxB.add(payload) }
        }

        fun sendFromB(payload: ByteArray) {
            bToA.incrementAndGet()
            synchronized(inboxA) { inboxA.add(payload) }
        }

        /**
         * toList returns a snapshot, so callers can iterate without holding the lock; the byte
         * arrays themselves are shared, not copied.
         */
        fun receivedByB(): List<ByteArray> = synchronized(inboxB) { inboxB.toList() }
        fun receivedByA(): List<ByteArray> = synchronized(inboxA) { inboxA.toList() }

        fun messageCountAToB(): Long = aToB.get()
        fun messageCountBToA(): Long = bToA.get()
    }
}
