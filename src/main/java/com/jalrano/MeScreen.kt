/*
 * Renders the "Me" tab as a Compose screen: a white profile header, then white groups of tappable
 * rows separated by grey gaps, then a bottom tab bar with ME highlighted. Everything shown comes
 * from a MeUiState, and every tap is handed to a lambda supplied by the caller, so the screen
 * keeps no state of its own beyond its scroll position and the avatar loader. MeScreen composes
 * the private pieces from top to bottom, and the brand colour it resolves is shared by the header
 * rows and the tab bar. The credit score drives both the service row's icon colour and its
 * trailing label.
 */
package com.jalrano

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrano.m0.R
import com.jalrano.profile.rememberLocalImage

/**
 * Fixed palette shared by the composables below; the brand and payment colours are resolved from
 * resources inside MeScreen instead, because colorResource needs a composition.
 */
private val PageBg = Color(0xFFF5F5F5)
private val TextPrimary = Color(0xFF191919)
private val TextSecondary = Color(0xFF8C8C8C)
private val ArrowGray = Color(0xFFB2B2B2)
private val DividerGray = Color(0xFFE5E5E5)
private val BadgeRed = Color(0xFFFA5151)
private val AvatarRed = Color(0xFFD4382C)
private val CoolBlue = Color(0xFF4A90E2)
private val StickerYellow = Color(0xFFF7B500)

/**
 * Stateless entry point: callers must rebuild the state and recompose to change what is shown, and
 * each row reports its own MeItem through onItemClick.
 */
