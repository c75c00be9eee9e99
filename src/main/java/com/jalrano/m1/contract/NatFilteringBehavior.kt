package com.jalrano.m1.contract

// NAT 过滤行为分级
enum class NatFilteringBehavior { ENDPOINT_INDEPENDENT, ADDRESS_DEPENDENT, ADDRESS_AND_PORT_DEPENDENT, UNKNOWN }
