/*
 * Runs a shop search screen whose single action button moves through three states: the first press
 * searches, later presses draw further batches, and the button locks once nothing is left. A
 * search merges active items from the parsed category with items whose title contains the raw
 * query. It then gathers credit scores and display names for their owners and has ShopSearchEngine
 * rank them into pool. Each draw asks ShopSearchEngine.drawCards for cards not in excludeShopIds
 * and shows them through the adapter; those ids are added to the set on the next press. Clearing
 * the input resets everything, a dialog lets the user publish their own item, and demo items are
 * seeded when no marker item exists.
 */
package com.jalrano

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrano.m0.R
import com.jalrano.m2.intent.RuleBasedIntentParser
import com.jalrano.m3.guard.ContentGuard
import com.jalrano.m3.pay.db.ShopItemEntity
import com.jalrano.m3.pay.db.fenToYuan
import com.jalrano.m3.pay.db.toFen
import com.jalrano.m3.shop.ShopSearchEngine
import com.jalrano.profile.ContactBook
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 看看 —— 类目匹配 → 模糊过滤 → 重排 → 抽卡（极简版 UI）。
 */
class ShopSearchActivity : AppCompatActivity() {

    /**
     * Extra key read in onCreate; a non-blank value is typed into the search box and searched at
     * once, after demo seeding has finished.
     */
    companion object {
        const val EXTRA_QUERY = "q"
    }

    /**
     * Only two of its results are used: the category picks exact matches, and maxPriceMinorUnits
     * only appears in the status line.
     */
    private val parser = RuleBasedIntentParser()   // 识别类目 + 预算

    // 状态机：IDLE（未搜索） / SEARCHED（能抽） / EXHAUSTED（已抽完）
    private enum class SearchState { IDLE, SEARCHED, EXHAUSTED }

    private lateinit var actionButton: Button
    private lateinit var searchInput: EditText
    private lateinit var statusText: TextView
    private lateinit var adapter: ResultAdapter

