package com.jalrano.m1.contract

/** 通道健康提供方：ChannelIndicatorProvider 与 GeoMapFeed 的合并。 */
interface ChannelHealthProvider : ChannelIndicatorProvider, GeoMapFeed
