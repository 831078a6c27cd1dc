/*
 * Runs one manual moment-generation pass over every operator whose dynamic permission is on,
 * reporting progress through the view model's moment-generate status and the debug log. It takes
 * operators from memory or, failing that, from the repository, then filters, shuffles and checks
 * the chat configuration. It then generates for each candidate in turn, starting likes and
 * comments and refreshing the feed after each success. Prompt-cache token counts from every model
 * result are summed into a hit rate at the end, and the finally block clears the forceGenerating
 * flag on every exit path.
 */
package com.obbevia.privatechat.viewmodel

import android.util.Log
import com.obbevia.privatechat.util.DebugLogger

/**
 * debugOpId is the parent debug operation for the whole pass, while each candidate gets its own
 * child operation from beginOperation.
 */
internal class ForceGenerateMomentsTask(
    private val viewModel: MainViewModel,
    private val debugOpId: String,
) {
    suspend fun run() {
        try {
            var generated = 0
            var cacheHitSum = 0
            var cacheMissSum = 0
            // Counts results that carried neither hit nor miss tokens, so the summary can tell a
            // server that returned no statistics apart from a run with no model calls at all.
            var cacheUsageMissingCount = 0
            val inMemoryOperators = viewModel.operators.value
            // Fall back to the repository when no operators are loaded in memory
            val allOps = inMemoryOperators.ifEmpty {
                // A failed repository read is logged and becomes an empty list, which ends in the
                // "no operators found" status rather than in the outer catch.
                runCatching { viewModel.repository.getAllOperatorsSync() }
                    .onFailure { error ->
                        DebugLogger.diagnostic(
                            "Moment/ForceCandidatesReadFailed",
                            "error=${error.javaClass.simpleName}:${error.message?.take(120)}"
                        )
                    }
                    .getOrDefault(emptyList())
            }
            // Shuffling gives a different generation order on each run.
            val candidates = allOps.filter { op -> viewModel.settings.getOperatorDynPermission(op.id) }.shuffled()
            val skipped = allOps.size - candidates.size
            val configError = viewModel.sharedUtils.chatConfigurationError()
            DebugLogger.conversationStep(debugOpId, "动态催发", "筛选角色", if (candidates.isNotEmpty() && configError == null) "完成" else "失败", "内存角色=${inMemoryOperators.size}，数据库/候选源=${allOps.size}，候选=${candidates.size}，跳过未开动态权限=$skipped${if (configError != null) "，模型配置=$configError" else ""}")
            // Configuration is checked after filtering, so the step log above still records the
            // candidate counts when the pass is aborted.
            if (configError != null) {
                viewModel._momentGenerateStatus.value = MomentGenerateStatus(false, "模型配置不可用")
                DebugLogger.finishOperation(debugOpId, "失败", "动态催发未开始：$configError")
                return
            }
            if (candidates.isNotEmpty()) {
                Log.d("RHODES_MOMENT", "forceGenerateMoments: 候选干员 ${candidates.size}人")
                for (op in candidates) {
                    viewModel._momentGenerateStatus.value = MomentGenerateStatus(true, "${op.name}发布中...")
                    Log.d("RHODES_MOMENT", "forceGenerateMoments: 正在生成 op=${op.name}")
                    val opOpId = DebugLogger.beginOperation("动态催发", op.name, "手动单角色")
                    DebugLogger.conversationStep(opOpId, "动态催发", "开始生成", "进行中", "角色=${op.name}")
                    // The per-operator catch keeps one failure from stopping the rest; failures
                    // are counted only as candidates.size minus generated.
                    try {
                        val momentId = viewModel.generateOneForOpSync(op, MomentTriggerType.MANUAL, opOpId) { result ->
                            val hit = result.promptCacheHitTokens
                            val miss = result.promptCacheMissTokens
                            // A result with only one of the two counts still adds to both sums,
                            // with the missing side taken as 0.
                            if (hit == null && miss == null) {
                                cacheUsageMissingCount += 1
                            } else {
                                cacheHitSum += hit ?: 0
                                cacheMissSum += miss ?: 0
                            }
                        }
                        if (momentId != null) {
                            generated++
                            Log.d("RHODES_MOMENT", "forceGenerateMoments: 生成成功 op=${op.name} id=$momentId")
                            // Interactions are requested only for a saved moment id, and the feed
                            // is refreshed after each success so new moments show before the pass
                            // ends.
                            viewModel.generateLikesAndComments(momentId, op)
                            viewModel.refreshMomentsNow()
                            viewModel.repository.getMoment(momentId)?.content?.let { content ->
                                DebugLogger.attachOperationModule(opOpId, "最终保存", content, true)
                            }
                            DebugLogger.conversationStep(opOpId, "动态催发", "动态生成", "成功", "已生成动态，互动已开始生成")
                            DebugLogger.finishOperation(opOpId, "成功", "已生成动态，互动在后台补充")
                        } else {
                            Log.w("RHODES_MOMENT", "forceGenerateMoments: 生成失败 op=${op.name} (返回null)")
                            DebugLogger.conversationStep(opOpId, "动态催发", "动态生成", "失败", "模型未返回可保存动态")
                            DebugLogger.finishOperation(opOpId, "失败", "模型未返回可保存动态")
                        }
                    } catch (e: Exception) {
                        Log.e("RHODES_MOMENT", "forceGenerateMoments: 生成异常 op=${op.name} ${e.message}", e)
                        DebugLogger.conversationStep(opOpId, "动态催发", "动态生成", "失败", e.message?.take(120).orEmpty())
                        DebugLogger.finishOperation(opOpId, "失败", e.message?.take(120) ?: "动态生成异常")
                    }
                }
                Log.d("RHODES_MOMENT", "forceGenerateMoments: 完成 generated=$generated")
                viewModel._momentGenerateStatus.value = MomentGenerateStatus(false, if (generated > 0) "生成完成（${generated}条）" else "无可用干员")
                val cacheTotal = cacheHitSum + cacheMissSum
                // Integer percentage, e.g. hit 300 and miss 100 give 300*100/400 = 75%, and 1 hit
                // of 3 gives 33%.
                val cacheRate = if (cacheTotal > 0) "命中率=${cacheHitSum * 100 / cacheTotal}%" else if (cacheUsageMissingCount > 0) "服务端未返回统计" else "无模型调用"
                DebugLogger.attachOperationModule(debugOpId, "缓存统计", "命中=$cacheHitSum\n未命中=$cacheMissSum\n$cacheRate\n未返回统计调用=$cacheUsageMissingCount")
                // "成功" only when every candidate produced a moment; otherwise "部分完成", even when
                // generated is 0.
                DebugLogger.finishOperation(debugOpId, if (generated == candidates.size) "成功" else "部分完成", "角色=${candidates.size}，成功=$generated，失败=${candidates.size - generated}，缓存$cacheRate")
                viewModel.refreshMomentsNow()
            } else {
                // Separates "no operators at all" from "operators exist but none has dynamic
                // permission".
                viewModel._momentGenerateStatus.value = MomentGenerateStatus(false, if (allOps.isEmpty()) "未找到可用角色" else "没有开启动态权限的角色")
                DebugLogger.finishOperation(debugOpId, "失败", "没有可发布动态的角色：角色=${allOps.size}，动态权限开启=0")
            }
        } catch (e: Exception) {
            Log.e("RHODES_MOMENT", "forceGenerateMoments: 整体异常 ${e.message}", e)
            viewModel._momentGenerateStatus.value = MomentGenerateStatus(false, "生成失败")
            DebugLogger.finishOperation(debugOpId, "失败", e.message?.take(120) ?: "动态催发失败")
        } finally {
            MainViewModel.forceGenerating.set(false)
        }
    }
}