    /**
     * Decides both what onActionClick does and how applyState styles the button; only doSearch
     * moves it out of IDLE, and only dealNextThree sets EXHAUSTED.
     */
    private var searchState = SearchState.IDLE
    /**
     * Replaced whole by each search; draws read from it but never shrink it, so its size is the
     * total used in the progress text.
     */
    private var pool: List<ShopSearchEngine.Card> = emptyList()      // 当前搜索结果池（有序）
    /**
     * Holds item ids, not owner ids, of cards from earlier batches; drawNext adds the current
     * batch before each draw, so progress equals its size plus the new batch.
     */
    private val excludeShopIds = linkedSetOf<Long>()// 已亮相店铺（id 去重，不重复出现）
    /**
     * Backing list of the adapter; every change to it is followed by notifyDataSetChanged.
     */
    private val shown = mutableListOf<ShopSearchEngine.Card>()         // 当前展示的
    /**
     * Filled per search from app.contacts().displayName, keyed by ownerRef; the adapter falls back
     * to ContactBook.fallbackName for missing keys.
     */
    private var ownerNames: Map<String, String> = emptyMap()  // 店主显示名

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_search)
        applyEdgeToEdgeInsets(this, findViewById(R.id.shopSearchRoot))

        // The adapter must exist before the RecyclerView is wired to it, because doSearch,
        // dealNextThree and resetToIdle notify it later.
        adapter = ResultAdapter()
        findViewById<RecyclerView>(R.id.resultRecycler).apply {
            layoutManager = LinearLayoutManager(this@ShopSearchActivity)
            adapter = this@ShopSearchActivity.adapter
        }

        actionButton = findViewById(R.id.searchButton)
        searchInput = findViewById(R.id.searchInput)
        statusText = findViewById(R.id.searchStatusText)
        actionButton.setOnClickListener { onActionClick() }

        // 「发布」入口
        findViewById<Button>(R.id.publishButton).setOnClickListener { showPublishDialog() }

        // 清空搜索框时自动重置到初始状态
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only a blank field in a non-idle state resets. Typing a new query while results
                // show keeps the old pool until the field is emptied, and in IDLE nothing happens.
                if (s.isNullOrBlank() && searchState != SearchState.IDLE) {
                    resetToIdle()
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Gives the button its IDLE look before any search can run.
        applyState()

        // lifecycleScope runs on the main thread, and seeding completes before the extra query is
        // searched, so a search started from the intent sees the demo items.
        lifecycleScope.launch {
            seedDemoDataIfEmpty()
            val q = intent.getStringExtra(EXTRA_QUERY)
            if (!q.isNullOrBlank()) runOnUiThread { searchInput.setText(q); onActionClick() }
        }
    }

    /** 处理按钮点击：根据状态分发 */
    private fun onActionClick() {
        // Each press does one step; in EXHAUSTED the button is disabled, so that branch only
        // guards stray calls.
        when (searchState) {
            SearchState.SEARCHED -> drawNext()
            SearchState.IDLE -> doSearch()
            SearchState.EXHAUSTED -> {} // 按钮不可点
        }
    }

    /** 重置到初始状态：清空搜索池 + 结果 + 排除集 */
    private fun resetToIdle() {
        searchState = SearchState.IDLE
        // Clearing the exclusion set here and in doSearch means a later search can show previously
        // drawn items again.
        excludeShopIds.clear()
        pool = emptyList()
        shown.clear()
        adapter.notifyDataSetChanged()
        statusText.text = ""
        applyState()
    }

    /** 根据状态驱动按钮 UI */
    private fun applyState() {
        when (searchState) {
            SearchState.IDLE -> {
                actionButton.text = "🔍 搜索"
                actionButton.isEnabled = true
                actionButton.setBackgroundResource(R.drawable.bg_pay_button)
                actionButton.alpha = 1f
            }
            SearchState.SEARCHED -> {
                actionButton.text = "🎲 抽卡"
                actionButton.isEnabled = true
                actionButton.setBackgroundResource(R.drawable.bg_pay_button)
                actionButton.alpha = 1f
                // 轻微弹跳动画
                actionButton.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120).withEndAction {
                    actionButton.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                }.start()
            }
            SearchState.EXHAUSTED -> {
                actionButton.text = "已抽完"
                // Disabling the button here makes the EXHAUSTED branch of onActionClick
                // unreachable by click; only clearing the input brings back an enabled button.
                actionButton.isEnabled = false
                actionButton.setBackgroundResource(R.drawable.bg_pay_button_gray)
                actionButton.alpha = 0.6f
            }
        }
    }

    /** 第一次搜索：输入 → 意图识别 → 类目匹配+模糊 → 重排 → 抽卡 */
    private fun doSearch() {
        // The trimmed text feeds both the parser and the substring filter; an empty query stops
        // here with a hint and leaves the state unchanged.
        val rawQuery = searchInput.text.toString().trim()
        if (rawQuery.isEmpty()) {
            Toast.makeText(this, "先输入想找的东西，如：修手机", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            val app = application as VaidApplication
            val dao = app.shopItems()
            val selfRef = app.selfRef().value

            // 第 1 步：意图识别 → 提取类目 + 金额
            val intent = parser.parse(rawQuery)
            // A null parse or a missing category skips the exact step, which leaves only title
            // matching.
            val parsedCategory = intent?.category   // 可能为 null（纯关键词搜索）

            // 第 2 步：类目精确匹配（有类目时）
            val exact = if (parsedCategory != null) {
                dao.getActiveByCategory(parsedCategory)
            } else emptyList()

            // 第 3 步：模糊关键词搜索（全量，补足结果减少空抽）
            val fuzzy = dao.getAllActive().filter {
                // The whole trimmed query must appear as one substring of the title, so "修手机" does
                // not match "手机碎屏维修" and such items only come in through the category; items
                // already in exact are skipped so none appears twice.
                it.title.contains(rawQuery) && exact.none { e -> e.id == it.id }
            }

            // Exact matches come first in the list handed to the ranker; owners without a user
            // record get credit 100, and names are looked up once per distinct owner.
            val items = exact + fuzzy   // 合并：类目精确优先，模糊补足

            // 第 4 步：候选店主信用分（无记录按 100）
            val creditCache = items.map { it.ownerRef }.distinct().associateWith { ref ->
                app.users().get(ref)?.creditScore ?: 100
            }

            // 第 5 步：店主显示名
            val names = items.map { it.ownerRef }.distinct().associateWith { app.contacts().displayName(it) }

            // 第 6 步：重排（类目匹配度/距离占位/信用分）
            val exactIds = exact.map { it.id }.toSet()
            // Exact items get keyword grade 1.0 and fuzzy ones 0.7; distance comes from the hash
            // placeholder, and credit reads the cache with the same default of 100.
            pool = ShopSearchEngine.search(
                candidates = items,
                keywordGradeOf = { if (exactIds.contains(it.id)) 1.0 else 0.7 },  // 精确匹配类目高分，模糊匹配中分
                distanceKmOf = { item -> placeholderDistanceKm(selfRef, item.ownerRef) },
                creditOf = { creditCache[it] ?: 100 }
            )
            // A fresh search starts with nothing excluded, so the first draw can take from the
            // whole new pool.
            excludeShopIds.clear()

            runOnUiThread {
                ownerNames = names
                // With no results the state stays IDLE, so the button still reads search and the
                // next press searches again.
                if (pool.isEmpty()) {
                    statusText.text = "没找到匹配的服务/商品（试试：修手机、二手手机）"
                    shown.clear()
                    adapter.notifyDataSetChanged()
                    return@runOnUiThread
                }
                searchState = SearchState.SEARCHED
                applyState()
                val totalMatched = pool.size
                // The status joins the match count, the category when one was parsed and the
                // budget when the parser found one; it becomes the prefix shown with the first
                // batch.
                val status = buildString {
                    append("匹配 ${pool.size} 个结果")
                    if (parsedCategory != null) append(" · 类目「$parsedCategory」")
                    intent?.maxPriceMinorUnits?.let {
                        append(" · 预算 ¥${it.fenToYuan().toPlainString()}")
                    }
                }
                // matched replaces the progress prefix only on this first deal; later draws pass
                // null and get the range text.
                dealNextThree(firstRound = true, total = totalMatched, matched = status)
            }
        }
    }

    /** 抽卡：把当前展示的标记为已亮，再抽下一批 */
    private fun drawNext() {
        // The batch now on screen is excluded before drawing, so a press never shows the same
        // items twice within one search.
        excludeShopIds.addAll(shown.map { it.item.id })
        dealNextThree(firstRound = false, total = pool.size, matched = null)
    }

    /** 抽出下一批未亮相的店铺，更新 UI 状态 */
    private fun dealNextThree(firstRound: Boolean, total: Int, matched: String?) {
        // Which cards come back, and how many, is up to drawCards; this method only reacts to the
        // count.
        val next = ShopSearchEngine.drawCards(pool, excludeShopIds)
        shown.clear()
        shown.addAll(next)
        adapter.notifyDataSetChanged()

        // Counts the cards seen so far, including this batch. Example with a pool of 8: the first
        // deal shows 3 with nothing excluded, so progress is 3. The next press excludes 3 and
        // shows 3, giving progress 6 and the text "方案 4~6 / 8". The next press excludes 6, gets 2,
        // and falls to the last branch.
        val progress = excludeShopIds.size + next.size

        when {
            next.isEmpty() -> {
                // 一个都抽不出了
                searchState = SearchState.EXHAUSTED
                statusText.text = "🎉 已抽完全部 $total 个方案。清空搜索框可重新开始"
            }
            // Staying in SEARCHED needs a full batch of at least 3 and unseen items left; a batch
            // of 3 that reaches the total ends the draw at once instead of leaving an empty draw.
            next.size >= 3 && progress < total -> {
                // 还有更多，引导抽下一批
                val prefix = matched ?: "方案 ${excludeShopIds.size + 1}~${progress} / $total"
                statusText.text = "$prefix · 点「🎲 抽卡」换下一批"
            }
            else -> {
                // 抽完最后一组（next.size < 3 或 progress >= total）
                searchState = SearchState.EXHAUSTED
                val prefix = if (matched != null) "$matched · " else ""
                statusText.text = "${prefix}已抽完（最后 ${next.size} 个方案）"
            }
        }
        applyState()
    }

    /** 占位距离（km）：基于双方 id 哈希伪造，0.3~4.9km。 */
    private fun placeholderDistanceKm(selfRef: String, ownerRef: String): Double {
        // The same pair always gives the same distance. Example: a hash of 100 gives 100 % 47 = 6,
        // so 0.3 + 0.6 = 0.9 km; remainders 0 to 46 span 0.3 to 4.9 km.
        val h = abs((selfRef + ownerRef).hashCode())
        return 0.3 + (h % 47) / 10.0   // 0.3 ~ 4.9km
    }

    /** 「发布」浮窗：发到我的小店 */
    private fun showPublishDialog() {
        val ctx = this
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }
        val etTitle = EditText(ctx).apply { hint = "标题，如：手机碎屏维修" }
        val etCategory = EditText(ctx).apply { hint = "类目，如：手机" }
        val etPrice = EditText(ctx).apply {
            hint = "自取价（元）"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val etDelivery = EditText(ctx).apply {
            hint = "送货价（元，可空）"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val etDesc = EditText(ctx).apply { hint = "描述（可空）" }
        listOf(etTitle, etCategory, etPrice, etDelivery, etDesc).forEach { container.addView(it) }

        // The positive button reads the fields when pressed and hands the trimmed text to publish
        // in a coroutine; validation happens there, after the dialog has closed.
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("发布到我的小店")
            .setView(container)
            .setPositiveButton("发布") { _, _ ->
                lifecycleScope.launch {
                    publish(
                        etTitle.text.toString().trim(),
                        etCategory.text.toString().trim(),
                        etPrice.text.toString().trim(),
                        etDelivery.text.toString().trim(),
                        etDesc.text.toString().trim()
                    )
                }
            }
            .setNegativeButton("取消", null)
            .create()
        // 键盘弹出时 dialog 自动顶上来
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dialog.show()
    }

    /** 入库，自动填 owner = 自己 */
    suspend fun publish(title: String, category: String, price: String, delivery: String, desc: String) {
        // The price must parse as a positive decimal with at most two places: "12.5" passes, while
        // "0", "-3", "12.345" and empty text fail.
        val priceYuan = price.toBigDecimalOrNull()?.takeIf { it.signum() > 0 && it.scale() <= 2 }
        if (title.isEmpty() || category.isEmpty() || priceYuan == null) {
            Toast.makeText(this, "标题/类目/自取价必填，价格最多两位小数", Toast.LENGTH_SHORT).show()
            return
        }
        // 出站守卫（标题+描述合并检测）
        val check = ContentGuard.checkOutbound("$title $desc")
        // Title and description are checked together as one string; a Blocked verdict stops the
        // insert and shows only its category.
        if (check is ContentGuard.Verdict.Blocked) {
            // 只提示命中的词条分类
            Toast.makeText(this, "发布被拦截：内容涉及「${check.category}」", Toast.LENGTH_LONG).show()
            return
        }

        val app = application as VaidApplication
        val dao = app.shopItems()
        val selfRef = app.selfRef().value   // 自己的身份标识
        // Delivery text uses the same parse rule, but failing it does not block publishing; it is
        // stored as 0L, which the adapter hides.
        val deliveryYuan = delivery.toBigDecimalOrNull()?.takeIf { it.signum() > 0 && it.scale() <= 2 }
        // The owner is the app's selfRef, and an empty description is stored as null so the card
        // shows its no-description text.
        dao.insert(
            ShopItemEntity(
                ownerRef = selfRef,
                title = title,
                category = category,
                priceFen = priceYuan.toFen(),
                deliveryPriceFen = deliveryYuan?.toFen() ?: 0L,
                description = desc.ifEmpty { null },
                createdAtMs = System.currentTimeMillis()
            )
        )
        // The new item only shows up in results after a new search, since pool is not refreshed
        // here.
        Toast.makeText(this, "✅ 已发布到我的小店", Toast.LENGTH_SHORT).show()
    }

    /** 首次进入预置演示店铺，便于无商家直接演示抽卡。 */
    private suspend fun seedDemoDataIfEmpty() {
        val app = application as VaidApplication
        val dao = app.shopItems()
        // 用一条特征商品作幂等标记，避免每次进入都重复灌库
        if (dao.getAllActive().any { it.title.contains("贴膜") }) return   // 已预置过

        // Creation times are set back from now by half a day to eight days, in steps of 86_400_000
        // ms per day.
        val now = System.currentTimeMillis()
        // 4 个演示店主身份标识
        val owners = listOf("1111111111111111aaaaaaaaaaaaaaaa",
                            "2222222222222222bbbbbbbbbbbbbbbb",
                            "3333333333333333cccccccccccccccc",
                            "4444444444444444dddddddddddddddd")
        // 演示数据：手机类 6 个，电脑、自行车各 1 个
        val demos = listOf(
            ShopItemEntity(ownerRef = owners[0], title = "手机碎屏维修（当天取件）", category = "手机",
                priceFen = 6500L, deliveryPriceFen = 7000L, description = "原装屏 · 店铺标签下单有凭证",
                createdAtMs = now - 86_400_000L),
            ShopItemEntity(ownerRef = owners[1], title = "二手 iPhone 12 128G", category = "手机",
                priceFen = 48800L, deliveryPriceFen = 49900L, description = "95 新，可当面验机",
                createdAtMs = now - 259_200_000L),
            ShopItemEntity(ownerRef = owners[2], title = "手机电池更换", category = "手机",
                priceFen = 9900L, deliveryPriceFen = 0L, description = "品牌电芯，半小时搞定",
                createdAtMs = now - 518_400_000L),
            ShopItemEntity(ownerRef = owners[3], title = "手机贴膜（康宁膜）", category = "手机",
                priceFen = 2500L, deliveryPriceFen = 3000L, description = "当场贴好",
                createdAtMs = now - 172_800_000L),
            ShopItemEntity(ownerRef = owners[0], title = "旧手机回收估价", category = "手机",
                priceFen = 100L, deliveryPriceFen = 0L, description = "上门回收，当面结算",
                createdAtMs = now - 345_600_000L),
            ShopItemEntity(ownerRef = owners[1], title = "手机主板维修", category = "手机",
                priceFen = 18000L, deliveryPriceFen = 19000L, description = "不开机/进水急救",
                createdAtMs = now - 691_200_000L),
            ShopItemEntity(ownerRef = owners[2], title = "笔记本清灰换硅脂", category = "电脑",
                priceFen = 4900L, deliveryPriceFen = 5500L, description = "降温立竿见影",
                createdAtMs = now - 172_800_000L),
            ShopItemEntity(ownerRef = owners[3], title = "自行车补胎调变速", category = "自行车",
                priceFen = 2000L, deliveryPriceFen = 0L, description = "校内上门",
                createdAtMs = now - 43_200_000L)
        )
        // Items are inserted one at a time. The 贴膜 item among them makes the check above return on
        // later calls while it stays active, and any active title containing 贴膜 has the same
        // effect.
        demos.forEach { dao.insert(it) }
    }

    /** 结果行适配：商家名 + 信用/距离 + 占位图 + 价格 + 下单按钮。 */
    private inner class ResultAdapter : RecyclerView.Adapter<ResultAdapter.Holder>() {
        inner class Holder(v: View) : RecyclerView.ViewHolder(v)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_shop_card, parent, false)
            return Holder(v)
        }

        /**
         * The count follows shown, so each draw replaces every row.
         */
        override fun getItemCount() = shown.size

        override fun onBindViewHolder(h: Holder, position: Int) {
            // Rows are numbered with position + 1, so each batch starts again at 1.
            val card = shown[position]
            val item = card.item
            // isSelf holds only when the owner equals currentPeerRefValue(); it decides both the
            // ✅好友 suffix and whether ordering opens the chat.
            val isSelf = item.ownerRef == (application as VaidApplication).currentPeerRefValue()

            // 商家名 + ✅好友
            h.itemView.findViewById<TextView>(R.id.cardShopNameText).text = run {
                // Names gathered in doSearch win; an owner missing from that map gets
                // ContactBook.fallbackName.
                val label = ownerNames[item.ownerRef] ?: ContactBook.fallbackName(item.ownerRef)
                "$label" + if (isSelf) " ✅好友" else ""
            }

            // 商家信用 + 距离（摘要行）
            h.itemView.findViewById<TextView>(R.id.cardMetaText).text =
                "🛡 ${card.credit} · ≈${"%.1f".format(card.distanceKm)}km"

            // 名称/简介占位图
            h.itemView.findViewById<TextView>(R.id.cardImageBlock).text = "📦"

            // 方案编号 + 标题
            h.itemView.findViewById<TextView>(R.id.cardTitleText).text = "方案 ${position + 1} · ${item.title}"

            // 中间简介
            h.itemView.findViewById<TextView>(R.id.cardDescText).text = item.description ?: "（无描述）"

            // 自取价（左）
            h.itemView.findViewById<TextView>(R.id.cardPriceText).text =
                "自取 ¥${item.priceFen.fenToYuan().toPlainString()}"

            // 送货价（右，有则显示，去掉删除线）
            val secondPriceTv = h.itemView.findViewById<TextView>(R.id.cardSecondPriceText)
            // Only a positive delivery price shows the second label and zero hides it. Because
            // rows are reused, the strike-through bit is cleared while the other paint flags are
            // kept.
            if (item.deliveryPriceFen > 0) {
                secondPriceTv.visibility = View.VISIBLE
                secondPriceTv.paintFlags = secondPriceTv.paintFlags and android.graphics.Paint.STRIKE_THRU_TEXT_FLAG.inv()
                secondPriceTv.text = "送货 ¥${item.deliveryPriceFen.fenToYuan().toPlainString()}"
            } else {
                secondPriceTv.visibility = View.GONE
            }

            // 下单按钮 → 跳转私聊并自动打开下单表单
            val orderBtn = h.itemView.findViewById<Button>(R.id.cardOrderButton)
            // The listener captures this row's isSelf and ownerRef at bind time. Only when isSelf
            // is true does a press open ChatActivity with peer_ref and open_order; otherwise it
            // shows a toast.
            orderBtn.setOnClickListener {
                if (isSelf) {
                    startActivity(Intent(this@ShopSearchActivity, ChatActivity::class.java)
                        .putExtra("peer_ref", item.ownerRef)
                        .putExtra("open_order", true))
                } else {
                    Toast.makeText(this@ShopSearchActivity, "该店主是演示数据/未配对，先与真实店主配对后可下单", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
