package com.jalrano

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrano.m0.R
import com.jalrano.m2.db.ContactPhotoEntity
import com.jalrano.profile.ProfileDivider
import com.jalrano.profile.ProfilePageBg
import com.jalrano.profile.ProfileSection
import com.jalrano.profile.ProfileTextPrimary
import com.jalrano.profile.ProfileTextSecondary
import com.jalrano.profile.ProfileTopBar
import com.jalrano.profile.SquareAvatar
import com.jalrano.profile.rememberLocalImage

/**
 * 联系人资料页（无状态）：只读 [ContactInfoUiState]，编辑、保存、拨号、增删照片都经回调交给调用方。
 */
@Composable
fun ContactInfoScreen(
    state: ContactInfoUiState,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onCopyId: () -> Unit,
    onRemark: (String) -> Unit,
    onPhone: (String) -> Unit,
    onDial: () -> Unit,
    onMemo: (String) -> Unit,
    onTagInput: (String) -> Unit,
    onAddTag: (String) -> Unit,
    onRemoveTag: (String) -> Unit,
    onAddPhoto: () -> Unit,
    onDeletePhoto: (ContactPhotoEntity) -> Unit,
) {
    val brand = colorResource(R.color.vaid_brand_orange)
    Scaffold(
        topBar = {
            ProfileTopBar(
                title = "联系人资料",
                onBack = onBack,
                rightText = "保存",
                rightEnabled = state.dirty,
                onRightClick = onSave,
            )
        },
        containerColor = ProfilePageBg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        Column(
            Modifier
                .padding(inner)
                .fillMaxSize()
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
        ) {
            // 头像 + 显示名 + 网名 + vaid号（点击复制）
            ProfileSection {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SquareAvatar(
                        path = state.avatarPath,
                        name = state.displayName,
                        size = 64.dp,
                        fontSize = 26.sp,
                        key = state.peerAvatarHash,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(state.displayName, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = ProfileTextPrimary)
                        state.nickname?.takeIf { it != state.displayName }?.let {
                            Text("网名：$it", fontSize = 13.sp, color = ProfileTextSecondary)
                        }
                        Row(Modifier.clickable(onClick = onCopyId), verticalAlignment = Alignment.CenterVertically) {
                            Text("vaid号：${state.peerRef}", modifier = Modifier.weight(1f, fill = false), fontSize = 13.sp, color = ProfileTextSecondary)
                            Text(" 复制", fontSize = 13.sp, color = brand, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            ProfileSection(title = "备注") {
                OutlinedTextField(
                    value = state.remark,
                    onValueChange = onRemark,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(state.displayName) },
                    singleLine = true,
                )
            }
            ProfileSection(title = "电话") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = state.phone,
                        onValueChange = onPhone,
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                    )
                    Text(
                        "拨号",
                        color = if (state.phone.isNotBlank()) brand else ProfileTextSecondary,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable(enabled = state.phone.isNotBlank(), onClick = onDial)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
            ProfileSection(title = "备忘") {
                OutlinedTextField(
                    value = state.memo,
                    onValueChange = onMemo,
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
            }
            ProfileSection(title = "标签") {
                // 已有标签：点一下移除
                state.tags.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(bottom = 8.dp)) {
                        row.forEach { tag -> Chip("$tag ×", brand) { onRemoveTag(tag) } }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = state.tagInput,
                        onValueChange = onTagInput,
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("新标签") },
                        singleLine = true,
                    )
                    Text(
                        "添加",
                        color = brand,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable { onAddTag(state.tagInput) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
                // 候选：其它联系人用过、本人还没有的标签，按输入过滤
                val suggestions = state.allTags.filter { it !in state.tags && it.contains(state.tagInput.trim()) }
                suggestions.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                        row.forEach { tag -> Chip("+ $tag", ProfileTextSecondary) { onAddTag(tag) } }
                    }
                }
            }
            ProfileSection(title = "照片") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "＋ 添加照片",
                        color = if (state.busy) ProfileTextSecondary else brand,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable(enabled = !state.busy, onClick = onAddPhoto)
                            .padding(vertical = 8.dp),
                    )
                    if (state.busy) {
                        Spacer(Modifier.width(12.dp))
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    }
                }
                // 点照片删除（调用方先确认）
                state.photos.chunked(4).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                        row.forEach { photo -> Photo(photo) { onDeletePhoto(photo) } }
                    }
                }
            }
            Spacer(Modifier.size(24.dp))
        }
    }
}

@Composable
private fun Chip(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text,
        color = color,
        fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(ProfilePageBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

@Composable
private fun Photo(photo: ContactPhotoEntity, onClick: () -> Unit) {
    val bmp = rememberLocalImage(photo.path, 256, photo.id).value
    Box(
        Modifier
            .size(72.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(ProfileDivider)
            .clickable(onClick = onClick),
    ) {
        if (bmp != null) {
            Image(bitmap = bmp, contentDescription = "联系人照片", modifier = Modifier.size(72.dp), contentScale = ContentScale.Crop)
        }
    }
}
