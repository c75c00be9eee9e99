/*
 * Runs a three-step shop-opening wizard in Compose, with the step number and form values held in
 * Compose state fields of the activity, so any change redraws the screen. onCreate loads the
 * stored account in a coroutine and maps it to a shop level, closing the activity if no level
 * results. Until the level arrives, the template step draws nothing. The image pickers copy chosen
 * pictures into ShopProfile's files, and the confirm step can ask for location permission and turn
 * a last known position into a grid id. Confirming hands name, template, grid id and manual
 * address to ShopProfile.save, then closes.
 */
package com.jalrano

import android.Manifest
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.jalrano.account.ShopLevelMapper
import com.jalrano.account.VaidShopLevel
import com.jalrano.m0.GeoPoint
import com.jalrano.m0.GeohashDeriver
import com.jalrano.m2.db.M2Database
import com.jalrano.profile.ShopProfile
import com.jalrano.profile.ShopTemplate
import kotlinx.coroutines.launch

/**
 * 小店开通引导，三步：
 *   1. 填信息：小店名 + 店铺头像/店招（系统相册选）
 *   2. 选模板：模板卡列表，进阶模板需 L3 及以上
 *   3. 确认：可选生成店铺位置索引，写入 ShopProfile 后结束
 */
class ShopSetupActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; the picker callbacks and composables read it, so they must not run
     * before onCreate.
     */
    private lateinit var shopProfile: ShopProfile

    // ── 状态 ──
    private var step by mutableStateOf(1)
    /**
     * Kept across back and forward steps. It is trimmed only at save time.
     */
    private var shopName by mutableStateOf("")
    /**
     * True only when ShopProfile.importImage reported success for the last pick; a cancelled pick
     * (null uri) leaves the flag unchanged.
     */
    private var hasAvatar by mutableStateOf(false)
    private var hasBanner by mutableStateOf(false)
    /**
     * Null until a permitted template card is tapped; the step-2 next button and the whole confirm
     * step depend on it being set.
     */
    private var selectedTemplate by mutableStateOf<ShopTemplate?>(null)
    /**
     * Stays null while the account is loading and when no level maps, which keeps the template
     * step blank.
     */
    private var shopLevel by mutableStateOf<VaidShopLevel?>(null)

    // ── 图片选择器 ──
    private val pickAvatar = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? -> if (uri != null) hasAvatar = shopProfile.importImage(uri, shopProfile.avatarFile) }
    /**
     * Works like the avatar picker above, but writes into bannerFile and sets hasBanner.
     */
    private val pickBanner = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? -> if (uri != null) hasBanner = shopProfile.importImage(uri, shopProfile.bannerFile) }

    // ── 店铺位置索引（买家按附近搜索时使用）──
    private var shopGeohash by mutableStateOf<String?>(null)
    /**
     * Capped at 60 characters by its text field. It is passed to save whether or not a geohash was
     * produced.
     */
    private var manualAddress by mutableStateOf("")   // 定位失败时的手填地址降级

    /**
     * Proceeds if either fine or coarse location is granted, so coarse-only permission still
     * attempts a grid id.
     */
    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        if (granted.values.any { it }) acquireGeohash()
        else Toast.makeText(this, "未授权定位，店铺暂不生成位置索引（可稍后在店铺设置中补充）", Toast.LENGTH_LONG).show()
    }

    /**
     * Uses only cached last known fixes and never requests a fresh location, so a device with no
     * recent fix falls into the null branch.
     */
    private fun acquireGeohash() {
        // 依次尝试 GPS → 网络 → 被动，取第一个可用的最后已知位置。
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // runCatching turns a throwing provider (for example disabled or not permitted) into null,
        // and firstNotNullOfOrNull stops at the first provider that has a fix.
        val loc: Location? = listOf(
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER
        ).firstNotNullOfOrNull { p ->
            runCatching { lm.getLastKnownLocation(p) }.getOrNull()
        }
        // On failure any earlier geohash is kept, so a failed re-locate does not erase a previous
        // result.
        if (loc == null) {
            Toast.makeText(this, "暂未取到位置，稍后可在店铺设置中重试", Toast.LENGTH_SHORT).show()
            return
        }
        // The grid id's value string becomes the shop's location index; setting it hides the
        // manual address field on the confirm screen.
        shopGeohash = GeohashDeriver().deriveGridId(GeoPoint(loc.latitude, loc.longitude)).value
    }

    /**
     * Entry point from the confirm step; the permission callback decides whether acquireGeohash
     * runs.
     */
    fun requestLocationForGeohash() {
        locationPermission.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate with transparent light bars; content then draws under the
        // system bars, which the 48dp top spacer offsets.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        super.onCreate(savedInstanceState)
        shopProfile = ShopProfile(this)

        // 读取账户对应的小店等级，未登录则退出
        lifecycleScope.launch {
            // Runs inside lifecycleScope, so the lookup is cancelled if the activity is destroyed
            // first.
            val account = M2Database.get(this@ShopSetupActivity).userAccountDao().get()
            // run yields Nothing after finish, so shopLevel is never assigned in the no-account
            // case.
            shopLevel = ShopLevelMapper.shopLevelOf(account) ?: run {
                Toast.makeText(this@ShopSetupActivity, "请先登录后再开店", Toast.LENGTH_LONG).show()
                finish(); return@launch
            }
        }

        setContent {
            MaterialTheme {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp)
                ) {
                    Spacer(Modifier.height(48.dp))
                    Text("开通小店（${step}/3）", style = MaterialTheme.typography.headlineSmall)
                    // The level line appears only once loading finishes. A limit of 50000 fen
                    // shows as ¥500; a null limit shows as unlimited.
                    shopLevel?.let { lvl ->
                        Text(
                            "${lvl.label} · 单笔限额 ${lvl.singleTxLimitFen?.let { "¥${it / 100}" } ?: "不限"}",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                    Spacer(Modifier.height(16.dp))

                    // Only steps 1 to 3 are ever assigned, by the next and back buttons, so each
                    // branch is reached from its neighbour.
                    when (step) {
                        1 -> StepInfo()
                        2 -> StepTemplate()
                        3 -> StepConfirm()
                    }
                    Spacer(Modifier.height(32.dp))
                }
            }
        }
    }

    /**
     * First step: collects the name and optional images; only a non-blank name unlocks the next
     * step.
     */
    @Composable
    private fun StepInfo() {
        // take(20) also truncates pasted text, counting UTF-16 chars.
        OutlinedTextField(
            value = shopName,
            onValueChange = { shopName = it.take(20) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("小店名") },
            singleLine = true
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = { pickAvatar.launch("image/*") },
                modifier = Modifier.weight(1f)
            ) { Text(if (hasAvatar) "✓ 店铺头像" else "选店铺头像") }
            OutlinedButton(
                onClick = { pickBanner.launch("image/*") },
                modifier = Modifier.weight(1f)
            ) { Text(if (hasBanner) "✓ 店招背景" else "选店招背景") }
        }
        // 已选图预览
        ImagePreviewRow()
        Button(
            onClick = { step = 2 },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            enabled = shopName.isNotBlank()
        ) { Text("下一步 · 选模板") }
    }

    /**
     * Decodes both files on every recomposition; a file that is missing or fails to decode is
     * simply skipped.
     */
    @Composable
    private fun ImagePreviewRow() {
        Row(
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Pairs each file with its success flag so a stale file from an earlier session is not
            // shown unless this session's pick succeeded.
            listOf(shopProfile.avatarFile to hasAvatar, shopProfile.bannerFile to hasBanner)
                .forEach { (file, exists) ->
                    if (exists && file.exists()) {
                        BitmapFactory.decodeFile(file.absolutePath)?.let { bmp ->
                            Image(
                                bitmap = bmp.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.size(72.dp)
                            )
                        }
                    }
                }
        }
    }

    /**
     * Second step: lists every ShopTemplate and lets only those the level permits be selected.
     */
    @Composable
    private fun StepTemplate() {
        // Returning early draws an empty step while the account load is pending.
        val lv = shopLevel ?: return
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ShopTemplate.entries.forEach { tpl ->
                val verdict = ShopLevelMapper.checkTemplate(lv, tpl.advanced)
                // Any verdict other than Allowed counts as locked.
                val allowed = verdict is ShopLevelMapper.TemplateVerdict.Allowed
                val selected = selectedTemplate == tpl
                // Locked cards are dimmed to 40% opacity but still clickable, so a tap explains
                // how to unlock instead of selecting.
                Card(
                    modifier = Modifier.fillMaxWidth().alpha(if (allowed) 1f else 0.4f).clickable {
                        if (allowed) selectedTemplate = tpl
                        else AlertDialog.Builder(this@ShopSetupActivity)
                            .setTitle("模板未解锁")
                            .setMessage("去官方数字人民币 App 升级钱包，即可解锁高级菜单与更大收款额度。")
                            .setPositiveButton("知道了", null).show()
                    }
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The dot prefix marks the currently chosen template.
                            Text(
                                "${if (selected) "● " else ""}${tpl.label}",
                                style = MaterialTheme.typography.titleMedium
                            )
                            Spacer(Modifier.weight(1f))
                            if (!allowed) Text(
                                "🔒 需 L3 及以上（数币二类/一类/对公）",
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        Text(tpl.description, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Going forward needs a selection; going back keeps it, so returning to this step
            // shows the earlier choice.
            Button(
                onClick = { step = 3 },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                enabled = selectedTemplate != null
            ) { Text("下一步 · 确认") }
            OutlinedButton(onClick = { step = 1 }, modifier = Modifier.fillMaxWidth()) { Text("上一步") }
        }
    }

    /**
     * Final step: summarises the choices, offers location indexing and writes the profile.
     */
    @Composable
    private fun StepConfirm() {
        // Guards against reaching step 3 without a template, which the step-2 button already
        // prevents.
        val tpl = selectedTemplate ?: return
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("店名：$shopName")
            Text("模板：${tpl.label}")
            Text("等级：${shopLevel?.label ?: "-"}")
            // 定位授权后生成 shopGeohash
            Text("位置索引：${shopGeohash ?: "未生成（买家按附近搜索时找不到本店）"}",
                style = MaterialTheme.typography.bodySmall)
            // The same button serves for first location and re-locate; both go through the
            // permission request again.
            OutlinedButton(
                onClick = { requestLocationForGeohash() },
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (shopGeohash == null) "📍 获取店铺位置（生成索引）" else "📍 重新定位") }
            // 未生成位置索引时可手填地址
            if (shopGeohash == null) {
                OutlinedTextField(value = manualAddress,
                    onValueChange = { manualAddress = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("店铺地址（可选 · 定位不可用时降级）") },
                    singleLine = true)
            }
            // Saves with the trimmed name, but the toast shows the name as typed; finish ends the
            // wizard right after the save call.
            Button(
                onClick = {
                    shopProfile.save(shopName.trim(), tpl, shopGeohash, manualAddress)
                    Toast.makeText(this@ShopSetupActivity, "🎉 店铺已生成：$shopName", Toast.LENGTH_LONG).show()
                    finish()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
            ) { Text("确认开店") }
            // Going back keeps the geohash and manual address, so they remain set if the user
            // returns.
            OutlinedButton(onClick = { step = 2 }, modifier = Modifier.fillMaxWidth()) { Text("上一步") }
        }
    }
}
