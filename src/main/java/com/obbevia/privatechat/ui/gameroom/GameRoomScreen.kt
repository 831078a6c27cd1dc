/*
 * Shows the game room: a header, then one tappable card per game, each built from a title, a
 * description and the navigation callback it calls.
 */
package com.obbevia.privatechat.ui.gameroom

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.ui.common.GradientHeader
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.Card
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary

/** 游戏室：麻将、斗地主、跑得快三张卡片，点开各自的大厅。 */
@Composable
fun GameRoomScreen(
    onBack: () -> Unit,
    onNavigateToMahjong: () -> Unit,
    onNavigateToDoudizhu: () -> Unit,
    onNavigateToRunFast: () -> Unit
) {
    // systemBarsPadding keeps the header and the cards clear of the status and navigation bars.
    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding()) {
        GradientHeader(title = "游戏室", onBack = onBack)
        // The two poker titles come from PokerMode.title, the same text the opponent selection
        // screen puts in its header. Outer padding is applied before clip and clickable, so the
        // rounded touch area excludes the 16 by 8 dp margin but includes the inner 16 dp padding.
        listOf(
            Triple("麻将", "四人立直麻将，和三位干员同桌", onNavigateToMahjong),
            Triple(PokerMode.LANDLORD.title, "三人斗地主，叫地主、出炸弹", onNavigateToDoudizhu),
            Triple(PokerMode.RUN_FAST.title, "三人跑得快，先出完手牌者胜", onNavigateToRunFast)
        ).forEach { (title, desc, onClick) ->
            Column(
                Modifier.fillMaxWidth().padding(16.dp, 8.dp).clip(RoundedCornerShape(12.dp)).background(Card)
                    .clickable(onClick = onClick).padding(16.dp)
            ) {
                Text(title, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(desc, color = TextSecondary, fontSize = 13.sp)
            }
        }
    }
}
