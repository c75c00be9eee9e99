package com.jalrano

import com.jalrano.ComposeUi.click
import com.jalrano.ComposeUi.texts
import com.jalrano.ComposeUi.type
import com.jalrano.ViewsTestSupport.until
import com.jalrano.m1.contract.M1Params
import com.jalrano.m1.contract.PunchOutcome
import com.jalrano.m2.payload.ProfilePayload
import com.jalrano.stubs.PeerPhone
import com.jalrano.stubs.SignalingServer
import com.jalrano.stubs.StunServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** My profile's save reaches the paired phone (the signaling / STUN stand-ins and the other phone). */
@RunWith(RobolectricTestRunner::class)
class ComposeProfileSyncTest {
    /**
     * Gives the second phone its own storage folder, which is removed after the test.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun savedNicknameReachesTheOtherPhone() {
        // There is no @Before here, so the database is forgotten at the start of the test itself.
        ComposeUi.forgetM2Database()
        val app = RuntimeEnvironment.getApplication() as VaidApplication
        val signaling = SignalingServer.start()
        val stun = StunServer.start()
        // The phone uses the app's signaling endpoint and the app's STUN list, or M1Params'
        // defaults when that list is empty.
        val phone = PeerPhone(tmp.newFolder("phone"), VaidApplication.DEFAULT_SIGNALING_ENDPOINT,
            VaidApplication.STUN_SERVERS.ifEmpty { M1Params.DEFAULT_STUN_SERVERS })
        try {
            // The app's start connects signaling in the background; its server starts only now.
            runBlocking { app.startSignaling().getOrThrow() }
            val appRef = runBlocking { app.selfRef() }
            // Pairing must finish within 30 seconds or withTimeout throws. The outcome is asserted
            // to be a success and is printed in the failure message otherwise.
            val outcome = runBlocking { withTimeout(30_000) { phone.pair(appRef) } }
            assertTrue("punch: $outcome", outcome is PunchOutcome.Success)
            val a = Robolectric.buildActivity(MyProfileActivity::class.java).setup().get()
            until("id") { appRef.value in texts(a) }
            // The nickname is entered into the screen's first editable field.
            type(a, 0, "小石头")
            click(a, "保存")
            until("profile on the other phone") {
                phone.received.any { (it.payload as? ProfilePayload)?.nickname == "小石头" }
            }
        } finally {
            runBlocking { phone.close() }
            ComposeUi.stopApp()
            signaling.close()
            stun.close()
        }
    }
}
