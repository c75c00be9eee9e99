package com.jalrano.m0

/**
 * 传输通道标识 —— 与 [GridId] 分属两个类型的通道键
 */
@JvmInline
value class ChannelId(val value: String)
