package com.jalrano

import android.app.Application
import android.graphics.drawable.StateListDrawable
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.view.ContextThemeWrapper
import androidx.compose.foundation.Image
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.painterResource
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import com.jalrano.m0.R
import com.jalrano.m0.databinding.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The layouts and drawables that the screens inflate, under the app theme. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LayoutsTest {

    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_VaidM0)

    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        val inflater = LayoutInflater.from(context)
        val parent = FrameLayout(context)
        val bindings: List<ViewBinding> = listOf(
            ActivityChatBinding.inflate(inflater), ActivityHomeBinding.inflate(inflater),
            ActivityMomentsBinding.inflate(inflater), ActivityShopHomeBinding.inflate(inflater),
            ActivityShopSearchBinding.inflate(inflater), FragmentMerchantPricingRuleBinding.inflate(inflater),
            FragmentVaidDeliveryMapBinding.inflate(inflater), ItemChatSessionBinding.inflate(inflater, parent, false),
            ItemMessageImageBinding.inflate(inflater, parent, false), ItemMessageIncomingBinding.inflate(inflater, parent, false),
            ItemMessageOrderBinding.inflate(inflater, parent, false), ItemMessageOutgoingBinding.inflate(inflater, parent, false),
            ItemMessageReceiptBinding.inflate(inflater, parent, false), ItemMessageSystemBinding.inflate(inflater, parent, false),
            ItemMessageTransferBinding.inflate(inflater, parent, false), ItemPostLifeBinding.inflate(inflater, parent, false),
            ItemPostShopBinding.inflate(inflater, parent, false), ItemShopCardBinding.inflate(inflater, parent, false),
            SheetChatAttachBinding.inflate(inflater), SheetPayeeReceiptBinding.inflate(inflater),
            SheetPaymentBinding.inflate(inflater), ViewAvatarBinding.inflate(inflater),
        )
        assertEquals(R.layout::class.java.fields.size, bindings.size)
        for (b in bindings) for (f in b.javaClass.fields) assertNotNull("${b.javaClass.simpleName}.${f.name}", f.get(b))

        // MessageAdapter aligns these bubbles through FrameLayout.LayoutParams.gravity
        val bubbles = bindings.mapNotNull {
            when (it) {
                is ItemMessageReceiptBinding -> it.receiptBubble
                is ItemMessageImageBinding -> it.imageBubble
                is ItemMessageOrderBinding -> it.orderBubble
                is ItemMessageTransferBinding -> it.transferBubble
                else -> null
            }
        }
        assertEquals(4, bubbles.size)
        bubbles.forEach { assertTrue(it.layoutParams is FrameLayout.LayoutParams) }
        val pay = bindings.filterIsInstance<SheetPaymentBinding>().single()
        assertEquals(View.GONE, pay.successPanel.visibility)
    }

    @Test
    fun everyDrawableResolvesAndComposeIconsLoad() {
        val ids = R.drawable::class.java.fields.associate { it.name to it.getInt(null) }
        ids.forEach { (name, id) -> assertNotNull(name, ContextCompat.getDrawable(context, id)) }
        assertTrue(ContextCompat.getDrawable(context, R.drawable.bg_pay_button) is StateListDrawable)

        val icons = ids.filterKeys { it.startsWith("ic_me_") || it == "ic_vaid_logo" }
        val sizes = mutableMapOf<String, Size>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            icons.forEach { (name, id) ->
                val painter = painterResource(id)
                sizes[name] = painter.intrinsicSize
                Image(painter, name)
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(11, icons.size)
        assertEquals(icons.keys, sizes.keys)
        sizes.forEach { (name, size) -> assertTrue(name, size.width > 0f && size.height > 0f) }
    }
}
