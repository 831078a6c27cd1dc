/*
 * Edits the user's profile. Local copies of nickname, gender, bio and avatar URI start from
 * viewModel.userProfile and change only on this screen until Save is pressed. Picking an image
 * sets cropTarget, which lays ImageCropper over the form. Its cropped result goes to
 * saveCroppedAvatar in a coroutine, and that call is handed both the avatarUri and cropTarget
 * states. Save builds one UserProfile from the four local values, passes it to updateUserProfile,
 * shows a toast and leaves through onBack.
 */
package com.obbevia.privatechat.ui.profile

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.common.ImageCropper
import com.obbevia.privatechat.ui.common.OperatorAvatarImage
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.shared.UserProfile
import kotlinx.coroutines.launch

/**
 * 个人资料：头像（选图后裁剪）、昵称、性别与个人简介。“保存”写入用户资料，
 * 之后的聊天以新昵称称呼用户，聊天与导出里显示新头像。
 */
@Composable
fun ProfileSettingsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The profile is read here, but the remember blocks below use it only on first composition. A
    // change to viewModel.userProfile while the screen is open does not reset fields the user is
    // editing.
    val profile = viewModel.userProfile
    val nickname = remember { mutableStateOf(profile.nickname) }
    val gender = remember { mutableStateOf(profile.gender) }
    val bio = remember { mutableStateOf(profile.bio) }
    val avatarUri = remember { mutableStateOf(profile.avatarUri) }
    // A non-null value means an image is waiting to be cropped, and the cropper overlay is shown
    // for exactly that time.
    val cropTarget = remember { mutableStateOf<Uri?>(null) }
    // GetContent hands back null when the user leaves the picker without choosing. Null keeps the
    // cropper hidden.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> cropTarget.value = uri }

    Box(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            GradientHeader(title = "个人资料", onBack = onBack)
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth().clickable { pickImage.launch("image/*") }, verticalAlignment = Alignment.CenterVertically) {
                    // Gets the edited nickname, not the saved one, so the preview follows typing
                    // before Save.
                    OperatorAvatarImage(avatarUri = avatarUri.value, name = nickname.value, modifier = Modifier.size(64.dp))
                    Text("点击更换头像", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
                }
                Text("昵称", color = TextPrimary, fontSize = 14.sp)
                NicknameField(nickname)
                Text("性别", color = TextPrimary, fontSize = 14.sp)
                GenderField(gender)
                Text("个人简介", color = TextPrimary, fontSize = 14.sp)
                BioField(bio)
                // All four fields are written together, with no checks, so a blank nickname or bio
                // is stored as typed. onBack runs right after the toast, so the screen closes on
                // every Save.
                Button(
                    onClick = {
                        viewModel.updateUserProfile(UserProfile(nickname.value, gender.value, bio.value, avatarUri.value))
                        Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
                        onBack()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("保存") }
            }
        }
        // It is placed after the Column inside the same Box, so the cropper draws on top of the
        // form. Cancel clears cropTarget to hide it. After a crop, clearing is left to
        // saveCroppedAvatar, which receives cropTarget.
        cropTarget.value?.let { target ->
            ImageCropper(
                imageUri = target,
                onCropped = { cropped -> scope.launch { saveCroppedAvatar(context, cropped, avatarUri, cropTarget) } },
                onCancel = { cropTarget.value = null }
            )
        }
    }
}