@Composable
fun MeScreen(
    state: MeUiState,
    onAvatarClick: () -> Unit,
    onQrClick: () -> Unit,
    onIdClick: () -> Unit,
    onStatusClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onItemClick: (MeItem) -> Unit,
    onTabClick: (MeTab) -> Unit,
) {
    // Resolved once here and passed down, so the bottom bar's selected tint and the rows tinted
    // with brand always match.
    val brand = colorResource(R.color.vaid_brand_orange)
    val payGreen = colorResource(R.color.pay_green)

    // WindowInsets(0) stops the Scaffold from padding for system bars, so inner only covers the
    // bottom bar; the header and bottom bar apply status and navigation bar padding themselves.
    Scaffold(
        containerColor = PageBg,
        contentWindowInsets = WindowInsets(0),
        bottomBar = {
            MeBottomBar(
                selected = MeTab.ME,
                brand = brand,
                onTabClick = onTabClick,
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            ProfileHeader(
                state = state,
                onAvatarClick = onAvatarClick,
                onQrClick = onQrClick,
                onIdClick = onIdClick,
                onStatusClick = onStatusClick,
                onRefreshClick = onRefreshClick,
            )

            GroupGap()
            // 组 A：服务
            SettingsGroup {
                // The tint comes from creditColor, so a score of 85 gives an amber icon and the
                // trailing label "信用分 85". The divider is off because this is the group's only
                // row.
                SettingsItem(
                    icon = painterResource(R.drawable.ic_me_service),
                    title = MeItem.SERVICE.title,
                    onClick = { onItemClick(MeItem.SERVICE) },
                    tint = creditColor(state.creditScore),
                    showDivider = false,
                ) { TrailingText("信用分 ${state.creditScore}") }
            }

            GroupGap()
            // 组 B：收藏/朋友圈/视频号/小店/表情
            SettingsGroup {
                SettingsItem(painterResource(R.drawable.ic_me_favorites), MeItem.FAVORITES.title, tint = brand, onClick = { onItemClick(MeItem.FAVORITES) })
                SettingsItem(painterResource(R.drawable.ic_me_moments), MeItem.MOMENTS.title, tint = CoolBlue, onClick = { onItemClick(MeItem.MOMENTS) })
                SettingsItem(painterResource(R.drawable.ic_me_channels), MeItem.CHANNELS.title, tint = brand, onClick = { onItemClick(MeItem.CHANNELS) })
                // When tradeUnlocked is false, the trailing slot shows the pending label followed
                // by an 8dp red dot ahead of the arrow; when it is true, the slot stays empty and
                // only the arrow remains.
                SettingsItem(painterResource(R.drawable.ic_me_shop), MeItem.SHOP.title, tint = payGreen, onClick = { onItemClick(MeItem.SHOP) }) {
                    if (!state.tradeUnlocked) {
                        TrailingText("待解锁"); Spacer(Modifier.width(6.dp)); Box(Modifier.size(8.dp).clip(CircleShape).background(BadgeRed))
                    }
                }
                // As the last row of its group it drops the divider, so no line sits directly
                // above the following grey gap.
                SettingsItem(painterResource(R.drawable.ic_me_stickers), MeItem.STICKERS.title, tint = StickerYellow, showDivider = false, onClick = { onItemClick(MeItem.STICKERS) })
            }

            GroupGap()
            // 组 C：设置
            SettingsGroup {
                SettingsItem(rememberVectorPainter(Icons.Filled.Settings), MeItem.SETTINGS.title, tint = CoolBlue, showDivider = false, onClick = { onItemClick(MeItem.SETTINGS) })
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ===================== Header =====================
@Composable
private fun ProfileHeader(
    state: MeUiState,
    onAvatarClick: () -> Unit,
    onQrClick: () -> Unit,
    onIdClick: () -> Unit,
    onStatusClick: () -> Unit,
    onRefreshClick: () -> Unit,
) {
    // background comes before statusBarsPadding, so the white fill extends behind the status bar
    // while the content starts below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .padding(start = 16.dp, end = 16.dp, top = 32.dp, bottom = 24.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 头像 80dp 圆角8，点击更换
        Avatar(state.avatarPath, state.avatarHash, onClick = onAvatarClick)
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text column whatever width is left after the 80dp avatar and the
        // 16dp spacer.
        Column(Modifier.weight(1f)) {
            // 昵称 + qr_code 图标
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets the nickname shrink and ellipsize only when it is
                // too long, so with a short name the QR icon sits right after the text instead of
                // at the far edge.
                Text(
                    text = state.nickname,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = TextPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Spacer(Modifier.width(8.dp))
                // The modifier order makes the whole 28dp circle the clipped touch area, while the
                // padding of 5dp on each side leaves 18dp for the glyph itself.
                Icon(
                    painter = painterResource(R.drawable.ic_me_qr),
                    contentDescription = "店铺二维码",
                    tint = TextSecondary,
                    modifier = Modifier.size(28.dp).clip(CircleShape).clickable { onQrClick() }.padding(5.dp),
                )
            }
            // vaid号 + 箭头
            Row(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .fillMaxWidth()
                    .clickable { onIdClick() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the first 12 characters of peerRef are shown and an ellipsis character is
                // appended regardless of length; for example, "abcdef0123456789" becomes
                // "abcdef012345…".
                Text(
                    text = "vaid号: ${state.peerRef.take(12)}…",
                    fontSize = 14.sp,
                    color = TextSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), ArrowGray)
            }
            // "+ 状态" pill + 刷新 circle（在 vaid号 行之下）
            Row(
                modifier = Modifier.padding(top = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                StatusChip(onClick = onStatusClick)
                RefreshChip(onClick = onRefreshClick)
            }
        }
    }
}

// 头像：有本地图片时显示图片（avatarHash 变化时重新读取），否则回退占位。
@Composable
private fun Avatar(path: String?, avatarHash: String?, onClick: () -> Unit) {
    // Reading .value ties this branch to the loader's current result: a non-null bitmap shows the
    // image, and null falls through to the placeholder.
    val bitmap = rememberLocalImage(path, 256, avatarHash).value
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = "我的头像",
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(80.dp).clip(RoundedCornerShape(8.dp)).clickable { onClick() },
        )
        // The early return keeps the placeholder from also being composed beside the image.
        return
    }
    // The placeholder uses the same 80dp size, 8dp corners and click handler as the image, so the
    // layout and tap area do not change when a picture appears.
    Column(
        modifier = Modifier
            .size(80.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(AvatarRed)
            .clickable { onClick() },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("白·石", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("BAISHI", color = Color.White, fontSize = 10.sp, letterSpacing = 1.sp)
    }
}

@Composable
private fun StatusChip(onClick: () -> Unit) {
    // A 14dp corner radius is half of the 28dp height, which gives a pill shape; clickable is
    // placed after clip so the ripple stays inside the pill.
    Row(
        modifier = Modifier
            .height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(0.5.dp, Color(0xFFD9D9D9), RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(start = 8.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Add, null, Modifier.size(16.dp), TextSecondary)
        Spacer(Modifier.width(2.dp))
        Text("状态", fontSize = 13.sp, color = TextSecondary)
    }
}

@Composable
private fun RefreshChip(onClick: () -> Unit) {
    // The 28dp circle matches the status chip's height, so the two line up in the spaced row.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .border(0.5.dp, Color(0xFFD9D9D9), CircleShape)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.Filled.Refresh, "刷新", Modifier.size(16.dp), TextSecondary) }
}

// ===================== 列表（分组，中间细灰间隙） =====================
@Composable
private fun GroupGap() = Spacer(Modifier.fillMaxWidth().height(10.dp).background(PageBg))

/**
 * Groups are plain white columns, and the grey look between them comes only from GroupGap's
 * page-coloured spacer.
 */
@Composable
private fun SettingsGroup(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Color.White)) { content() }
}

/**
 * Single-line secondary label used in trailing slots.
 */
@Composable
private fun TrailingText(text: String) = Text(text, fontSize = 14.sp, color = TextSecondary, maxLines = 1)

/**
 * 列表中的一行：图标、标题、尾部槽，可选箭头与底部分割线。
 * @param showArrow 是否在尾部显示箭头；trailing 槽可放自定义尾部视图。
 */
@Composable
fun SettingsItem(
    icon: Painter,
    title: String,
    onClick: () -> Unit,
    tint: Color = TextPrimary,
    showDivider: Boolean = true,
    showArrow: Boolean = true,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // Each row is 56dp high with only start padding. The icon (16dp + 24dp) and its 16dp spacer
    // place the title and divider 56dp from the left edge, while the divider still reaches the
    // right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable { onClick() }
            .padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint)
        Spacer(Modifier.width(16.dp))
        // The Box fills the row height so that a divider aligned to BottomStart sits on the row's
        // bottom edge beneath the title.
        Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier.fillMaxSize().padding(end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title's weight pushes the trailing slot and the arrow to the end of the row.
                Text(title, fontSize = 16.sp, color = TextPrimary, modifier = Modifier.weight(1f))
                // Trailing content runs in RowScope, so callers can use Row modifiers such as
                // weight or Spacer inside it.
                trailing()
                if (showArrow) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), ArrowGray)
                }
            }
            // 行内底部分割线
            if (showDivider) HorizontalDivider(thickness = 0.5.dp, color = DividerGray, modifier = Modifier.align(Alignment.BottomStart))
        }
    }
}

