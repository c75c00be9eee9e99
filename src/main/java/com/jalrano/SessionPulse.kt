/*
 * Loops until the coroutine is cancelled, and on each tick reads and updates the Session's shared
 * timing fields: last flush time, next retry time, backoff and ack deadline.
 */
package com.jalrano

import com.jalrano.m1.contract.SignalingConnectionState
import com.jalrano.m1.signal.WssSignalingChannel
import com.jalrano.m1.signal.sigLog
import com.jalrano.relay.AdaptiveChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Session 周期脉冲（每 5s）：① 刷新路径模式；② 直连可用时每 30s flush 一次；
 * ③ 直连不可用、信令已连且已过退避 → 经信令请求对端重打洞。
 */
internal suspend fun CoroutineScope.runSessionPulse(
    route: AdaptiveChannel,
    s: VaidApplication.Session,
    application: VaidApplication,
    channel: WssSignalingChannel,
) {
    if (!isActive) return
    // The first tick runs only after an initial 5s wait, not right away.
    delay(5_000)
    while (true) {
        route.refreshMode()
        val now = System.currentTimeMillis()
        if (route.isDirectFresh()) {
            if (now - s.lastFlushAtMs >= 30_000) { s.lastFlushAtMs = now; application.flushImages(s) }
        } else {
            // 直连不可用：经信令请求对端重打洞（指数退避，上限 600s）
            val sigUp = channel.connectionState().value == SignalingConnectionState.CONNECTED
            // A retry is sent only when the retry time has passed, no punch holds the lock and
            // signaling is connected; otherwise the tick does nothing.
            if (now >= s.nextRetryAtMs && !s.punchLock.isLocked && sigUp) {
                s.nextRetryAtMs = now + s.retryBackoffMs
                // Backoff doubles on each request up to 600s. For example, 40s becomes 80s, while
                // the next retry time just set still used 40s.
                s.retryBackoffMs = (s.retryBackoffMs * 2).coerceAtMost(600_000L)
                s.awaitingAckUntilMs = now + 10_000   // 等待对端应答的截止时刻
                sigLog("[装配] 直连不可用，请求对端重打洞（下次退避 ${s.retryBackoffMs / 1000}s）")
                application.sendPunchRetry(s, "req")
            }
        }
        // The loop ends here, or by cancellation inside delay.
        if (!isActive) break
        delay(5_000)
    }
}
