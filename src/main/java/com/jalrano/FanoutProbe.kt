package com.jalrano

import kotlinx.coroutines.delay

/** Fanout 路径探针：经 Fanout 通道串行发 3 帧 probe，每帧间隔 300ms。 */
internal suspend fun probeFanout(fan: FanoutDirectChannel) {
    repeat(3) { i ->
        fan.send("vaid-path-probe-$i".toByteArray())
        // The delay also follows the last frame, so one probe takes about 900ms.
        delay(300)
    }
}
