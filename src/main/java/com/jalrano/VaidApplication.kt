package com.jalrano

import android.util.Log
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m1.contract.SignalingMessage
import com.jalrano.m1.identity.IdentityRoot
import com.jalrano.m1.liveness.M1HeartbeatMonitor
import com.jalrano.relay.AdaptiveChannel
import com.jalrano.m1.signal.PeerKeyFrame
import com.jalrano.m1.signal.WssSignalingChannel
import com.jalrano.m1.signal.sigLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * M1 入口壳：对端发起配对时自动应答、按需重建会话、会话心跳观察与打洞引擎装配。
 */
class VaidApplication {

    /**
     * 对端先发来密钥材料（对方发起配对）时自动应答握手。
     * 只处理发给本机 [self] 的 [PeerKeyFrame]；已与该对端建会话的忽略；
     * 同一对端 60 秒内只应答一次。
     */
    private fun attachPairRequestResponder(channel: WssSignalingChannel, self: PeerRef) {
        scope.launch {
            channel.rawFrames().collect { frame ->
                val keyFrame = frame as? PeerKeyFrame ?: return@collect
                if (keyFrame.to != self) return@collect
                val from = keyFrame.from
                if (session?.peer == from) return@collect
                val now = System.currentTimeMillis()
                // A peer with no recorded time counts as 0, so its first frame always passes. Any
                // later frame from it within 60 000 ms of the last reply is dropped.
                if (now - (pairRequestRespondedAt[from.value] ?: 0L) < 60_000L) return@collect
                // The time is stored before the handshake starts, so repeated frames are throttled
                // even if the handshake then fails.
                pairRequestRespondedAt[from.value] = now
                sigLog("[配对] 收到 ${from.value.take(12)}… 的密钥材料（对方发起配对），自动应答握手")
                // The handshake runs in a child coroutine so the frame collector keeps reading
                // while it runs.
                launch {
                    connectEstablishAndPunch(from)
                }
            }
        }
    }

    /**
     * 聊天页请求会话重建：对 [normalized] 重新建连打洞；无论成败都清掉 [sessionSetupInFlight]。
     */
    fun ensureSessionWith(normalized: PeerRef) {
        scope.launch {
            try {
                sigLog("[装配] 聊天页请求会话重建：peer=${normalized.value.take(12)}…")
                connectEstablishAndPunch(normalized)
            } finally {
                sessionSetupInFlight.set(false)
            }
        }
    }

    /**
     * 会话建立后的心跳观察：监控对端活性并记录状态变化；
     * 路由入站数据与来自该对端的信令都算作入站活动。
     */
    private fun startSession(
        peer: PeerRef,
        route: AdaptiveChannel,
        monitor: M1HeartbeatMonitor,
        messages: Flow<SignalingMessage>,
    ) {
        // Each collect suspends until its flow ends, so each watcher needs its own coroutine.
        scope.launch {
            monitor.watch(peer)
            monitor.liveness(peer).collect { liveness ->
                Log.i("VAID-M1-HEART", "对端 ${peer.value.take(8)}... 状态: $liveness")
            }
        }
        scope.launch {
            route.incoming().collect {
                monitor.noteInbound(peer)
            }
        }
        scope.launch {
            messages.collect { message ->
                if (message.from == peer) {
                    monitor.noteInbound(peer)
                }
            }
        }
    }

    /**
     * 打洞引擎：本机地址取自活动网卡，自身引用取自签名器；不提供打洞预测。
     */
    private fun buildPunchEngine(signer: IdentityRoot): HolePunchEngine {
        // Self reference is read through a lambda on each call, not captured once.
        val baseChannelFactory = BaseChannelFactory(selfRef = { signer.selfRef })
        return HolePunchEngine(
            channelFactory = baseChannelFactory,
            localAddresses = ::activeNetworkAddresses,
            selfRef = { signer.selfRef },
            forecast = { null },
        )
    }
}
