package com.obbevia.privatechat.viewmodel

import android.content.Context
import android.os.Looper
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.db.DatabaseWrapper
import com.obbevia.privatechat.shared.modelgateway.createVisionGateway
import com.obbevia.privatechat.shared.network.AIService
import com.obbevia.privatechat.shared.settings.AndroidSettingsFactory
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.shared.settings.createPlatformSettings
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.obbevia.privatechat.useChatModel
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder
import com.obbevia.privatechat.viewmodel.shared.SharedUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiSupportViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * lazy makes sure the factory is initialised once, before the first repository is created.
     */
    private val settings by lazy {
        AndroidSettingsFactory.init(app)
        SettingsRepository(createPlatformSettings())
    }

    /** The view model with the dependencies AppModule gives it. */
    private fun viewModel(): AiSupportViewModel {
        val repository = ChatRepository(DatabaseWrapper(app as Context), settings)
        // SupervisorJob keeps one failed child from cancelling the rest; the scope is never
        // cancelled.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val aiService = AIService { false }
        return AiSupportViewModel(
            app, settings, AppStateHolder(repository, settings, scope), SharedUtils(aiService, settings, repository) { emptyList() },
            aiService, createVisionGateway(settings), repository.replyTurns, scope,
        )
    }

    @Test
    fun aQuestionIsAnsweredByTheChatModelAndKept() = ChatApiStandIn().use { standIn ->
        settings.useChatModel(standIn.chatUrl)
        val vm = viewModel()
        // ask must report that it accepted the question.
        assertTrue(vm.ask("怎么设置 API Key？", "", null))
        // This runs up to 250 rounds of idling the main looper and sleeping 20 ms, about 5 s in
        // all, and stops working once both messages are present.
        repeat(250) { if (vm.messages.value.size < 2) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertEquals(listOf("怎么设置 API Key？", "收到：怎么设置 API Key？"), vm.messages.value.map { it.text })
        // A second view model loads the same messages, so the transcript was saved.
        assertEquals(vm.messages.value, viewModel().messages.value)
    }

    @Test
    fun aRedPacketIsCreditedOnlyOnce() {
        // The seeded transcript holds one assistant message, id 1, carrying an 88 red packet.
        settings.putString("support_transcript", """[{"id":1,"role":"assistant","text":"抱歉","redPacket":88}]""")
        val balance = settings.lmb
        val vm = viewModel()
        assertEquals(88, vm.claimRedPacket(1))
        // A second claim of the same message yields 0.
        assertEquals(0, vm.claimRedPacket(1))
        // The balance rises by 88 once, not twice.
        assertEquals(balance + 88, settings.lmb)
        assertTrue(viewModel().messages.value.single().redPacketClaimed)
    }
}
