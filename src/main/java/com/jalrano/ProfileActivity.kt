/*
 * Hosts the "me" page: Compose renders MeScreen from uiState, and the callbacks passed to it route
 * taps to dialogs, other activities or coroutines on lifecycleScope. onResume reloads the profile
 * and runs the overdue-bill check each time the page comes back to the foreground, and that check
 * can turn seller mode off through setSellerInactive. The shop, bill and settings menus are lists
 * of label-to-action pairs shown with AlertDialog. Scan results come back through the scanner
 * launcher and are sent on by VaidLink.parse. Database reads and writes go through M2Database DAOs
 * inside coroutines.
 */
package com.jalrano

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.jalrano.account.AccountGuard
import com.jalrano.account.AccountStatus
import com.jalrano.account.EcnyLauncher
import com.jalrano.account.LoginActivity
import com.jalrano.account.TradeGate
import com.jalrano.billing.BillOverdueInterceptor
import com.jalrano.billing.BillStatus
import com.jalrano.m2.db.M2Database
import com.jalrano.m3.shop.VaidLink
import kotlinx.coroutines.launch

/**
 * 「我的」页：Compose 渲染 [MeScreen]，状态为 [MeUiState]。
 *
 * 每次回到本页时刷新账户信息，并检查服务费账单是否逾期。
 */
class ProfileActivity : AppCompatActivity() {

    /**
     * Backed by Compose snapshot state, so putting a new MeUiState here through setUiState
     * recomposes MeScreen; until the first load finishes it holds a default MeUiState.
     */
    private var uiState by mutableStateOf(MeUiState())

