package com.jalrano

import kotlinx.coroutines.delay

/** 直连建立后：挂起 3s → 记 flush 时戳 → flushImages 推进队列。 */
internal suspend fun flushAfterWire(
    application: VaidApplication,
    s: VaidApplication.Session,
) {
    delay(3_000)
    // This stamp makes the pulse skip flushing for the next 30 seconds.
    s.lastFlushAtMs = System.currentTimeMillis()
    application.flushImages(s)
}
