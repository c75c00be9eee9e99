package com.jalrano.m1.contract

// NAT 探测
interface NatProbe { suspend fun probe(): NatProbeResult }
