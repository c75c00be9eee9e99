/*
 * Shared Compose pieces for profile pages: a colour palette, a composable that loads a local image
 * off the main thread into observable state, a rounded-square avatar built on that loader, a top
 * bar and a titled white section container. The avatar shows an initial letter until a bitmap
 * arrives, or for good if loading yields null. The bar and section use the gray, text and divider
 * colours declared here.
 */
package com.jalrano.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalrano.m0.R
import com.jalrano.ui.Avatars
import com.jalrano.ui.ImageLoader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---- 颜色：浅灰页底 / 主次文字色 / 分割线 ----
val ProfilePageBg = Color(0xFFF5F5F5)
val ProfileTextPrimary = Color(0xFF191919)
val ProfileTextSecondary = Color(0xFF8C8C8C)
val ProfileDivider = Color(0xFFE5E5E5)

/**
 * 轻量本地图加载：在 IO 线程通过 ImageLoader 按目标像素加载；path 为 null 或加载失败时为 null。
 */
@Composable
fun rememberLocalImage(path: String?, targetPx: Int, key: Any? = null): State<ImageBitmap?> {
    // produceState recreates its state and restarts the loader whenever path, targetPx or key
    // changes, so the value drops back to null during each reload. The key parameter lets a caller
    // force a reload even when path and size are unchanged.
    return produceState<ImageBitmap?>(null, path, targetPx, key) {
        value = if (path != null) {
            // Decoding runs on Dispatchers.IO so file reads never block composition; the result is
            // then assigned in the producer coroutine.
            withContext(Dispatchers.IO) {
                ImageLoader.load(path, targetPx)?.asImageBitmap()
            }
        } else {
            null
        }
    }
}

/** 头像：优先显示 path；图加载失败 / 未设置时退回首字符头像。 */
@Composable
fun SquareAvatar(
    path: String?,
    name: String,
    size: Dp,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    key: Any? = null,
    onClick: (() -> Unit)? = null
) {
    // The target is fixed at 256 px whatever the size parameter is, so every avatar requests the
    // same pixel size from ImageLoader.
    val state = rememberLocalImage(path, 256, key)
    val bmp = state.value
    // The corner radius is one eighth of the size, so 48.dp gives 6.dp. The orange background
    // shows behind the initial letter.
    var box = modifier
        .size(size)
        .clip(RoundedCornerShape(size / 8f))
        .background(colorResource(R.color.vaid_brand_orange))
    // clickable is added after clip so its touch area follows the rounded shape, and only when
    // onClick is given.
    if (onClick != null) box = box.clickable(onClick = onClick)
    Box(modifier = box, contentAlignment = Alignment.Center) {
        // bmp is null while loading, on failure and when no path is set, so the initial shows
        // first and is swapped for the image once it arrives.
        if (bmp != null) {
            Image(bitmap = bmp, contentDescription = "头像", modifier = Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            Text(
                text = Avatars.initialOf(name),
                color = colorResource(R.color.vaid_launcher_bg),
                fontSize = fontSize,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/** 标题栏：标题居中 + 返回键；rightText 不为 null 则显示文字按钮。 */
@Composable
fun ProfileTopBar(
    title: String,
    onBack: () -> Unit,
    rightText: String? = null,
    rightEnabled: Boolean = true,
    onRightClick: () -> Unit = {}
) {
    // statusBarsPadding comes after background, so the white fill extends under the status bar
    // while the 48.dp row sits below it.
    Column(Modifier.fillMaxWidth().background(Color.White).statusBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(48.dp)) {
            Text(
                "‹",
                color = ProfileTextPrimary,
                fontSize = 28.sp,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clickable(onClick = onBack)
                    .padding(horizontal = 16.dp, vertical = 4.dp)
            )
            // The 72.dp side padding keeps the centred title clear of the back arrow and the right
            // button. A long title ellipsizes on one line.
            Text(
                title,
                color = ProfileTextPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 72.dp)
            )
            // With rightEnabled false the text stays visible but is grayed and ignores clicks.
            if (rightText != null) {
                Text(
                    rightText,
                    color = if (rightEnabled) colorResource(R.color.vaid_brand_orange) else ProfileTextSecondary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clickable(enabled = rightEnabled, onClick = onRightClick)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = ProfileDivider)
    }
}

/** 分组容器：白底卡片；可选标题小灰字。 */
@Composable
fun ProfileSection(
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The spacer, optional title and card are emitted as separate siblings with no wrapper, so
    // they stack only inside a vertical parent such as a Column.
    Spacer(Modifier.height(10.dp))
    if (title != null) {
        Text(
            title,
            color = ProfileTextSecondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, bottom = 6.dp)
        )
    }
    // content runs in this card's ColumnScope, inset 16.dp horizontally and 12.dp vertically.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        content = content
    )
}
