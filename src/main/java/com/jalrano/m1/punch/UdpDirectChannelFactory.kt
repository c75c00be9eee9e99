package com.jalrano.m1.punch

import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.signal.SessionCipher
import com.jalrano.m1.signal.sigLog
import kotlinx.coroutines.CoroutineScope

/**
 * [DirectChannelFactory] 的 UDP 实现。
 *
 * 打洞成功后，把打洞 socket 升级为加密数据通道 [UdpDirectChannel]，
 * 并在返回前启动收包与保活协程。
 *
 * 密钥契约：[cipherProvider] 在每次 create() 时取值，**必须是 establish() 完成之后才调用**；
 * 会话密钥尚未建立时直接抛出 [IllegalStateException]。
 *
 * @param cipherProvider 取当前会话密钥（establish 之后创建通道前）。
 * @param scope          协程作用域；用于收包与保活。
 * @param localRefProvider 取本端 PeerRef。
 */
class UdpDirectChannelFactory(
    private val cipherProvider: () -> SessionCipher?,
    private val scope: CoroutineScope,
    private val localRefProvider: () -> PeerRef,
) : DirectChannelFactory {

    override fun create(
        handle: UdpSocketHandle,
        peer: PeerRef,
        local: Candidate,
        remote: Candidate,
    ): DirectChannel {
        // Read on every create(), not once at construction, so each channel gets the current key.
        // Null means establish() has not finished, and error() throws IllegalStateException.
        val cipher = cipherProvider()
            ?: error(
                "会话密钥尚未建立，无法创建直连通道。⚠️ 这说明打洞在会话建立之前被调用了 —— " +
                    "调用顺序必须是 establish() 在前、punch() 在后。"
            )
        val channel = UdpDirectChannel(
            handle = handle,
            peer = peer,
            remote = remote,
            cipher = cipher,
            localRef = localRefProvider(),
        )
        // Both loops start before returning and run in scope, so callers get an active channel,
        // and cancelling scope stops them.
        channel.startReceiving(scope)
        channel.startKeepalive(scope)
        // local is only logged here; the channel keeps only remote.
        sigLog("[M1-3] 直连通道已创建 peer=${peer.value.take(12)}… local=${local.key()} remote=${remote.key()}")
        return channel
    }
}
