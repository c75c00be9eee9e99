package com.jalrano

import org.robolectric.RuntimeEnvironment
import com.jalrano.m0.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun committedIdsResolveInTheLinkedResources() {
        val res = RuntimeEnvironment.getApplication().resources
        assertEquals("com.jalrano.m0:style/Theme.VaidM0", res.getResourceName(R.style.Theme_VaidM0))
        assertEquals("com.jalrano.m0:color/pay_green", res.getResourceName(R.color.pay_green))
        assertEquals("com.jalrano.m0:attr/payText", res.getResourceName(R.attr.payText))
    }
}
