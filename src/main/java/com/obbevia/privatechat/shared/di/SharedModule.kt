/*
 * Builds the Koin module that registers the app's shared singletons around a database wrapper
 * supplied by the caller. ChatRepository is built once, and each narrower repository binding hands
 * out one of its properties, so all consumers share those objects. Dependencies are resolved by
 * type when first requested, so the order of declarations does not matter.
 */
package com.obbevia.privatechat.shared.di

import com.obbevia.privatechat.shared.data.AnchorRepository
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.data.CleanupRepository
import com.obbevia.privatechat.shared.data.DiaryRepository
import com.obbevia.privatechat.shared.data.DispatchRepository
import com.obbevia.privatechat.shared.data.KnowledgeBaseRepository
import com.obbevia.privatechat.shared.data.MahjongRepository
import com.obbevia.privatechat.shared.data.MemoryRepository
import com.obbevia.privatechat.shared.data.MessageRepository
import com.obbevia.privatechat.shared.data.MomentRepository
import com.obbevia.privatechat.shared.data.OperatorRepository
import com.obbevia.privatechat.shared.data.RelationshipRepository
import com.obbevia.privatechat.shared.data.ReplyTurnRepository
import com.obbevia.privatechat.shared.data.SessionRepository
import com.obbevia.privatechat.shared.db.DatabaseWrapper
import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseContextBuilder
import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseImportService
import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseIndexService
import com.obbevia.privatechat.shared.modelgateway.VisionGateway
import com.obbevia.privatechat.shared.modelgateway.createVisionGateway
import com.obbevia.privatechat.shared.network.AIService
import com.obbevia.privatechat.shared.settings.createPlatformSettings
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.shared.vector.LocalVectorStoreGateway
import com.obbevia.privatechat.shared.vector.MemoryVectorService
import com.obbevia.privatechat.shared.vector.VectorStoreGateway
import com.obbevia.privatechat.shared.voice.AsrGateway
import com.obbevia.privatechat.shared.voice.createAsrGateway
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The caller creates and owns the DatabaseWrapper; the module only exposes that same instance.
 */
fun sharedModule(databaseWrapper: DatabaseWrapper): Module = module {
    single<DatabaseWrapper> { databaseWrapper }
    single<SettingsRepository> { SettingsRepository(createPlatformSettings()) }
    // Both constructor arguments are resolved by type from the bindings in this module.
    single<ChatRepository> { ChatRepository(get(), get()) }
    // These bindings create nothing new: each returns a property of the single ChatRepository, so
    // injecting a sub-repository gives the object ChatRepository itself holds.
    single<OperatorRepository> { get<ChatRepository>().operators }
    single<SessionRepository> { get<ChatRepository>().sessions }
    single<MessageRepository> { get<ChatRepository>().messages }
    single<MemoryRepository> { get<ChatRepository>().memories }
    single<AnchorRepository> { get<ChatRepository>().anchors }
    single<RelationshipRepository> { get<ChatRepository>().relationships }
    single<MomentRepository> { get<ChatRepository>().moments }
    single<DiaryRepository> { get<ChatRepository>().diaries }
    single<DispatchRepository> { get<ChatRepository>().dispatches }
    single<MahjongRepository> { get<ChatRepository>().mahjong }
    single<CleanupRepository> { get<ChatRepository>().cleanup }
    single<KnowledgeBaseRepository> { get<ChatRepository>().knowledgeBases }
    single<ReplyTurnRepository> { get<ChatRepository>().replyTurns }
    single<KnowledgeBaseIndexService> { KnowledgeBaseIndexService(get(), get(), get()) }
    single<KnowledgeBaseContextBuilder> { KnowledgeBaseContextBuilder(get(), get()) }
    single<KnowledgeBaseImportService> { KnowledgeBaseImportService(get(), get(), get()) }
    // Anything asking for the VectorStoreGateway interface receives the local implementation.
    single<VectorStoreGateway> { LocalVectorStoreGateway(get()) }
    // With no explicit type, this is bound under MemoryVectorService itself.
    single { MemoryVectorService(get(), get()) }
    single<VisionGateway> {
        val settings = get<SettingsRepository>()
        createVisionGateway(settings)
    }
    single<AsrGateway> {
        val settings = get<SettingsRepository>()
        // Without a dedicated ASR key, the general API key is used.
        val key = settings.asrApiKey.ifBlank { settings.apiKey }
        // The key and ASR settings are read once, when the gateway is first requested, and that
        // instance is then reused. A whitespace-only asrApiKey counts as blank and falls back as
        // well.
        createAsrGateway(settings.asrBaseUrl, key, settings.asrModelName, settings.asrProvider)
    }
    single {
        AIService(
            thinkingEnabled = { get<SettingsRepository>().getDeepseekThinkingEnabled() }
        )
    }
}
