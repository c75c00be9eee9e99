package com.jalrano.m1.contract

/** NAT 穿透候选类型。 */
enum class CandidateType { HOST, SERVER_REFLEXIVE, PEER_REFLEXIVE, RELAY }
