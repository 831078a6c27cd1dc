/*
 * Tests SharedUtils as the app's Koin graph provides it. The tests cover the chat configuration
 * checks, one chat call with its token usage, token counts kept per category in settings, the
 * recent-moments context for group chat, and the parsing and time window of GroupEmotionRules. A
 * ChatApiStandIn is opened for each test instance and closed after each test; the settings point
 * the custom provider at it when a chat is needed.
 */
package com.obbevia.privatechat.viewmodel.shared

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.data.insertMoment
import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** SharedUtils and the group emotion rules, taken from the app's own Koin graph. */
@RunWith(RobolectricTestRunner::class)
class SharedUtilsTest {
    private val koin = GlobalContext.get()
    private val settings = koin.get<SettingsRepository>()
    private val utils = koin.get<SharedUtils>()
    private val standIn = ChatApiStandIn()

    @After
    fun stop() = standIn.close()

    @Test
    fun chatUsesTheSavedChatModelAndReportsItsUsage() = runBlocking {
        // Checked in order: with no key the key error comes first, then the missing custom URL
        // once the provider is "custom", and null once both are set.
        assertEquals("未填写 API Key", utils.chatConfigurationError())
        settings.putString("provider", "custom")
        assertEquals("未填写自定义接口地址", utils.chatConfigurationError())
        settings.putString("custom_url", standIn.chatUrl)
        settings.putString("api_key", "key")
        assertNull(utils.chatConfigurationError())

        val usage = SharedUtils.ChatUsageSummary()
        usage.recordAttempt()
        val result = utils.chatResult(listOf(AiMessage("system", "总结"), AiMessage("user", "今天下雨")), "Memory")
        usage.record(result)
        assertEquals("收到：今天下雨", result.content)
        assertEquals(6, usage.promptTokens)
        assertNull(result.promptCacheHitTokens)
        assertEquals("收到：今天下雨", utils.chat(listOf(AiMessage("user", "今天下雨")), "Memory", 100, 0.5))
    }

    @Test
    fun trackedTokensAddUpPerCategory() {
        // Two calls under "private": their inputs add up to 4 and their outputs to 3, and the
        // category is listed once in token_usage_keys.
        utils.trackTokens("private", listOf(AiMessage("user", "你好abcd")), "好")
        utils.trackTokens("private", listOf(AiMessage("user", "早")), "abcdefgh")
        assertEquals(setOf("private"), settings.getStringSet("token_usage_keys"))
        assertEquals(4L, settings.getLong("token_usage_in_private", 0))
        assertEquals(3L, settings.getLong("token_usage_out_private", 0))
    }

    @Test
    fun recentSocialContextHoldsTheMembersRecentMomentsMostRelevantFirst() = runBlocking {
        // Only amiya and kaltsit are known operators here; exusiai's moment is the newest, but it
        // is neither from nor about the requested member, and it is left out.
        koin.get<AppStateHolder>().refreshOperators(listOf(Operator("amiya", "阿米娅"), Operator("kaltsit", "凯尔希")))
        val moments = koin.get<ChatRepository>().moments
        val now = System.currentTimeMillis()
        // One day in milliseconds; the moments are placed 0, 1, 2 and 4 days back.
        val day = 24 * 60 * 60 * 1000L
        moments.insertMoment(Moment(operatorId = "amiya", operatorName = "阿米娅", content = "训练结束了", createdAt = now - day))
        moments.insertMoment(Moment(operatorId = "kaltsit", operatorName = "凯尔希", content = "下雨了，带伞", mentionedOperatorIds = "amiya", createdAt = now - 2 * day))
        moments.insertMoment(Moment(operatorId = "exusiai", operatorName = "能天使", content = "苹果派", createdAt = now))
        moments.insertMoment(Moment(operatorId = "amiya", operatorName = "阿米娅", content = "很久以前", createdAt = now - 4 * day))

        val context = utils.buildRecentSocialContext(setOf("amiya"), "今天下雨吗", 2, "group_chat")
        // Kaltsit's moment mentions amiya and the rain asked about, so it comes first although it
        // is older; with a limit of 2 the 4-day-old moment is not shown.
        assertEquals("【近期朋友圈】\n- 凯尔希（提到阿米娅）：下雨了，带伞\n- 阿米娅：训练结束了", context)
        // A limit of 1 gives the heading line plus one moment.
        assertEquals(1, utils.buildRecentSocialContext(setOf("amiya"), "", 1, "group_chat").lines().size - 1)
        // Turning off moment injection for group chat leaves the context empty.
        settings.putBoolean("memory_injection_group_chat_MOMENT", false)
        assertEquals("", utils.buildRecentSocialContext(setOf("amiya"), "", 2, "group_chat"))
    }

    @Test
    fun groupEmotionsAreParsedAndOnlyFillMessagesNearTheirTurn() {
        // Entries are split on new lines and on "；", with ":" or "：" between key and value; a line
        // with no separator or with an empty value is dropped.
        assertEquals(
            mapOf("amiya" to "开心", "凯尔希" to "平静"),
            GroupEmotionRules.parseEmotionSnapshot("amiya:开心；凯尔希：平静\n坏条目\n空:")
        )
        // The window is 10 minutes and inclusive: exactly 600,000 ms apart is within it, one
        // millisecond more is not.
        assertTrue(GroupEmotionRules.isFallbackWithinWindow(1_000_000L, 1_000_000L + 10 * 60 * 1000L))
        assertFalse(GroupEmotionRules.isFallbackWithinWindow(1_000_000L, 1_000_001L + 10 * 60 * 1000L))
    }
}
