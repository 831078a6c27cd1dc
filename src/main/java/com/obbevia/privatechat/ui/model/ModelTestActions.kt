package com.obbevia.privatechat.ui.model

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.audio.playTtsAudio
import com.obbevia.privatechat.shared.modelgateway.OpenAiCompatVisionGateway
import com.obbevia.privatechat.shared.modelgateway.VisionAnalyzeRequest
import com.obbevia.privatechat.shared.modelgateway.resolveVisionConfiguration
import com.obbevia.privatechat.shared.vector.MemoryVectorService
import com.obbevia.privatechat.shared.voice.createTtsGateway
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.java.KoinJavaComponent

/**
 * 模型设置页的各项测试共用：[testing] 记下正在测的一项（测完清空），[result] 先显示“测试中”，
 * 成功时为 [block] 的说明，失败时为错误信息。
 */
private fun runModelTest(
    scope: CoroutineScope,
    testing: MutableState<String>,
    result: MutableState<String>,
    name: String,
    block: suspend () -> String,
) {
    testing.value = name
    result.value = "测试中…"
    scope.launch {
        result.value = try {
            "✅ " + block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "❌ 测试失败：${e.message ?: e.javaClass.simpleName}"
        } finally {
            testing.value = ""
        }
    }
}

/**
 * 用页面上（尚未保存）的看图设置发一张测试图：橙色方块，经与发图相同的压缩（[MainActivity.imageForModel]）。
 * 跟随对话模型时用 [currentProviderId]/[currentModelName] 与对话 Key。
 */
internal fun testVision(
    scope: CoroutineScope,
    testing: MutableState<String>,
    visionTestResult: MutableState<String>,
    currentProviderId: String,
    currentModelName: String,
    visionMode: MutableState<String>,
    apiKey: MutableState<String>,
    visionProvider: MutableState<String>,
    visionBaseUrl: MutableState<String>,
    visionApiKey: MutableState<String>,
    visionModelName: MutableState<String>,
    ctx: Context,
) = runModelTest(scope, testing, visionTestResult, "vision") {
    val config = resolveVisionConfiguration(
        visionMode.value, currentProviderId, currentModelName.trim(), apiKey.value.trim(),
        visionProvider.value, visionBaseUrl.value.trim(), visionApiKey.value.trim(), visionModelName.value.trim()
    )
    if (!config.configured) throw IllegalStateException("当前对话模型不支持看图，请单独配置看图模型")
    val image = withContext(Dispatchers.IO) {
        val file = File(ctx.cacheDir, "vision_test.png")
        file.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF7800.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        MainActivity.imageForModel(Uri.fromFile(file).toString())
    }
    val reply = OpenAiCompatVisionGateway { config }.analyzeImage(VisionAnalyzeRequest(image, "图里是什么颜色？用一句话回答。"))
    "看图模型可用：" + reply.summary.take(60)
}

/** 用页面上的语音合成设置合成一句，合成后试听；没有单独的 Key 时用对话 Key。 */
internal fun testTts(
    scope: CoroutineScope,
    testing: MutableState<String>,
    ttsTestResult: MutableState<String>,
    ctx: Context,
    ttsApiKey: MutableState<String>,
    apiKey: MutableState<String>,
    ttsBaseUrl: MutableState<String>,
    ttsModelName: MutableState<String>,
    testVoiceId: MutableState<String>,
    ttsProvider: MutableState<String>,
) = runModelTest(scope, testing, ttsTestResult, "tts") {
    val key = ttsApiKey.value.trim().ifBlank { apiKey.value.trim() }
    val gateway = createTtsGateway(ttsProvider.value, ttsBaseUrl.value.trim(), key, ttsModelName.value.trim())
    val audio = withContext(Dispatchers.IO) { gateway.synthesize("博士，你好，这是语音合成的测试。", testVoiceId.value.trim()) }
    ttsTestResult.value = "合成成功（${audio.size / 1024} KB），正在试听…"
    playTtsAudio(ctx, audio)
    "语音合成可用"
}

/** 用页面上的向量设置把一句话转成向量：本地模式在设备上算，其余模式请求向量接口。 */
internal fun testVector(
    scope: CoroutineScope,
    testing: MutableState<String>,
    vectorTestResult: MutableState<String>,
    vectorProviderMode: MutableState<String>,
    vectorApiKey: MutableState<String>,
    apiKey: MutableState<String>,
    vectorBaseUrl: MutableState<String>,
    vectorModelName: MutableState<String>,
) = runModelTest(scope, testing, vectorTestResult, "vector") {
    val service = KoinJavaComponent.get<MemoryVectorService>(MemoryVectorService::class.java)
    val text = "罗德岛的博士正在测试向量模型"
    val vector = if (vectorProviderMode.value == "local") {
        service.embedLocal(text)
    } else {
        service.embedRemote(text, vectorBaseUrl.value.trim(), vectorModelName.value.trim(), vectorApiKey.value.trim().ifBlank { apiKey.value.trim() })
    }
    "向量可用（${vector.size} 维）"
}
