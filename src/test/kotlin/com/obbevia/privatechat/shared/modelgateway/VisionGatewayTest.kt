/*
 * Checks that the gateway from createVisionGateway follows the vision settings at each
 * analyzeImage call rather than once. With vision_mode set to custom, the request reaches
 * ChatApiStandIn and its echo becomes the summary. After switching the same gateway to auto, the
 * next call fails with IllegalStateException.
 */
package com.obbevia.privatechat.shared.modelgateway

import com.obbevia.privatechat.shared.settings.AndroidSettingsFactory
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.shared.settings.createPlatformSettings
import com.obbevia.privatechat.stubs.ChatApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VisionGatewayTest {
    @Test
    fun gatewayFollowsTheVisionSettingsOnEveryCall() = runBlocking {
        AndroidSettingsFactory.init(RuntimeEnvironment.getApplication())
        val settings = SettingsRepository(createPlatformSettings())
        // use closes the server when the block ends, including when an assertion inside it fails.
        ChatApiStandIn().use { standIn ->
            settings.putString("provider", "custom")
            settings.putString("api_key", "key")
            settings.putString("vision_mode", "custom")
            settings.putString("vision_base_url", standIn.chatUrl)
            settings.putString("vision_model_name", "qwen3-vl-plus")
            // Created once and reused, so the second call differs from the first only by the
            // changed setting.
            val gateway = createVisionGateway(settings)
            val reply = gateway.analyzeImage(VisionAnalyzeRequest("aGVsbG8=", "描述这张图"))
            assertEquals("收到：描述这张图", reply.summary)
            // "auto" follows the chat model, and a custom chat provider cannot take images.
            settings.putString("vision_mode", "auto")
            val refused = runCatching { gateway.analyzeImage(VisionAnalyzeRequest("aGVsbG8=", "描述这张图")) }.exceptionOrNull()
            assertTrue(refused is IllegalStateException)
        }
    }
}
