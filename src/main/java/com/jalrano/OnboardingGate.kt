/*
 * Gates first use behind a policy dialog and then an invite-code dialog. ensure checks a private
 * preference flag and shows the policy dialog only when the flag is unset. Accepting the policy
 * stores the flag and then opens promptInvite with skipping allowed. Declining closes the app's
 * activity stack. promptInvite can also be called on its own; it checks the code locally, then
 * runs the application's suspending unlockTrade on the activity's lifecycle scope.
 */
package com.jalrano

import android.app.Activity
import android.content.Context
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * 内测准入：首次进入先同意隐私政策，再填写内测邀请码（可跳过）。
 */
object OnboardingGate {

    private const val PREFS = "vaid_onboarding"
    /**
     * This is the only stored flag. getBoolean defaults to false, so a fresh install, or any new
     * key name, brings the policy dialog back.
     */
    private const val KEY_DONE = "accepted_v3"

    internal const val POLICY_TEXT = "欢迎使用vaid内测版。继续使用前，请阅读并同意以下核心条款：\n\n" +
        "【服务与收费规则】\n" +
        "· 买家侧：浏览、沟通及使用数字人民币支付均不收取任何费用。\n" +
        "· 卖家侧：商户使用本平台 SaaS 技术服务，按成交额的 1% 支付技术服务费（后置账单：买家全额直付商户，平台按订单向商户出具账单，7 日内缴纳；拒不支付的，平台有权停止服务）。平台就该收入依法纳税并可开具发票。\n\n" +
        "【交易凭证与风险提示】\n" +
        "· 用户间的非商业互动（即未通过\"店铺标签\"完成的资金往来）不产生交易凭证与税务凭据，发生纠纷平台无法提供维权依据。\n" +
        "· 如进行真实买卖，请务必使用\"店铺标签\"完成交易，以获得全程留痕的合规凭证。\n\n" +
        "【资金与责任】\n" +
        "· 平台纯粹提供本地交易信息撮合与加密通信的 SaaS 技术工具，不碰资金：不托管资金、不设资金池、不冻结用户资金，交易资金 100% 全额直达商户。\n" +
        "· 非商业互动风险由双方自行承担，平台提供信用提示，但不进行资金追索。\n\n" +
        "【税务口径】\n" +
        "· 平台就其收取的技术服务费收入依法记账纳税；商家的税务申报由其依法自行办理。\n\n" +
        "【数据与隐私】\n" +
        "· 聊天与交易数据仅存于您与交易对方的设备，端到端加密传输并本地安全存储；平台服务器不存储任何业务数据。\n" +
        "· 本平台在极端网络环境下，可能会通过云端转发加密后的极小体量信令（如文字或系统通知），平台无法解密内容。图片、视频、支付凭证始终只经设备间端到端加密通道直接传输。\n" +
        "· 内测版本：当前数字人民币为模拟清算通道，仅用于功能验证，不涉及真实资金。\n" +
        "· 定位权限（可拒绝）：仅在您开店生成位置索引或使用附近搜索时申请；原始坐标本机换算为约 150 米网格编号，不保存、不上传。\n\n" +
        "以上为核心条款摘要。完整《隐私政策与用户协议》（v1.4）可随时在\"我 → 设置 → 隐私政策与用户协议\"查看，或访问 https://policy-site.example/privacy.html 。\n\n" +
        "点击\"同意并继续\"即表示您已阅读并同意上述条款。"

    /**
     * Returns false until markDone has run for this preferences file.
     */
    fun isDone(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DONE, false)
    }

    /** 首次才弹，已通过则直接放行。 */
    fun ensure(activity: AppCompatActivity) {
        if (isDone(activity)) return
        showPolicyDialog(activity)
    }

    private fun markDone(activity: Activity) {
        // apply writes asynchronously. The flag is set before the invite dialog opens, so skipping
        // or leaving at the invite step never brings the policy dialog back.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DONE, true).apply()
    }

    // ===== 第 1 步：强制阅读《隐私政策》，未同意即退出=====
    private fun showPolicyDialog(activity: AppCompatActivity) {
        // Because the dialog is not cancelable, back presses and outside taps do nothing, and the
        // user must pick one of the two buttons.
        AlertDialog.Builder(activity)
            .setTitle("隐私政策与用户协议")
            .setMessage(POLICY_TEXT)
            .setCancelable(false)
            .setPositiveButton("同意并继续") { _, _ ->
                markDone(activity)
                // The empty callback means nothing follows a successful unlock on the first-run
                // path beyond the toast.
                promptInvite(activity, allowSkip = true) {} // 继续后允许填邀请码，也可跳过先逛
            }
            .setNegativeButton("不同意并退出") { _, _ -> activity.finishAffinity() }
            .show()
    }

    // ===== 第 2 步：内测邀请码（allowSkip 时可跳过，跳过后功能受限）=====
    fun promptInvite(activity: AppCompatActivity, allowSkip: Boolean, onUnlocked: () -> Unit) {
        // This cast throws if the application class is not VaidApplication.
        val vaid = activity.application as VaidApplication
        val input = EditText(activity).apply {
            hint = "内测邀请码，如 VAID-SEED01"
            setPadding(48, 24, 48, 24)
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle("内测邀请码")
            .setMessage("当前为种子用户灰度阶段。填写有效邀请码（VAID-SEED01~99）解锁体验权限；未填写可正常聊天与浏览，但无法开启接单模式或发起支付。")
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("解锁", null)
        if (allowSkip) {
            builder.setNegativeButton("暂不填写（仅浏览）") { _, _ ->
                Toast.makeText(activity, "已进入浏览模式，可稍后在\"我\"页面解锁", Toast.LENGTH_LONG).show()
            }
        } else {
            // Cancel only closes the dialog; onUnlocked is not called.
            builder.setNegativeButton("取消", null)
        }

        val dialog = builder.create()
        // getButton returns a button only once the dialog is showing, so the positive listener is
        // replaced here.
        dialog.setOnShowListener {
            // 替换默认点击行为，校验失败时不关闭对话框
            val btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            btn.setOnClickListener {
                // For example, " vaid-seed07 " becomes "VAID-SEED07" before validation.
                val code = input.text.toString().trim().uppercase()
                if (!vaid.isValidSeedCode(code)) {
                    input.error = "邀请码无效（VAID-SEED01~99）"
                    return@setOnClickListener
                }
                // The coroutine is bound to the activity's lifecycle and is cancelled if the
                // activity is destroyed.
                activity.lifecycleScope.launch {
                    if (vaid.unlockTrade(code)) {
                        Toast.makeText(activity, "🎉 体验权限已解锁，欢迎加入vaid内测", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        onUnlocked()
                    } else {
                        // The dialog stays open so the user can retry or edit the code.
                        input.error = "解锁失败，请重试"
                    }
                }
            }
        }
        // 顶高避开软键盘
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Showing the dialog triggers the OnShowListener that installs the validating click
        // handler.
        dialog.show()
    }
}
