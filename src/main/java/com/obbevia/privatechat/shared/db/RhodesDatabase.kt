/*
 * Gathers the query objects of the app's tables behind one Transacter. A caller reaches every
 * table's SQL through this single database object and can group calls from different query objects
 * in transaction { }, so that all of them roll back together if anything throws.
 */
package com.obbevia.privatechat.shared.db

import app.cash.sqldelight.Transacter

/**
 * The app database: one query object per .sq file, all on one driver, so statements from several
 * of them can share a transaction.
 */
public interface RhodesDatabase : Transacter {
  public val chatArchivesQueries: ChatArchivesQueries

  public val chatDisplayEventsQueries: ChatDisplayEventsQueries

  public val chatMessagesQueries: ChatMessagesQueries

  public val chatSessionsQueries: ChatSessionsQueries

  public val dailyDeliveriesQueries: DailyDeliveriesQueries

  public val diariesQueries: DiariesQueries

  public val dispatchRecordsQueries: DispatchRecordsQueries

  public val giftRecordsQueries: GiftRecordsQueries

  public val knowledgeBasesQueries: KnowledgeBasesQueries

  public val mahjongSavesQueries: MahjongSavesQueries

  public val memoriesQueries: MemoriesQueries

  public val memoryAnchorsQueries: MemoryAnchorsQueries

  public val memoryBatchesQueries: MemoryBatchesQueries

  public val memoryItemsQueries: MemoryItemsQueries

  public val memoryLinksQueries: MemoryLinksQueries

  public val memorySourceQueueQueries: MemorySourceQueueQueries

  public val momentCommentsQueries: MomentCommentsQueries

  /**
   * Writes through momentLikesQueries notify only moment_likes; likeCount in moments follows only
   * after momentsQueries.backfillLikeCounts runs.
   */
  public val momentLikesQueries: MomentLikesQueries

  public val momentsQueries: MomentsQueries

  public val operatorsQueries: OperatorsQueries

  public val relationshipsQueries: RelationshipsQueries

  public val replyTurnsQueries: ReplyTurnsQueries

  public val sharedExperiencesQueries: SharedExperiencesQueries

  public val vectorMemoriesQueries: VectorMemoriesQueries
}
