package com.jalrano.m1.contract

/** 已建立的直达链路。 */
data class DirectLink(
    val sessionId: SessionId,
    val peer: PeerRef,
    val selectedLocalCandidate: CandidateType,
    val selectedRemoteCandidate: CandidateType,
    /** 具体传输句柄（不透明）。 */
    val channelHandle: Any,
    val establishedAtMs: Long,
)
