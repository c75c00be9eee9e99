package com.jalrano.m0

/**
 * 局域 transport 适配接口。
 *
 * 协议只编排频道与帧的发布，
 * 至于帧如何在设备间移动，由所选实现负责，
 * 调用方无需触碰传输细节。
 */
interface LocalTransport {
    /** transport 类别标识。 */
    val kind: String

    /**
     * transport 在此设备上是否可用？
     *
     * 特定领域的能力细节存活于实现中；
     * 调用方仅知道 transport 是否可用。
     */
    suspend fun isAvailable(): Boolean

    /** 带初始[帧]加入[频道]。 */
    suspend fun join(channel: ChannelId, frame: PresenceFrame): TransportBinding

    /** 离开绑定。 */
    suspend fun leave(binding: TransportBinding)

    /**
     * 更新已加入绑定的发布帧 —— 实现自行决定如何通知远端。
     */
    suspend fun update(binding: TransportBinding, frame: PresenceFrame)

    /** 订阅 peer 观测。返回一个可取消句柄。 */
    fun onPeerObservation(listener: (PeerObservation) -> Unit): Unsubscribe

}