/**
 * A score of 90 or more is the green resource, 80 to 89 is amber, and anything lower, including
 * zero or a negative score, is red.
 */
@Composable
private fun creditColor(score: Int): Color = when {
    score >= 90 -> colorResource(R.color.pay_green)
    score >= 80 -> Color(0xFFF9A825)
    else -> colorResource(R.color.pay_error_red)
}

// ===================== 底部导航栏（四 tab 均分） =====================
@Composable
private fun MeBottomBar(
    selected: MeTab,
    brand: Color,
    onTabClick: (MeTab) -> Unit,
    badges: Map<MeTab, String> = emptyMap(),
) {
    // Tabs other than the selected one use this grey for both the icon and the label.
    val unselected = Color(0xFF8A8A8A)
    Column(
        Modifier.fillMaxWidth().background(Color(0xFFFAFAFA)).navigationBarsPadding(),
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE0E0E0))
        // Each MeTab entry gets an equal weighted share of the 56dp bar, in declaration order.
        Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.Top) {
            MeTab.entries.forEach { tab ->
                val tint = if (tab == selected) brand else unselected
                Column(
                    modifier = Modifier.weight(1f).fillMaxHeight().clickable(onClick = { onTabClick(tab) }),
                    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A badge appears only for tabs that have an entry in the map; MeScreen passes
                    // no badges, so the default empty map applies.
                    BadgedBox(badge = {
                        badges[tab]?.let { Badge(containerColor = BadgeRed, contentColor = Color.White) { Text(it) } }
                    }) {
                        // HOME is drawn as an Image rather than a tinted Icon, so the logo keeps
                        // its own colours at 26dp, whatever tab is selected.
                        if (tab == MeTab.HOME) {
                            Image(painterResource(R.drawable.ic_vaid_logo), tab.title, Modifier.size(26.dp))
                        } else {
                            Icon(painterResource(tabIcon(tab)), tab.title, Modifier.size(24.dp), tint = tint)
                        }
                    }
                    // The label reuses the icon's tint, so selection shows on both the icon and
                    // its text.
                    Text(tab.title, fontSize = 11.sp, color = tint)
                }
            }
        }
    }
}

/**
 * As an exhaustive when over MeTab, this stops compiling until any new tab is given a drawable
 * here.
 */
private fun tabIcon(tab: MeTab): Int = when (tab) {
    MeTab.HOME -> R.drawable.ic_vaid_logo
    MeTab.CONTACTS -> R.drawable.ic_me_contacts
    MeTab.DISCOVER -> R.drawable.ic_me_discover
    MeTab.ME -> R.drawable.ic_me_person
}

// ===================== Preview（正常字号） =====================
@Preview(name = "MeScreen · 默认页", widthDp = 360, fontScale = 1.0f)
@Composable
private fun MeScreenPreview() {
    // A score of 85 exercises the amber branch, tradeUnlocked = false shows the pending marker,
    // and the 16-character peerRef shows the 12-character truncation.
    MaterialTheme {
        MeScreen(
            state = MeUiState(
                nickname = "示例用户",
                peerRef = "abcdef0123456789",
                creditScore = 85,
                tradeUnlocked = false,
                avatarPath = "",
                avatarHash = "",
            ),
            onAvatarClick = {},
            onQrClick = {},
            onIdClick = {},
            onStatusClick = {},
            onRefreshClick = {},
            onItemClick = {},
            onTabClick = {},
        )
    }
}
