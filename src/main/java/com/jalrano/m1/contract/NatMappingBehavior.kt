package com.jalrano.m1.contract

// NAT 映射行为分级
enum class NatMappingBehavior { ENDPOINT_INDEPENDENT, ADDRESS_DEPENDENT, ADDRESS_AND_PORT_DEPENDENT, UNKNOWN }
