/*
 * Checks DebugLogger's operation records and its mapping from tags and features to filter
 * categories. The first test opens an operation, then adds a step, two modules and a finish, and
 * reads the record back by id. The second maps tag strings straight to categories, then logs a
 * plain entry and a diagnostic one and reads the last two entries. DebugLogger is a shared object,
 * so the tests look records up by id or take the newest entries rather than counting everything.
 */
package com.obbevia.privatechat.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DebugLoggerTest {
    @Test
    fun anOperationKeepsItsStepsModulesOutcomeAndCategory() {
        // The returned id is the key for every later call on this operation.
        val id = DebugLogger.beginOperation("动态催发", "阿米娅", "手动单角色")
        DebugLogger.conversationStep(id, "动态催发", "动态生成", "失败", "模型未返回可保存动态")
        DebugLogger.attachOperationModule(id, "缓存统计", "命中=0")
        DebugLogger.attachOperationModule(id, "最终保存", "今天的天气真好", true)
        DebugLogger.finishOperation(id, "失败", "模型未返回可保存动态")
        // An unknown id changes nothing.
        DebugLogger.finishOperation("missing", "成功", "")

        // Operations from other tests may also be in the list, so the record is selected by id.
        val operation = DebugLogger.operations.value.single { it.id == id }
        // The category comes from the operation name "动态催发", not from any tag.
        assertEquals("动态与日记", operation.category)
        assertEquals("阿米娅", operation.target)
        assertEquals("失败", operation.status)
        assertEquals(listOf("动态生成" to "失败"), operation.steps.map { it.stage to it.status })
        // A module added without the highlight flag is stored as false.
        assertEquals(listOf(false, true), operation.modules.map { it.highlight })
        assertTrue(operation.finishedAt >= operation.startedAt)
    }

    @Test
    fun tagsAndFeaturesFallIntoTheOperationFilterCategories() {
        assertEquals("异常", DebugLogger.categoryOf("Special/StartupRecoveryFailed"))
        assertEquals("异常", DebugLogger.categoryOf("Context/History/特殊"))
        assertEquals("聊天", DebugLogger.categoryOf("PrivateChat/PostReplyMaintenanceFailed"))
        assertEquals("聊天", DebugLogger.categoryOf("看穿眼镜"))
        assertEquals("记忆", DebugLogger.categoryOf("MemoryV2"))
        assertEquals("动态与日记", DebugLogger.categoryOf("Moment/MemoryDeferredFailure"))
        assertEquals("客服", DebugLogger.categoryOf("Support/Ask"))
        // Null means the tag falls into no filter category.
        assertNull(DebugLogger.categoryOf("Startup/KnowledgeBaseResume"))

        DebugLogger.log("GroupChat/Auto", "自动群聊未生成")
        DebugLogger.diagnostic("Special/StartupRecoveryFailed", "error=IllegalStateException")
        // This relies on nothing else logging between these two calls and the read.
        val (log, diagnostic) = DebugLogger.entries.value.takeLast(2)
        assertEquals(false to "聊天", log.diagnostic to log.category)
        assertEquals(true to "异常", diagnostic.diagnostic to diagnostic.category)
    }
}
