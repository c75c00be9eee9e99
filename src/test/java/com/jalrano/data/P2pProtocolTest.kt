package com.jalrano.data

import android.app.Application
import com.jalrano.m2.intent.RuleBasedIntentParser
import com.jalrano.m2.payload.OrderDecisionPayload
import com.jalrano.m2.payload.OrderRequestPayload
import com.jalrano.m2.payload.P2pMessage
import com.jalrano.m2.payload.P2pMessageCodec
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.payload.P2pMessageType
import com.jalrano.m2.payload.TextMessagePayload
import com.jalrano.m3.guard.ContentGuard
import com.jalrano.m3.shop.QrCodes
import com.jalrano.m3.shop.VaidLink
import com.jalrano.ViewsTestSupport.qrText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The typed P2P envelope, buyer-intent parsing, the content guard and vaid:// links. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class P2pProtocolTest {

    @Test
    fun messagesCrossTheLinkAndRoundTripTheCodec() = runBlocking {
        // atA is held by A and delivers into atB's inbox, so linkB receives what linkA sends.
        val (atA, atB) = PipeChannel.pair(PEER_A, PEER_B)
        val linkA = P2pMessageLink(atA, peer = PEER_B, self = PEER_A)
        val linkB = P2pMessageLink(atB, peer = PEER_A, self = PEER_B)

        // The note mixes a line break, double quotes and non-ASCII text, all of which the
        // canonical JSON must encode the same way on both sides.
        val order = linkA.newMessage(
            P2pMessageType.ORDER_REQUEST,
            OrderRequestPayload("o-1", "CHAT-DIRECT", 1234, "CNY", "line1\n\"quoted\" 备注"),
            signature = byteArrayOf(1, 2, 3),
        )
        assertTrue(linkA.send(order).isSuccess)
        val got = withTimeout(5_000) { linkB.incoming().first() }
        // Signatures are byte arrays, which a data class compares by reference. So the messages
        // are compared with the signature cleared, and the bytes are compared separately.
        assertEquals(order.copy(signature = null), got.copy(signature = null))
        assertArrayEquals(order.signature, got.signature)
        // the receiver stores the re-encoded payload as the signed text: it must be identical
        assertEquals(P2pMessageCodec.payloadCanonicalJson(order.payload), P2pMessageCodec.payloadCanonicalJson(got.payload))

        val reject = linkB.newMessage(P2pMessageType.ORDER_REJECT, OrderDecisionPayload("o-1", false, "sold"), byteArrayOf(9))
        // A codec-only round trip without a link, for a payload holding a boolean and a reason.
        val decoded = P2pMessageCodec.decode(P2pMessageCodec.encode(reject)!!)!!
        assertEquals(reject.copy(signature = null), decoded.copy(signature = null))
        assertArrayEquals(reject.signature, decoded.signature)
    }

    @Test
    fun oversizeUnsignedOrderAndForeignSenderAreRefused() = runBlocking {
        val (atA, atB) = PipeChannel.pair(PEER_A, PEER_B)
        val linkA = P2pMessageLink(atA, peer = PEER_B, self = PEER_A)
        val unsigned = linkA.newMessage(P2pMessageType.ORDER_REQUEST, OrderRequestPayload("o", "l", 1, "CNY", null))
        // An ORDER_REQUEST with no signature is refused before it is sent.
        assertTrue(linkA.send(unsigned).isFailure)
        // Each of these 400 characters takes three bytes in UTF-8, giving 1,200 bytes of text, and
        // the send must fail.
        val big = linkA.newMessage(P2pMessageType.TEXT_MESSAGE, TextMessagePayload("字".repeat(400)))
        assertTrue(linkA.send(big).isFailure)
        // This message is signed, but it names PEER_B as sender on A's own link, so it must not go
        // out.
        assertTrue(linkA.send(unsigned.copy(senderPeerRef = PEER_B, signature = byteArrayOf(1))).isFailure)

        // an unsigned order forged on the wire is dropped on decode
        val signed = P2pMessageCodec.encode(unsigned.copy(signature = byteArrayOf(1)))!!
        // The regex removes the "sig" field from the encoded JSON, leaving an order with no
        // signature.
        assertTrue(P2pMessageCodec.decodeDetailed(signed.replace(Regex(",\"sig\":\"[^\"]*\""), "")).isFailure)
        // a frame from a third party is filtered out of the peer's stream
        atB.send(P2pMessageCodec.encode(TextFrom(PEER_A.value.replace('a', 'c')))!!.toByteArray())
        atB.send(P2pMessageCodec.encode(TextFrom(PEER_B.value))!!.toByteArray())
        // The first message linkA yields is the second one sent, so the third-party frame was
        // dropped rather than delivered.
        val first = withTimeout(5_000) { linkA.incoming().first() }
        assertEquals(PEER_B, first.senderPeerRef)
    }

    private fun TextFrom(sender: String) = P2pMessage(
        P2pMessageType.TEXT_MESSAGE, com.jalrano.m1.contract.PeerRef(sender), 1L, TextMessagePayload("hi"),
    )

    @Test
    fun intentParserReadsBuyQueriesAndIgnoresSellOnes() {
        val parser = RuleBasedIntentParser()
        val buy = parser.parse("想买个二手手机，预算2000元")!!
        assertEquals("手机", buy.category)
        // Budgets are in minor units: 2000 × 100 = 200,000.
        assertEquals(200_000L, buy.maxPriceMinorUnits)
        assertTrue("二手" in buy.keywords)
        assertEquals(250_000L, parser.parse("想买手机，预算两千五")!!.maxPriceMinorUnits)
        // 3 times ten thousand gives 30,000, and 30,000 × 100 = 3,000,000 minor units.
        assertEquals(3_000_000L, parser.parse("想买电脑，3万元以内")!!.maxPriceMinorUnits)
        // The test name counts this as a sell query, and it gets null, as does the last text, in
        // which the parser finds no buy intent.
        assertNull(parser.parse("出二手手机一台 1500"))
        assertNull(parser.parse("今天天气不错"))
    }

    @Test
    fun contentGuardBlocksSeparatedBannedWordsAndPassesOthers() {
        // The banned phrase is split by spaces, a hyphen, a full-width comma and an ideographic
        // space, and it is still blocked with the same reason.
        assertEquals(ContentGuard.Verdict.Blocked("涉诈关键词"), ContentGuard.checkOutbound("刷 单-返利"))
        assertEquals(ContentGuard.Verdict.Blocked("涉诈关键词"), ContentGuard.checkOutbound("刷，单　返利"))
        assertEquals(ContentGuard.Verdict.Pass, ContentGuard.checkOutbound("明天取货"))
    }

    @Test
    fun vaidLinksParseWhatTheyBuildAndQrDrawsThem() {
        assertEquals(VaidLink.Parsed.Shop(PEER_A), VaidLink.parse(VaidLink.shopLink(PEER_A)))
        assertEquals(VaidLink.Parsed.Peer(PEER_B), VaidLink.parse(VaidLink.peerLink(PEER_B)))
        val order = java.util.UUID.randomUUID().toString()
        assertEquals(VaidLink.Parsed.Pickup(order), VaidLink.parse(VaidLink.pickupLink(order)))
        // A shop link with "xyz" in place of a peer ref is Invalid, and so is a non-vaid URL.
        assertTrue(VaidLink.parse("vaid://shop/xyz") is VaidLink.Parsed.Invalid)
        assertTrue(VaidLink.parse("https://example.org") is VaidLink.Parsed.Invalid)

        // qrText reads back the bitmap drawn at size 240, so this checks that the QR holds exactly
        // the link text.
        assertEquals(VaidLink.shopLink(PEER_A), qrText(QrCodes.bitmap(VaidLink.shopLink(PEER_A), 240)))
    }
}