    // 扫码：扫到内容即交给 routeScan 路由。
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        val contents = result.contents ?: return@registerForActivityResult // 用户取消扫描
        // The launcher is created during field initialization because activity-result registration
        // has to happen before the activity is started.
        routeScan(contents)
    }

    // 本会话仅首次逾期提醒一次，避免每次回「我」重复弹窗打扰。
    private var overdueWarned = false

    /**
     * Edge-to-edge is enabled before super.onCreate with light styles and transparent scrims, so
     * the system bars draw dark icons over the Compose content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.light(0, 0),
            navigationBarStyle = SystemBarStyle.light(0, 0))
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // The callbacks are passed by position, so their order must match MeScreen's
                // parameter order; swapping two lambdas of the same type would silently rewire the
                // buttons.
                MeScreen(
                    uiState,
                    ::openMyProfile,
                    ::showShopQr,
                    ::showIdDialog,
                    { toast("状态 · 内测版暂未开放") },
                    {
                        // reload only launches the load coroutine, so this toast appears before
                        // the refreshed data arrives.
                        reload()
                        toast("已刷新")
                    },
                    ::onItemClick,
                    ::onTabClick,
                )
            }
        }
    }

    /**
     * Runs on each return to the foreground, so the reload here also covers the first display
     * after onCreate.
     */
    override fun onResume() {
        super.onResume()
        reload()
        // 逾期拦截：逾期时提醒一次；店铺被停牌时提示并刷新。
        lifecycleScope.launch {
            val app = application as VaidApplication
            val db = M2Database.get(this@ProfileActivity)
            // checkAndEnforce reads the bill and account DAOs and can call closeSellerMode to
            // switch seller mode off; the verdict it returns drives the two branches below.
            val v = BillOverdueInterceptor.checkAndEnforce(
                db.serviceFeeBillDao(), db.userAccountDao(), closeSellerMode = { setSellerInactive(app) },
            )
            // overdueWarned is an instance field, so the warning shows at most once per activity
            // instance; a recreated activity warns again.
            if (v is BillOverdueInterceptor.Verdict.Warn && !overdueWarned) {
                overdueWarned = true
                androidx.appcompat.app.AlertDialog.Builder(this@ProfileActivity)
                    .setTitle("服务费账单逾期")
                    .setMessage("您有平台技术服务费账单已逾期，请尽快缴纳；逾期超过 7 天店铺将被停牌。")
                    .setPositiveButton("知道了", null).show()
            }
            // Unlike the warning, Suspended is acted on at every resume, and reload picks up the
            // state that the seller-mode shutdown changed.
            if (v is BillOverdueInterceptor.Verdict.Suspended) {
                toast("店铺已停牌：存在逾期超 7 天的服务费账单。补缴全部欠款后自动恢复。")
                reload()
            }
        }
    }

    /** 读取账户与信用快照，更新 Compose 状态。 */
    fun reload() {
        // The application is cast before the launch so that loadProfile receives VaidApplication;
        // any other Application class would throw ClassCastException here.
        val app = application as VaidApplication
        lifecycleScope.launch { loadProfile(app) }
    }

    /**
     * Lets code in the same module replace the whole state object at once.
     */
    internal fun setUiState(state: MeUiState) { uiState = state }

    /**
     * FAVORITES, CHANNELS and STICKERS share one placeholder toast built from item.title.
     */
    fun onItemClick(item: MeItem) {
        when (item) {
            MeItem.SERVICE -> showServiceDialog()
            MeItem.MOMENTS -> startActivity(Intent(this, MomentsActivity::class.java))
            MeItem.SHOP -> showShopMenu()
            MeItem.SETTINGS -> showSettingsMenu()
            MeItem.FAVORITES, MeItem.CHANNELS, MeItem.STICKERS ->
                toast(item.title + " · 内测版暂未开放")
        }
    }

    /** 我的资料：头像与基础资料。 */
    fun openMyProfile() {
        startActivity(Intent(this, MyProfileActivity::class.java))
    }

    /** 设置：资料 / 隐私政策 / 反馈问题。 */
    private fun showSettingsMenu() {
        // Each entry pairs a label with its action; setItems hands back the tapped index, which
        // picks the matching pair from the same list, so labels and actions stay aligned.
        val actions = listOf(
            "👤 我的资料（头像 / 昵称）" to { openMyProfile() },
            "📄 隐私政策与用户协议" to { startActivity(Intent(this, PolicyActivity::class.java)) },
            "💬 反馈问题（内测）" to { showFeedbackDialog() },
        )
        AlertDialog.Builder(this)
            .setTitle("设置")
            .setItems(actions.map { it.first }.toTypedArray()) { _, i -> actions[i].second() }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 反馈问题（内测版）：展示内测联系方式，可复制。 */
    fun showFeedbackDialog() {
        // The copy button puts only contact on the clipboard, not the guidance text that follows
        // it.
        val contact = "内测反馈邮箱：beta-feedback@mail.example\n电话/微信：13000000000"
        val info = "$contact\n\n" +
            "欢迎反馈闪退、卡顿、看不懂的界面、交易流程问题。\n" +
            "描述时请附：手机型号 + 操作步骤 + 截图（如有）。"
        AlertDialog.Builder(this)
            .setTitle("反馈问题")
            .setMessage(info)
            .setPositiveButton("复制联系方式") { _, _ ->
                val cm = getSystemService(ClipboardManager::class.java)
                cm.setPrimaryClip(ClipData.newPlainText("vaid 反馈联系方式", contact))
                // Android 13 and later show their own confirmation when the clipboard changes, so
                // the toast appears only on older versions to avoid a double notice.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) toast("已复制")
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    /** 底部 TabBar：首页 → HomeActivity；通讯录 → 暂未开放；发现 → MomentsActivity；我 → 当前页。 */
    fun onTabClick(tab: MeTab) {
        when (tab) {
            // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity forward, removes the
            // activities above it and delivers the intent to onNewIntent instead of recreating it;
            // finish also closes this page if it was not above Home.
            MeTab.HOME -> {
                // 回到已有的 HomeActivity 并关闭本页。
                startActivity(
                    Intent(this, HomeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                )
                finish()
            }
            MeTab.CONTACTS -> {
                toast("通讯录 · 内测版暂未开放")
            }
            MeTab.DISCOVER -> startActivity(Intent(this, MomentsActivity::class.java))
            MeTab.ME -> { /* 当前页，无需跳转 */ }
        }
    }

    /**
     * 服务·信用与接单：展示信用分与已存证数，切换接单模式。
     */
    private fun showServiceDialog() {
        // The state is read once when the dialog is built, so the button label and the toggled
        // value match what the dialog shows even if uiState changes while it is open.
        val s = uiState
        AlertDialog.Builder(this)
            .setTitle("服务 · 信用与接单")
            .setMessage(
                "信用分 ${s.creditScore} | 已存证 ${s.attestedCount} 份交易凭证\n\n" +
                    "接单模式：${if (s.sellerActive) "已开启" else "未开启"}\n" +
                    "开启后你的店铺标签对附近买家可见；关闭不影响作为买家消费",
            )
            .setPositiveButton(if (s.sellerActive) "关闭接单模式" else "开启接单模式") { _, _ ->
                setSellerActive(!s.sellerActive)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The call inside the coroutine is a different overload taking the application, not a
     * recursive call to this method.
     */
    private fun setSellerActive(active: Boolean) {
        val app = application as VaidApplication
        lifecycleScope.launch {
            // 未解锁时开启会先弹邀请码，此时不提示结果。
            val prompting = active && !app.isTradeUnlocked()
            setSellerActive(app, active)
            if (prompting) return@launch
            val state = when {
                active -> "已开启（店铺对附近可见）"
                else -> "已关闭"
            }
            toast("接单模式：$state")
        }
    }

    /**
     * 账户·我要开店：按账户状态与交易解锁情况过闸。
     * 通过 → 开店向导；未登录 → 登录提示；未解锁 → 邀请码。
     */
    fun openShopSetup() {
        val app = application as VaidApplication
        lifecycleScope.launch {
            val dao = M2Database.get(this@ProfileActivity).userAccountDao()
            val account = dao.get()
            // The provider closes over the account read just above and falls back to GUEST when no
            // account row exists; it is set before TradeGate.check so that any status lookup
            // during the check sees this account.
            AccountGuard.setCurrentStatusProvider { account?.status ?: AccountStatus.GUEST }
            when (TradeGate.check(app.isTradeUnlocked())) {
                TradeGate.Verdict.PASS ->
                    startActivity(Intent(this@ProfileActivity, ShopSetupActivity::class.java))
                TradeGate.Verdict.BLOCKED_BY_ACCOUNT -> {
                    AlertDialog.Builder(this@ProfileActivity)
                        .setTitle("先登录激活账号")
                        .setMessage("登录即可开店（纯工具模式，无需绑定钱包）。")
                        .setPositiveButton("去登录绑定") { _, _ ->
                            startActivity(Intent(this@ProfileActivity, LoginActivity::class.java))
                        }
                        .setNegativeButton("取消", null).show()
                }
                TradeGate.Verdict.BLOCKED_BY_INVITE -> {
                    // The callback re-enters openShopSetup, which reads the account again and runs
                    // the gate again.
                    OnboardingGate.promptInvite(this@ProfileActivity, false) { openShopSetup() }
                }
            }
        }
    }

    /**
     * 平台技术服务费账单（查看 · 缴纳）。
     * 列出未缴账单 → 点「去缴费」复制平台对公钱包号至剪贴板并拉起数字人民币 App
     * → 回本页点「我已缴费」登记。
     */
    fun showServiceFeeBills() {
        lifecycleScope.launch {
            val db = M2Database.get(this@ProfileActivity)
            val unpaid = db.serviceFeeBillDao().unpaid()
            if (unpaid.isEmpty()) {
                toast("没有待缴的服务费账单")
                return@launch
            }
            // Amounts are kept in fen and summed as integers. Example: bills of 1250 and 300 fen
            // give a total of 1550, shown as ¥15.50.
            val total = unpaid.sumOf { it.amountFen }
            // movePointLeft(2) turns fen into yuan and setScale(2) fixes two decimals, so 5 fen
            // shows as 0.05 and 100 as 1.00; each order id is cut to its first eight characters.
            AlertDialog.Builder(this@ProfileActivity)
                .setTitle("服务费账单（${unpaid.size} 笔待缴）")
                .setMessage(
                    unpaid.joinToString("\n") {
                        "· 订单 ${it.orderId.take(8)}… ¥${java.math.BigDecimal(it.amountFen).movePointLeft(2).setScale(2).toPlainString()}" +
                            if (it.status == com.jalrano.billing.BillStatus.OVERDUE) "（已逾期）" else ""
                    } + "\n\n合计 ¥" + java.math.BigDecimal(total).movePointLeft(2).setScale(2).toPlainString() +
                        "。点「去缴费」将自动复制平台对公钱包号并打开数字人民币 App，粘贴转账后回到本页点「我已缴费」登记。\n\n" +
                        "平台对公钱包号：0012345678900000",
                )
                .setPositiveButton("去缴费（打开数币 App）") { _, _ ->
                    // 复制钱包号并拉起数字人民币 App。
                    val cm = getSystemService(ClipboardManager::class.java)
                    // Only the wallet number is copied, ready to paste into the payment app that
                    // launches next.
                    cm.setPrimaryClip(ClipData.newPlainText("平台对公钱包号", "0012345678900000"))
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                        toast("钱包号已复制")
                    }
                    // Only AppNotFound gets a toast; the other LaunchResult cases show nothing
                    // here.
                    val r = EcnyLauncher.launch(this@ProfileActivity)
                    if (r is EcnyLauncher.LaunchResult.AppNotFound) {
                        toast("未检测到数字人民币 App，请先安装")
                    }
                }
                .setNeutralButton("我已缴费") { _, _ ->
                    // 登记缴费：标记账单 PAID，全部缴清后解除停牌。
                    lifecycleScope.launch { settleUnpaidBills(unpaid, db) }
                }
                .setNegativeButton("稍后", null)
                .show()
        }
    }

    private fun showShopMenu() {
        // The list is mutable because the invite entry is added only while trade is locked, which
        // shifts the positions of the later entries; index lookup stays correct because labels and
        // actions come from this one list.
        val items = mutableListOf<Pair<String, () -> Unit>>()
        // 未解锁交易时提供邀请码入口。
        if (!uiState.tradeUnlocked) {
            // After the invite prompt the callback reloads, so tradeUnlocked is refreshed and
            // later menus can leave this entry out.
            items.add("🔑 输入邀请码，解锁体验权限" to {
                OnboardingGate.promptInvite(
                    this,
                    false,
                ) { reload() }
            })
        }
        items.add("🏪 我要开店（选模板 · 开通小店）" to { openShopSetup() })
        items.add("🧾 服务费账单（查看 · 缴纳）" to { showServiceFeeBills() })
        items.add("🏪 我的店铺二维码（线下引流）" to { showShopQr() })
        items.add("📷 扫一扫（进店 / 核销自取码）" to { launchScanner() })
        items.add("🛍 小店搜索（三方案 · 换一批）" to {
            startActivity(Intent(this, ShopSearchActivity::class.java))
        })
        AlertDialog.Builder(this)
            .setTitle("小店与卡包")
            .setItems(items.map { it.first }.toTypedArray()) { _, i -> items[i].second() }
            .setNegativeButton("取消", null)
            .show()
    }

    fun launchScanner() {
        // The options only configure the scanner screen; its result comes back through the scanner
        // launcher field.
        scanner.launch(
            ScanOptions()
                .setPrompt("对准店铺二维码或自取核销码")
                .setBeepEnabled(false)
                .setOrientationLocked(true),
        )
    }

    fun showIdDialog() {
        val ref = uiState.peerRef
        // When the state holds no peerRef, no dialog is shown.
        if (ref.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle("我的vaid号")
            .setMessage("$ref\n\n这是你的身份标识（PeerRef），配对、加好友时使用。")
            .setPositiveButton("复制") { _, _ ->
                val cm = getSystemService(ClipboardManager::class.java)
                cm.setPrimaryClip(ClipData.newPlainText("vaid号", ref))
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                    toast("已复制")
                }
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    /** 展示本店店铺标签二维码（线下引流：扫码进小店）。 */
    fun showShopQr() {
        val app = application as VaidApplication
        // Runs in lifecycleScope, so the load is cancelled if the activity is destroyed first.
        lifecycleScope.launch { loadShopQr(app) }
    }

    /**
     * 扫码结果路由：店铺码 → 店铺主页；配对码 → 配对；自取码 → 核销；无法识别 → 提示原因。
     */
    private fun routeScan(raw: String) {
        // Only the first 60 characters of the raw content are logged, and the routes below log
        // only the first eight characters of each id.
        Log.i("VAID-M5-SHOP", "扫码结果：${raw.take(60)}")
        // Shop and Peer pass the peerRef value to the target activity under the extras keys
        // "shop_ref" and "peer".
        when (val r = VaidLink.parse(raw)) {
            is VaidLink.Parsed.Shop -> {
                Log.i("VAID-M5-SHOP", "路由→店铺 ${r.peerRef.value.take(8)}…")
                startActivity(
                    Intent(this, ShopHomeActivity::class.java)
                        .putExtra("shop_ref", r.peerRef.value),
                )
            }
            is VaidLink.Parsed.Peer -> {
                Log.i("VAID-M5-SHOP", "路由→配对 ${r.peerRef.value.take(8)}…")
                startActivity(Intent(this, PairingActivity::class.java).putExtra("peer", r.peerRef.value))
            }
            is VaidLink.Parsed.Pickup -> {
                Log.i("VAID-M5-SHOP", "路由→核销 order=${r.orderId.take(8)}…")
                // Pickup verification runs inside lifecycleScope rather than opening another
                // screen.
                lifecycleScope.launch { verifyPickup(r.orderId) }
            }
            is VaidLink.Parsed.Invalid -> {
                Log.w("VAID-M5-SHOP", "扫码内容被拒：${r.reason}")
                // The parser's reason is shown to the user as well as written to the log.
                android.widget.Toast.makeText(this, "无法识别的二维码：${r.reason}", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * runOnUiThread lets callers on background threads show the dialog; when called from the main
     * thread it runs right away.
     */
    fun showResult(title: String, message: String) = runOnUiThread {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("好", null)
            .show()
    }

    /**
     * Does not post itself to the main thread the way showResult does, so callers must already be
     * on the main thread.
     */
    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
