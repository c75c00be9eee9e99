/*
 * Shows one seller's shop page and its item list. `onCreate` reads and checks the shop ref, wires
 * the list to the inner adapter, and starts `loadShop`. `loadShop` then takes one of two paths. If
 * the shop is the user's own, it reads active items from the local database. Otherwise it sends a
 * query over the direct P2P channel and waits for the matching reply. Either path refills the
 * shared `cards` list on the UI thread and notifies the adapter, so `adapter` must already be
 * assigned before `loadShop` starts.
 */
package com.jalrano

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrano.m0.R
import com.jalrano.m1.contract.PeerRef
import com.jalrano.m2.payload.P2pMessage
import com.jalrano.m2.payload.P2pMessageLink
import com.jalrano.m2.payload.P2pMessageType
import com.jalrano.m2.payload.ProductQueryPayload
import com.jalrano.m2.payload.ProductReplyPayload
import com.jalrano.m3.pay.db.UserEntity
import com.jalrano.m3.pay.db.fenToYuan
import com.jalrano.m3.shop.VaidLink
import com.jalrano.m8.delivery.MerchantPricingRuleFragment
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import java.util.UUID

/**
 * 对方小店主页。
 *
 * 数据来源：本机若是自建店（shopRef == 自己）→ 直接读本机 ShopItemEntity；若是他人店 →
 * 走已建立的 P2P 通道发一条 PRODUCT_QUERY 给对方，等对方 ProductReplyPayload 回包。
 *
 * 入参（Intent extra）：
 *  - EXTRA_SHOP_REF：对方卖家 peerRef；空/非法直接 finish。
 */
class ShopHomeActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SHOP_REF = "shop_ref"
        const val CATEGORY_ALL = "ALL"
        /**
         * Upper bound on the wait for a product reply. When it expires, `withTimeoutOrNull` yields
         * null and the page shows the offline or timeout message instead of hanging.
         */
        private const val QUERY_TIMEOUT_MS = 6_000L
    }

    /** 当前小店主页对应的卖家 peerRef（已小写 / 已校验）。 */
    private var shopRef: String = ""

    /**
     * Backing list for the adapter, which reads it by position. It is only cleared and refilled
     * inside `runOnUiThread` blocks, each followed by `notifyDataSetChanged`.
     */
    private val cards: MutableList<CardData> = mutableListOf()
    private lateinit var adapter: CardAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_home)
        applyEdgeToEdgeInsets(this, findViewById(R.id.shopHomeRoot))

        // Lowercasing happens before the shape check, and the same value is compared later with
        // the own ref and the paired peer ref.
        val ref = intent.getStringExtra(EXTRA_SHOP_REF)?.lowercase() ?: ""
        shopRef = ref
        if (!PeerRef.isValidShape(ref)) {
            finish()
            return
        }

        adapter = CardAdapter()
        val rv = findViewById<RecyclerView>(R.id.shopItemsRecycler)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // Always shows at most the first 28 characters of the shop link followed by an ellipsis,
        // even when the link is shorter.
        findViewById<TextView>(R.id.shopRefText).text = VaidLink.shopLink(PeerRef(shopRef)).take(28) + "…"

        findViewById<Button>(R.id.shopOrderButton).setOnClickListener {
            startActivity(
                Intent(this, ChatActivity::class.java)
                    .putExtra("peer_ref", shopRef)
                    .putExtra("open_order", true)
            )
        }

        // Runs in `lifecycleScope`, so the load, including the reply wait, is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch { loadShop() }
    }

    /** 根据 shopRef 自动分派本机读 / P2P 拉取两条路径，结果回填 UI。 */
    private suspend fun loadShop() {
        val app = application as VaidApplication
        val statusText = findViewById<TextView>(R.id.shopStatusText)
        val selfRef = app.selfRef().value
        val isSelf = shopRef == selfRef
        findViewById<TextView>(R.id.shopNameText).text = if (isSelf) {
            "我的小店"
        } else {
            app.contacts().displayName(shopRef)
        }
        // Inserting first means the following `get` usually finds a row. If it still returns null,
        // the credit shown falls back to 100.
        app.users().insertIgnore(UserEntity(shopRef))
        val user = app.users().get(shopRef)
        val credit = user?.creditScore ?: 100
        findViewById<TextView>(R.id.shopCreditText).text = "🛡 $credit"

        if (isSelf) {
            // 自建店：直读本机数据库，无网络往返。
            val items = app.shopItems().getByOwner(selfRef).filter { it.active }
            runOnUiThread {
                cards.clear()
                cards.addAll(items.map {
                    CardData(
                        title = it.title,
                        priceFen = it.priceFen,
                        originalPriceFen = it.originalPriceFen,
                        desc = it.description,
                        meta = "本机商品"
                    )
                })
                adapter.notifyDataSetChanged()
                statusText.text = if (items.isEmpty()) "店里还没有商品，去\"小店搜索\"页发布" else
                    "共 ${items.size} 件在售"
                // 自己店不显示下单按钮。
                findViewById<Button>(R.id.shopOrderButton).visibility = android.view.View.GONE
                // 自己店：商户配送定价规则表单（只加一次，重建后由 FragmentManager 恢复）。
                if (supportFragmentManager.findFragmentById(R.id.shopHomeRoot) == null) {
                    supportFragmentManager.beginTransaction().add(R.id.shopHomeRoot, MerchantPricingRuleFragment()).commit()
                }
            }
        } else {
            // 他人店：通过已建立的 P2P 通道发 PRODUCT_QUERY，等回包。
            statusText.text = "正在拉取商品…"
            val peer = app.currentPeerRefValue()
            // The query is only sent when the currently paired peer is this shop. Any other case
            // shows a pairing hint and stops without touching the list.
            if (peer != shopRef) {
                runOnUiThread {
                    statusText.text = "请先与该店主配对后再扫码进店（扫码自动建联属下一阶段）"
                }
                return
            }
            // An existing channel is used only if the current route reports a fresh direct path. A
            // stale route is treated the same as having no channel.
            val channel = app.direct()?.takeIf { app.currentRoute.value?.isDirectFresh() == true }
            if (channel == null) {
                runOnUiThread {
                    statusText.text = "端侧安全通道建立中，请稍后再进店"
                }
                return
            }

            val link = P2pMessageLink(
                channel,
                PeerRef(shopRef),
                PeerRef(app.selfRef().value)
            )
            // A fresh random id per query lets the reply collector ignore product replies meant
            // for other queries on the same link.
            val queryId = UUID.randomUUID().toString()
            val req = P2pMessage(
                P2pMessageType.PRODUCT_QUERY,
                PeerRef(app.selfRef().value),
                System.currentTimeMillis(),
                ProductQueryPayload(
                    queryId,
                    CATEGORY_ALL,
                    null,
                    "0"
                )
            )
            // A failed send ends the load with the exception message shown. No wait is started in
            // that case.
            val sendRes = link.send(req)
            if (sendRes.isFailure) {
                runOnUiThread {
                    statusText.text = "⚠️ 查询发送失败：${sendRes.exceptionOrNull()?.message}"
                }
                return
            }

            // 等回包：限 6 秒，避免无限挂起。
            val reply = withTimeoutOrNull(QUERY_TIMEOUT_MS) {
                // Non-reply payloads are skipped, and `first` suspends until a reply carrying this
                // `queryId` arrives, then stops collecting.
                link.incoming()
                    .mapNotNull { it.payload as? ProductReplyPayload }
                    .first { it.queryId == queryId }
            }

            // Null here means the wait timed out, which is shown differently from an empty item
            // list returned by the shop.
            val items = reply?.items
            runOnUiThread {
                if (items == null) {
                    statusText.text = "⚠️ 拉取超时：店主可能暂不在线"
                    return@runOnUiThread
                }
                cards.clear()
                cards.addAll(items.map {
                    CardData(
                        title = it.title,
                        priceFen = it.priceMinorUnits,
                        originalPriceFen = it.originalPriceMinorUnits ?: 0L,
                        desc = it.description,
                        meta = "店铺标签 · 有凭证"
                    )
                })
                adapter.notifyDataSetChanged()
                statusText.text = if (items.isEmpty())
                    "店主暂未上架商品（或接单模式未开启）"
                else
                    "共 ${items.size} 件在售 · 数据直接来自店主设备"
            }
        }
    }

    /**
     * Binds rows straight from `cards`. Every view it touches is set on each bind, because
     * recycled holders keep state from earlier rows.
     */
    private inner class CardAdapter : RecyclerView.Adapter<CardAdapter.Holder>() {
        inner class Holder(v: View) : RecyclerView.ViewHolder(v)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_shop_card, parent, false))
        override fun getItemCount(): Int = cards.size
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val c = cards[position]
            // 小店主页：不显示店铺名，也不显示单卡下单按钮。
            holder.itemView.findViewById<TextView>(R.id.cardShopNameText).visibility = android.view.View.GONE
            holder.itemView.findViewById<TextView>(R.id.cardImageBlock).text = "📦"
            holder.itemView.findViewById<TextView>(R.id.cardTitleText).text = c.title
            holder.itemView.findViewById<TextView>(R.id.cardPriceText).text =
                "¥${c.priceFen.fenToYuan().toPlainString()}"
            val strike = holder.itemView.findViewById<TextView>(R.id.cardSecondPriceText)
            // For example, an original price of 0 hides the strike view. The `else` branch matters
            // because a recycled holder may have shown one for an earlier row.
            if (c.originalPriceFen > 0) {
                strike.visibility = android.view.View.VISIBLE
                strike.text = "¥${c.originalPriceFen.fenToYuan().toPlainString()}"
                // The strike flag is OR-ed in and never cleared. It stays on a hidden view until
                // that view is shown again for a row that has a strike price.
                strike.paintFlags = strike.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
            } else strike.visibility = android.view.View.GONE
            holder.itemView.findViewById<TextView>(R.id.cardDescText).text =
                c.desc ?: "（无描述）"
            holder.itemView.findViewById<TextView>(R.id.cardMetaText).text = c.meta
            holder.itemView.findViewById<Button>(R.id.cardOrderButton).visibility = android.view.View.GONE
        }
    }

    /**
     * One row model shared by the local and P2P sources. Both price fields hold minor units, and 0
     * in `originalPriceFen` means there is no strike price.
     */
    private data class CardData(
        val title: String,
        val priceFen: Long,
        val originalPriceFen: Long,
        val desc: String?,
        val meta: String
    )
}
