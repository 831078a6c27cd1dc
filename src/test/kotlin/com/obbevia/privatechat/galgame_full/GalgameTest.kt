/*
 * Tests the Galgame maker end to end through MainActivity, and also calls the game page's play
 * function directly. Replies come either from standIn.chatUrl or from ScriptedModel, a loopback
 * HTTP server that answers reply and judge requests separately and logs which was asked, so a test
 * can tell when the judge ran. The direct tests go through turn, which calls play with fresh
 * Compose states and polls the main looper until loading ends. The screen tests publish a game
 * state through GameStore and reopen it from the library.
 */
package com.obbevia.privatechat.galgame_full

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.ui.startup.StartupMode
import com.obbevia.privatechat.ui.startup.StartupPreferences
import com.obbevia.privatechat.useChatModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class GalgameTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so each use fetches SettingsRepository from the current global Koin graph.
     */
    private val settings get() = GlobalContext.get().get<SettingsRepository>()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Finds the editable node whose text matches the label, which is how the wizard's labelled
     * fields are found.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun steps(label: String, count: Int) = repeat(count) { click(label) }

    @Test
    fun aProjectMadeInTheWizardPlaysSavesLoadsAndReopensFromTheLibrary() = ChatApiStandIn().use { standIn ->
        settings.useChatModel(standIn.chatUrl)
        StartupPreferences(RuntimeEnvironment.getApplication()).mode = StartupMode.NEVER
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        click("发现")
        click("Galgame 工坊")
        click("新建作品")
        type("作品名", "雨夜来客")
        click("下一步")
        type("角色名", "博士")
        click("添加角色")
        click("下一步")
        type("章节标题", "第一夜")
        type("剧情描述", "雨夜里有人敲门")
        click("添加章节")
        steps("下一步", 2)
        // No player character yet: not playable.
        click("发布并试玩")
        click("知道了")
        // Three steps back reach the character page, where 博士 becomes the player.
        steps("上一步", 3)
        click("设为主角")
        click("下一步")
        // A chapter without its content description is not playable either.
        click("删除")
        type("章节标题", "第一夜")
        click("添加章节")
        steps("下一步", 2)
        click("发布并试玩")
        click("知道了")
        steps("上一步", 2)
        // The title-only chapter is deleted and added again with its description; this time
        // publishing opens the game.
        click("删除")
        type("章节标题", "第一夜")
        type("剧情描述", "雨夜里有人敲门")
        click("添加章节")
        steps("下一步", 2)
        click("发布并试玩")

        // The chapter description opens the game as a narration line.
        rule.onNodeWithText("旁白：雨夜里有人敲门").assertExists()
        type("你想说什么、做什么", "你好")
        click("发送")
        // 收到：你好 is the endpoint's reply to 你好, shown as narration.
        rule.waitUntil(10_000) { shown("旁白：收到：你好") }
        click("存档")
        rule.onAllNodesWithText("存入")[0].performClick()
        click("关闭")
        // 撤回 removes the last turn, and loading the save brings it back.
        click("撤回")
        assertEquals(false, shown("旁白：收到：你好"))
        click("存档")
        click("读取")
        rule.onNodeWithText("旁白：收到：你好").assertExists()

        click("更多")
        click("退出并返回编辑器")
        // Out of the maker and back in: the published game reopens from the library where play stopped.
        repeat(2) { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        click("Galgame 工坊")
        click("游戏库")
        click("开始游玩")
        rule.onNodeWithText("旁白：收到：你好").assertExists()
        scenario.close()
    }

    /** A chat model on this machine answering with [content] and the judge with [judge]; [asked] logs who asked. */
    private class ScriptedModel : AutoCloseable {
        var content = ""
        var judge = """{"completion":true,"statusDescription":"本章完成","chapterSummary":"有人来访"}"""
        val asked = mutableListOf<String>()
        /**
         * Port 0 lets the system choose a free loopback port, and url reads the port it chose.
         */
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val isJudge = "进度裁判" in exchange.requestBody.readBytes().decodeToString()
                asked += if (isJudge) "judge" else "reply"
                val body = buildJsonObject {
                    put("choices", buildJsonArray {
                        add(buildJsonObject { put("index", 0); putJsonObject("message") { put("role", "assistant"); put("content", if (isJudge) judge else content) } })
                    })
                }.toString().encodeToByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/v1/chat/completions"
        override fun close() = server.stop(0)
    }

    /**
     * doctor is the player character, and there are two chapters so that a completed chapter 1 has
     * a next one.
     */
    private val project = ProjectConfig(
        "雨夜来客",
        listOf(CharacterConfig("doctor", "博士"), CharacterConfig("amiya", "阿米娅")),
        "doctor",
        listOf(ChapterConfig(1, "第一夜", "雨夜里有人敲门"), ChapterConfig(2, "第二夜", "来客留下"))
    )

    /** One turn through the game page's send; returns the state and the error line once the reply is applied. */
    private fun turn(before: GameState): Pair<GameState, String> {
        val state = mutableStateOf(before)
        val loading = mutableStateOf(false)
        val error = mutableStateOf("")
        val context = RuntimeEnvironment.getApplication()
        play(context, loading, state, mutableStateOf(""), error, mutableIntStateOf(0), mutableStateOf(null), mutableStateOf(ProjectAssets()), "开门")
        // Waits up to 500 × 20 ms (about 10 s) while loading is true, idling the main looper so
        // the reply gets applied.
        repeat(500) { if (loading.value) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        return state.value to error.value
    }

    @Test
    fun theJudgeRunsOnlyAfterARealReplyThatClaimsCompletionOrOnEveryEighthTurn() = ScriptedModel().use { model ->
        DeepSeekClient.sharedUtils = GlobalContext.get().get()
        settings.useChatModel(model.url)
        val start = createInitialGameState("p1", project)
        fun judged(before: GameState): Boolean {
            model.asked.clear()
            turn(before)
            // Judged means exactly one reply request followed by one judge request.
            return model.asked == listOf("reply", "judge")
        }

        model.content = """{"speaker":"阿米娅","dialogue":"是谁？"}"""
        assertEquals(false, judged(start))
        // At chapterTurns 7 this turn is the eighth, so the judge runs even without a completion
        // claim.
        assertEquals(true, judged(start.copy(chapterTurns = 7)))
        model.content = """{"speaker":"阿米娅","dialogue":"欢迎","progress":{"completion":true}}"""
        // A reply that claims completion brings the judge in at turn 0.
        assertEquals(true, judged(start))

        // A claimed completion is refused before three turns of the chapter, accepted after.
        val (early, warning) = turn(start)
        // From turn 0 the chapter has had one round, fewer than three, so completion is false,
        // there is no transition and the unmet rule becomes the warning.
        assertEquals(false to null, early.chapterProgress?.completion to early.transition)
        assertEquals("剧情接近完成，但仍需：本章至少进行 3 轮剧情（已进行 1 轮）", warning)
        // From turn 2 this is the third round: the transition is a chapter change, and the judge's
        // chapterSummary goes into storyMemory under a chapter heading.
        val (done, _) = turn(start.copy(turn = 2))
        assertEquals("chapter", done.transition?.type)
        assertTrue("【第1章摘要】\n有人来访" in done.storyMemory)
    }

    @Test
    fun aFailedReplyFallsBackToTheLocalStoryWithoutJudging() = ScriptedModel().use { model ->
        DeepSeekClient.sharedUtils = GlobalContext.get().get()
        settings.useChatModel(model.url)
        // A reply that is not the expected JSON counts as a failed reply.
        model.content = "今晚的雨真大"
        val (state, error) = turn(createInitialGameState("p1", project).copy(chapterTurns = 7))
        // Even at chapterTurns 7, where the judge would otherwise run, only the reply was
        // requested.
        assertEquals(listOf("reply"), model.asked)
        assertEquals("AI 暂时不可用，已使用本地保底剧情。", error)
        // After the opening line come the player's 开门 and the local fallback line from 阿米娅.
        assertEquals(listOf("博士：开门", "阿米娅：听你说完“开门”，阿米娅沉默片刻，轻轻点了点头。"), state.messages.drop(1).map { "${it.speaker}：${it.text}" })
        // The turn still counts: chapterTurns goes from 7 to 8.
        assertEquals(8, state.chapterTurns)
    }

    private val context get() = RuntimeEnvironment.getApplication()

    /** Scrolls the control with [text] into view, then taps it. */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Each check idles the main looper, so work posted there can run during the wait of up to 10
     * s.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shown(text) }

    /** Publishes [state] with [assets] and opens it from the home screen: 发现, Galgame 工坊, 游戏库, 开始游玩. */
    private fun playFromTheLibrary(state: GameState, assets: ProjectAssets = ProjectAssets()): ActivityScenario<MainActivity> {
        StartupPreferences(context).mode = StartupMode.NEVER
        // The snapshot is published before launch so that the library lists it.
        GameStore.publish(context, GameStore.snapshot(context, state.projectId, state, assets))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        listOf("发现", "Galgame 工坊", "游戏库", "开始游玩").forEach(::click)
        return scenario
    }

    @Test
    fun aSpriteAddedInThePlayScreensAssetEditorIsBoundToThePlayerCharacter() = playFromTheLibrary(createInitialGameState("p1", project)).use { scenario ->
        click("更多")
        click("管理立绘与场景")
        type("名称", "微笑")
        click("选择图片")
        val picture = File(context.cacheDir, "smile.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The picker opened by 选择图片 is answered with a successful result carrying the picture's
        // file URI.
        scenario.onActivity { shadowOf(it).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture))) } }
        rule.waitForIdle()
        val sprite = GameStore.loadAssets(context).sprites.single()
        // The new sprite is bound to doctor, the project's player character, under the name 微笑.
        assertEquals(listOf(SpriteRef(sprite.id, "微笑")), GameStore.load(context).project.characters.first { it.id == "doctor" }.sprites)
    }

    @Test
    fun aChaptersOpeningTextAndSceneAreWhatTheStoryShowsWhenItReachesIt() = ScriptedModel().use { model ->
        settings.useChatModel(model.url)
        model.content = """{"speaker":"阿米娅","dialogue":"欢迎","progress":{"completion":true}}"""
        val dawn = ImageAsset("dawn", "清晨", "file:///dawn.png")
        // Starting at turn 2 means the next completion claim is accepted and chapter 1 ends.
        playFromTheLibrary(createInitialGameState("p1", project).copy(turn = 2), ProjectAssets(backgrounds = listOf(dawn))).use {
            click("更多")
            click("编辑角色与章节")
            // Chapter 2 is written again with its opening and scene; the ids stay 1 and 2, so the progress is kept.
            rule.onAllNodesWithText("删除").onLast().performScrollTo().performClick()
            listOf("章节标题" to "第二夜", "剧情描述" to "来客留下", "开场描述" to "天亮了，来客还在").forEach { (label, text) ->
                rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)
            }
            // 清晨 picks the dawn background as the chapter's scene.
            listOf("清晨", "添加章节", "保存").forEach(::tap)
            type("你想说什么、做什么", "开门")
            click("发送")
            waitFor("进入下一章")
            click("进入下一章")
            // Entering chapter 2 shows its opening text as narration and sets its scene.
            waitFor("旁白：天亮了，来客还在")
            assertEquals("dawn", GameStore.load(context).scene.backgroundId)
        }
    }

    @Test
    fun anUnmetRequirementIsListedAsAdviceOnThePlayScreen() = ScriptedModel().use { model ->
        settings.useChatModel(model.url)
        model.content = """{"speaker":"阿米娅","dialogue":"欢迎","progress":{"completion":true}}"""
        playFromTheLibrary(createInitialGameState("p1", project)).use {
            type("你想说什么、做什么", "开门")
            click("发送")
            // From turn 0 the claimed completion is refused, and the unmet rule appears as advice.
            waitFor("建议：本章至少进行 3 轮剧情（已进行 1 轮）")
        }
    }
}
