/*
 * Renders the profile editing page as a stateless composable: everything it shows comes from
 * MyProfileUiState, and every user action is passed back through the callbacks, so the caller owns
 * the state and the saving. The scrolling column holds an avatar row, a nickname field, a row with
 * the vaid号 value and a copy action, and a closing note. The screen never edits the state itself:
 * typing goes out through onDraftChange, and the new draft only appears once the caller sends back
 * an updated state.
 */
package com.jalrano

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import com.jalrano.profile.ProfileSection
import com.jalrano.profile.ProfileTopBar
import com.jalrano.profile.SquareAvatar
import com.jalrano.profile.ProfilePageBg
import com.jalrano.profile.ProfileTextPrimary
import com.jalrano.profile.ProfileTextSecondary

@Composable
fun MyProfileScreen(
    state: MyProfileUiState,
    onBack: () -> Unit,
    onPickAvatar: () -> Unit,
    onDraftChange: (String) -> Unit,
    onSave: () -> Unit,
    onCopyId: () -> Unit,
) {
    // The top bar's save action is enabled only while state.dirty is true. Scaffold gets zero
    // contentWindowInsets, so its inner padding covers only the top bar. The Column then applies
    // the keyboard and navigation bar padding itself. Because that padding comes before
    // verticalScroll, an open keyboard shrinks the scroll viewport rather than covering the
    // nickname field.
    Scaffold(
        topBar = {
            ProfileTopBar(
                title = "我的资料",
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
            ProfileSection {
                // The whole row opens the avatar picker, but the click is turned off while
                // avatarBusy is true, so a second pick cannot start during the first.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !state.avatarBusy, onClick = onPickAvatar),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("头像", modifier = Modifier.weight(1f), fontSize = 16.sp, color = ProfileTextPrimary)
                    // The spinner and its 12dp gap exist only while busy, which pushes the avatar
                    // left without replacing it.
                    if (state.avatarBusy) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(12.dp))
                    }
                    SquareAvatar(
                        path = state.avatarPath,
                        name = state.shownName,
                        size = 64.dp,
                        fontSize = 26.sp,
                        key = state.avatarHash,
                    )
                    // The arrow has a null contentDescription because it is decorative and the
                    // row's 头像 label already names the action.
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color(0xFFB2B2B2),
                    )
                }
            }
            ProfileSection(title = "昵称") {
                // When draft is empty, the field shows fallbackName as its placeholder. The
                // counter uses codePointCount rather than length, so an emoji stored as a
                // surrogate pair counts once. For example, "a😀" has length 3 but shows 2/20. The
                // field does not cut input off at 20.
                OutlinedTextField(
                    value = state.draft,
                    onValueChange = onDraftChange,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(state.fallbackName) },
                    supportingText = {
                        Text("${state.draft.codePointCount(0, state.draft.length)}/20　留空则显示为「${state.fallbackName}」")
                    },
                    singleLine = true,
                )
            }
            ProfileSection(title = "vaid号") {
                // The whole row is the copy target, not just the 复制 label. What gets copied is
                // decided by the caller through onCopyId.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onCopyId),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        state.peerRef,
                        modifier = Modifier.weight(1f),
                        fontSize = 14.sp,
                        color = ProfileTextPrimary,
                    )
                    Text("复制", fontSize = 14.sp, color = ProfileTextSecondary, fontWeight = FontWeight.Bold)
                }
            }
            // The note sits inside the scrolling Column, so it scrolls with the sections and keeps
            // its own 16dp padding.
            Text(
                text = "头像和昵称经端到端加密的直连通道发给聊天对象，平台服务器看不到。对方在线时立即同步，否则在下次连上时同步。",
                modifier = Modifier.padding(16.dp),
                fontSize = 12.sp,
                color = ProfileTextSecondary,
            )
        }
    }
}
