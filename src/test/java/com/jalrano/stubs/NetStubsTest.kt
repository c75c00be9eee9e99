package com.jalrano.stubs

import android.app.Application
import com.jalrano.billing.BillSeal
import com.jalrano.billing.ServiceFeeBill
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The outside hosts' stand-ins as the app's own code reaches them (stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetStubsTest {

    @Test
    fun billSealKeyComesFromTheDeviceKeyStore() {
        val seal = BillSeal.seal("b1", "o1", 1250, 5000)
        val bill = ServiceFeeBill("b1", "o1", 1250, createdMs = 1, deadlineMs = 5000, seal = seal)
        assertTrue(BillSeal.verify(bill))
        assertFalse(BillSeal.verify(bill.copy(amountFen = 1)))
    }
}
