/*
 * Binds a SQLite schema to SQLDelight. One database object exposes a query holder for each group
 * of tables, and every holder shares the single SqlDriver passed in. The object also inherits
 * transaction handling from TransacterImpl. The nested Schema object describes layout version 24.
 * create() builds every table and index in its final shape for an empty database. migrate() walks
 * an older database forward one numbered step at a time, running caller-supplied AfterVersion
 * callbacks between those steps. Callers reach both the schema and new instances through
 * extensions on RhodesDatabase::class, so setup and instance creation use the same Schema object.
 */
package com.obbevia.privatechat.shared.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.obbevia.privatechat.shared.db.ChatArchivesQueries
import com.obbevia.privatechat.shared.db.ChatDisplayEventsQueries
import com.obbevia.privatechat.shared.db.ChatMessagesQueries
import com.obbevia.privatechat.shared.db.ChatSessionsQueries
import com.obbevia.privatechat.shared.db.DailyDeliveriesQueries
import com.obbevia.privatechat.shared.db.DiariesQueries
import com.obbevia.privatechat.shared.db.DispatchRecordsQueries
import com.obbevia.privatechat.shared.db.GiftRecordsQueries
import com.obbevia.privatechat.shared.db.KnowledgeBasesQueries
import com.obbevia.privatechat.shared.db.MahjongSavesQueries
import com.obbevia.privatechat.shared.db.MemoriesQueries
import com.obbevia.privatechat.shared.db.MemoryAnchorsQueries
import com.obbevia.privatechat.shared.db.MemoryBatchesQueries
import com.obbevia.privatechat.shared.db.MemoryItemsQueries
import com.obbevia.privatechat.shared.db.MemoryLinksQueries
import com.obbevia.privatechat.shared.db.MemorySourceQueueQueries
import com.obbevia.privatechat.shared.db.MomentCommentsQueries
import com.obbevia.privatechat.shared.db.MomentLikesQueries
import com.obbevia.privatechat.shared.db.MomentsQueries
import com.obbevia.privatechat.shared.db.OperatorsQueries
import com.obbevia.privatechat.shared.db.RelationshipsQueries
import com.obbevia.privatechat.shared.db.ReplyTurnsQueries
import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.db.SharedExperiencesQueries
import com.obbevia.privatechat.shared.db.VectorMemoriesQueries

/**
 * Exposes Schema through RhodesDatabase::class. Code that only knows the public interface can then
 * create or migrate a database without naming the internal RhodesDatabaseImpl class.
 */
public val kotlin.reflect.KClass<RhodesDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = RhodesDatabaseImpl.Schema

/**
 * Builds the implementation over the given driver. Nothing here calls Schema.create or migrate, so
 * the tables must already exist, or be set up through the schema extension, before the returned
 * query holders are used.
 */
public fun kotlin.reflect.KClass<RhodesDatabase>.newInstance(driver: SqlDriver):
    RhodesDatabase = RhodesDatabaseImpl(driver)

/**
 * Every query holder below receives the same driver that TransacterImpl wraps. Statements issued
 * through any of them therefore share one connection source and can run inside a single
 * transaction opened on this object.
 */
internal class RhodesDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), RhodesDatabase {
  // Query holders are built eagerly, one per field, while this object is constructed. Each later
  // read of a field returns the same instance, and no field is created lazily.
  public override val chatArchivesQueries: ChatArchivesQueries = ChatArchivesQueries(driver)

  public override val chatDisplayEventsQueries: ChatDisplayEventsQueries =
      ChatDisplayEventsQueries(driver)

  public override val chatMessagesQueries: ChatMessagesQueries = ChatMessagesQueries(driver)

  public override val chatSessionsQueries: ChatSessionsQueries = ChatSessionsQueries(driver)

  public override val dailyDeliveriesQueries: DailyDeliveriesQueries =
      DailyDeliveriesQueries(driver)

  public override val diariesQueries: DiariesQueries = DiariesQueries(driver)

  public override val dispatchRecordsQueries: DispatchRecordsQueries = DispatchRecordsQueries(driver)

  public override val giftRecordsQueries: GiftRecordsQueries = GiftRecordsQueries(driver)

  public override val knowledgeBasesQueries: KnowledgeBasesQueries = KnowledgeBasesQueries(driver)

  public override val mahjongSavesQueries: MahjongSavesQueries = MahjongSavesQueries(driver)

  public override val memoriesQueries: MemoriesQueries = MemoriesQueries(driver)

  public override val memoryAnchorsQueries: MemoryAnchorsQueries = MemoryAnchorsQueries(driver)

  public override val memoryBatchesQueries: MemoryBatchesQueries = MemoryBatchesQueries(driver)

  public override val memoryItemsQueries: MemoryItemsQueries = MemoryItemsQueries(driver)

  public override val memoryLinksQueries: MemoryLinksQueries = MemoryLinksQueries(driver)

  public override val memorySourceQueueQueries: MemorySourceQueueQueries =
      MemorySourceQueueQueries(driver)

  public override val momentCommentsQueries: MomentCommentsQueries = MomentCommentsQueries(driver)

  public override val momentLikesQueries: MomentLikesQueries = MomentLikesQueries(driver)

  public override val momentsQueries: MomentsQueries = MomentsQueries(driver)

  public override val operatorsQueries: OperatorsQueries = OperatorsQueries(driver)

  public override val relationshipsQueries: RelationshipsQueries = RelationshipsQueries(driver)

  public override val replyTurnsQueries: ReplyTurnsQueries = ReplyTurnsQueries(driver)

  public override val sharedExperiencesQueries: SharedExperiencesQueries =
      SharedExperiencesQueries(driver)

  public override val vectorMemoriesQueries: VectorMemoriesQueries = VectorMemoriesQueries(driver)

  // create() and the migration steps must describe the same columns. A fresh install gets its
  // layout from create() only, while an upgraded install gets its columns from the numbered steps
  // in migrateInternal.
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Step k in migrateInternal runs only when newVersion > k. Raising this number therefore needs
    // a matching new step, or existing databases keep the older layout while fresh ones get the
    // new one.
    public override val version: Long
      get() = 24

    // Every statement uses IF NOT EXISTS, so running create() where some tables or indexes already
    // exist skips those instead of failing. Existing tables are not altered to match the columns
    // listed here. Each call passes no statement identifier and zero bound parameters. trimMargin
    // removes the leading whitespace and the '|' from each SQL line.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Rows are keyed by a caller-chosen TEXT id. When an insert omits mode or status, they fall
      // back to fixed strings. messagesJson has no default, so every insert must supply it.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS chat_archives (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    sessionId TEXT NOT NULL,
          |    operatorId TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    note TEXT NOT NULL DEFAULT '',
          |    mode TEXT NOT NULL DEFAULT 'online',
          |    messagesJson TEXT NOT NULL,
          |    summary TEXT NOT NULL DEFAULT '',
          |    stateJson TEXT NOT NULL DEFAULT '',
          |    status TEXT NOT NULL DEFAULT 'pending',
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Every column is required, so inserts must supply title, reason and messagesJson along with
      // the session and creation time.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS chat_history_segments (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    sessionId TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    reason TEXT NOT NULL,
          |    messagesJson TEXT NOT NULL,
          |    createdAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The composite key (messageId, segmentIndex) allows several reveal rows per message, one
      // per segment. An insert that omits segmentIndex stores -1, so at most one such row can
      // exist per message.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS chat_display_events (
          |    messageId INTEGER NOT NULL,
          |    segmentIndex INTEGER NOT NULL DEFAULT -1,
          |    sessionId TEXT NOT NULL,
          |    revealOrder INTEGER NOT NULL,
          |    PRIMARY KEY (messageId, segmentIndex)
          |)
          """.trimMargin(), 0)
      // id is an INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases SQLite's rowid. An
      // insert with a null id takes the next rowid, which can reuse the value of a deleted highest
      // row. isMe has no default and must be given on every insert.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS chat_messages (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    sessionId TEXT NOT NULL,
          |    senderId TEXT NOT NULL DEFAULT '',
          |    senderName TEXT NOT NULL,
          |    content TEXT NOT NULL,
          |    type TEXT NOT NULL DEFAULT 'text',
          |    mode TEXT NOT NULL DEFAULT 'online',
          |    emotion TEXT NOT NULL DEFAULT '',
          |    activity TEXT NOT NULL DEFAULT '',
          |    location TEXT NOT NULL DEFAULT '',
          |    narration TEXT NOT NULL DEFAULT '',
          |    segmentGroup TEXT NOT NULL DEFAULT '',
          |    intimacyChange INTEGER NOT NULL DEFAULT 0,
          |    timestamp INTEGER NOT NULL DEFAULT 0,
          |    isMe INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Each session is one row keyed by a TEXT id. members, rules and mutedMembers are single
      // TEXT columns that default to an empty string, and isPinned and unreadCount default to 0.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS chat_sessions (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    operatorId TEXT NOT NULL,
          |    operatorName TEXT NOT NULL,
          |    lastMessage TEXT NOT NULL DEFAULT '',
          |    lastTime INTEGER NOT NULL DEFAULT 0,
          |    mode TEXT NOT NULL DEFAULT 'online',
          |    isPinned INTEGER NOT NULL DEFAULT 0,
          |    unreadCount INTEGER NOT NULL DEFAULT 0,
          |    members TEXT NOT NULL DEFAULT '',
          |    rules TEXT NOT NULL DEFAULT '',
          |    avatarUri TEXT NOT NULL DEFAULT '',
          |    mutedMembers TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // The table is keyed by deliveryId alone. A second insert of the same id conflicts with the
      // first unless the statement carries a conflict clause.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS daily_deliveries (
          |    deliveryId TEXT NOT NULL PRIMARY KEY,
          |    status TEXT NOT NULL DEFAULT 'pending',
          |    updatedAt INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // AUTOINCREMENT keeps ids rising and never hands out the id of a deleted row again. version
      // defaults to 1 here. On upgraded databases, step 10 adds the same column and numbers the
      // rows for each (operatorId, date).
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS diaries (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    operatorId TEXT NOT NULL,
          |    operatorName TEXT NOT NULL,
          |    content TEXT NOT NULL,
          |    date TEXT NOT NULL,
          |    version INTEGER NOT NULL DEFAULT 1,
          |    createdAt INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // durationHours and budget have no defaults and must be supplied. operatorIds, logChain and
      // items are TEXT columns that default to an empty string rather than NULL.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS dispatch_records (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    taskType TEXT NOT NULL,
          |    durationHours INTEGER NOT NULL,
          |    budget INTEGER NOT NULL,
          |    netProfit INTEGER NOT NULL DEFAULT 0,
          |    operatorIds TEXT NOT NULL DEFAULT '',
          |    logChain TEXT NOT NULL DEFAULT '',
          |    status TEXT NOT NULL DEFAULT 'active',
          |    startTime INTEGER NOT NULL DEFAULT 0,
          |    endTime INTEGER NOT NULL DEFAULT 0,
          |    totalSegments INTEGER NOT NULL DEFAULT 0,
          |    segmentInterval INTEGER NOT NULL DEFAULT 0,
          |    items TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // Like chat_messages, id is a rowid alias without AUTOINCREMENT. All six columns are NOT
      // NULL and none has a default.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS gift_records (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    operatorId TEXT NOT NULL,
          |    imageUri TEXT NOT NULL,
          |    giftName TEXT NOT NULL,
          |    senderName TEXT NOT NULL,
          |    createdAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // sourceType is part of this fresh layout. On upgraded databases it only arrives in step 20,
      // because step 19 creates the table without it.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS knowledge_bases (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    rawContent TEXT NOT NULL DEFAULT '',
          |    sourceFileName TEXT NOT NULL DEFAULT '',
          |    sourceFormat TEXT NOT NULL DEFAULT '',
          |    sourceType TEXT NOT NULL DEFAULT 'user',
          |    chunkingMode TEXT NOT NULL DEFAULT 'smart',
          |    indexStatus TEXT NOT NULL DEFAULT 'pending',
          |    indexedEmbeddingSignature TEXT NOT NULL DEFAULT '',
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // UNIQUE(knowledgeBaseId, ordinal) rejects two chunks at the same position in one knowledge
      // base. SQLite builds an automatic index of its own to enforce that constraint.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS knowledge_base_chunks (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    knowledgeBaseId TEXT NOT NULL,
          |    ordinal INTEGER NOT NULL,
          |    sourceHeading TEXT NOT NULL DEFAULT '',
          |    content TEXT NOT NULL,
          |    userKeywords TEXT NOT NULL DEFAULT '',
          |    enabled INTEGER NOT NULL DEFAULT 1,
          |    indexedAt INTEGER NOT NULL DEFAULT 0,
          |    indexError TEXT NOT NULL DEFAULT '',
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    UNIQUE(knowledgeBaseId, ordinal)
          |)
          """.trimMargin(), 0)
      // The primary key on (operatorId, knowledgeBaseId) allows each pairing once. When an insert
      // omits them, enabled defaults to 1 and sortOrder to 0.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS operator_knowledge_bases (
          |    operatorId TEXT NOT NULL,
          |    knowledgeBaseId TEXT NOT NULL,
          |    enabled INTEGER NOT NULL DEFAULT 1,
          |    sortOrder INTEGER NOT NULL DEFAULT 0,
          |    PRIMARY KEY(operatorId, knowledgeBaseId)
          |)
          """.trimMargin(), 0)
      // id defaults to 'current', so every insert that omits it targets the same key. A second
      // such insert conflicts with the first unless a conflict clause replaces the row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS mahjong_saves (
          |    id TEXT NOT NULL PRIMARY KEY DEFAULT 'current',
          |    saveJson TEXT NOT NULL,
          |    ruleType TEXT NOT NULL DEFAULT '',
          |    savedAt INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // expiresAt defaults to 9223372036854775807, the largest value a SQLite INTEGER holds. An
      // omitted expiry therefore compares greater than, or equal to, any other stored integer.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS memories (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    sessionId TEXT NOT NULL,
          |    operatorId TEXT NOT NULL,
          |    type TEXT NOT NULL,
          |    content TEXT NOT NULL,
          |    keywords TEXT NOT NULL DEFAULT '',
          |    preferences TEXT NOT NULL DEFAULT '',
          |    taboos TEXT NOT NULL DEFAULT '',
          |    createdAt INTEGER NOT NULL DEFAULT 0,
          |    expiresAt INTEGER NOT NULL DEFAULT 9223372036854775807
          |)
          """.trimMargin(), 0)
      // Unlike memories, expiresAt defaults to 0 here, so an omitted expiry compares below any
      // positive timestamp. On upgraded databases, the six TEXT columns from source through
      // knownFrom come from step 3.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS memory_anchors (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    sessionId TEXT NOT NULL,
          |    operatorId TEXT NOT NULL,
          |    type TEXT NOT NULL,
          |    content TEXT NOT NULL,
          |    isPrivate INTEGER NOT NULL DEFAULT 0,
          |    createdAt INTEGER NOT NULL DEFAULT 0,
          |    expiresAt INTEGER NOT NULL DEFAULT 0,
          |    source TEXT NOT NULL DEFAULT '',
          |    sourceName TEXT NOT NULL DEFAULT '',
          |    sourceActor TEXT NOT NULL DEFAULT '',
          |    sourceTarget TEXT NOT NULL DEFAULT '',
          |    importance TEXT NOT NULL DEFAULT '',
          |    knownFrom TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // ownerType, ownerId, sourceKind and targetLevel must be supplied. The counts and window
      // bounds default to 0, promptVersion to 'v1' and status to 'done'.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS memory_batches (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    ownerType TEXT NOT NULL,
          |    ownerId TEXT NOT NULL,
          |    sourceKind TEXT NOT NULL,
          |    targetLevel TEXT NOT NULL,
          |    inputCount INTEGER NOT NULL DEFAULT 0,
          |    outputCount INTEGER NOT NULL DEFAULT 0,
          |    windowStart INTEGER NOT NULL DEFAULT 0,
          |    windowEnd INTEGER NOT NULL DEFAULT 0,
          |    promptVersion TEXT NOT NULL DEFAULT 'v1',
          |    status TEXT NOT NULL DEFAULT 'done',
          |    createdAt INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // privacy, location, eventTime and scheduledTime are the only nullable columns. Inserts must
      // supply ownerType, ownerId, memoryLevel, memoryType, sourceKind and content, and every
      // other column has a default. confidence is REAL and defaults to 0.8.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS memory_items (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    ownerType TEXT NOT NULL,
          |    ownerId TEXT NOT NULL,
          |    memoryLevel TEXT NOT NULL,
          |    memoryType TEXT NOT NULL,
          |    sourceKind TEXT NOT NULL,
          |    sourceRefId TEXT NOT NULL DEFAULT '',
          |    sessionId TEXT NOT NULL DEFAULT '',
          |    content TEXT NOT NULL,
          |    nickname TEXT NOT NULL DEFAULT '',
          |    importance INTEGER NOT NULL DEFAULT 0,
          |    privacy TEXT,
          |    unmetNeed INTEGER NOT NULL DEFAULT 0,
          |    location TEXT,
          |    emotionValence TEXT NOT NULL DEFAULT 'neutral',
          |    eventTime TEXT,
          |    createdAt INTEGER NOT NULL DEFAULT 0,
          |    updatedAt INTEGER NOT NULL DEFAULT 0,
          |    expiresAt INTEGER NOT NULL DEFAULT 9223372036854775807,
          |    status TEXT NOT NULL DEFAULT 'active',
          |    scheduledTime TEXT,
          |    action TEXT NOT NULL DEFAULT '',
          |    careType TEXT NOT NULL DEFAULT '',
          |    topicKey TEXT NOT NULL DEFAULT '',
          |    sourceActor TEXT NOT NULL DEFAULT '',
          |    sourceTarget TEXT NOT NULL DEFAULT '',
          |    lastUsedAt INTEGER NOT NULL DEFAULT 0,
          |    usedCount INTEGER NOT NULL DEFAULT 0,
          |    confidence REAL NOT NULL DEFAULT 0.8,
          |    rawJson TEXT NOT NULL DEFAULT '',
          |    vectorId TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // Stores parent and child id pairs with no foreign key and no uniqueness constraint. The
      // same pair can be stored more than once, and the ids are not checked against memory_items.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS memory_links (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    parentMemoryId INTEGER NOT NULL,
          |    childMemoryId INTEGER NOT NULL,
          |    linkType TEXT NOT NULL DEFAULT 'merge',
          |    createdAt INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Status, retry count, next retry time, lease time and claim token all start at their empty
      // or zero defaults. The unique identity index further down rejects a second row whose six
      // identifying values all match an existing row.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS memory_source_queue (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    sourceKind TEXT NOT NULL,
          |    ownerType TEXT NOT NULL,
          |    ownerId TEXT NOT NULL,
          |    sourceRefId TEXT NOT NULL,
          |    contentText TEXT NOT NULL,
          |    timestamp INTEGER NOT NULL DEFAULT 0,
          |    processedL1 INTEGER NOT NULL DEFAULT 0,
          |    processedVector INTEGER NOT NULL DEFAULT 0,
          |    status TEXT NOT NULL DEFAULT 'pending',
          |    retryCount INTEGER NOT NULL DEFAULT 0,
          |    nextRetryAt INTEGER NOT NULL DEFAULT 0,
          |    leaseUntil INTEGER NOT NULL DEFAULT 0,
          |    claimToken TEXT NOT NULL DEFAULT '',
          |    lastError TEXT NOT NULL DEFAULT '',
          |    createdAt INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // No foreign key ties momentId to moments, so comments can outlive their moment. Step 17
      // deletes such comments explicitly. parentCommentId defaults to 0.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS moment_comments (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    momentId INTEGER NOT NULL,
          |    operatorId TEXT NOT NULL,
          |    operatorName TEXT NOT NULL,
          |    content TEXT NOT NULL,
          |    parentCommentId INTEGER NOT NULL DEFAULT 0,
          |    replyToName TEXT NOT NULL DEFAULT '',
          |    createdAt INTEGER NOT NULL DEFAULT 0,
          |    isRead INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // No foreign key ties momentId to moments. The unique index idx_moment_likes_moment_operator
      // further down allows only one row per (momentId, operatorId).
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS moment_likes (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    momentId INTEGER NOT NULL,
          |    operatorId TEXT NOT NULL,
          |    operatorName TEXT NOT NULL,
          |    createdAt INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // likeCount and commentCount are stored counters rather than computed values. Step 17
      // recomputes them from the like and comment rows.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS moments (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    operatorId TEXT NOT NULL,
          |    operatorName TEXT NOT NULL,
          |    content TEXT NOT NULL,
          |    isUserPost INTEGER NOT NULL DEFAULT 0,
          |    mentionedOperatorIds TEXT NOT NULL DEFAULT '',
          |    likeCount INTEGER NOT NULL DEFAULT 0,
          |    commentCount INTEGER NOT NULL DEFAULT 0,
          |    createdAt INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Only id and name lack defaults. location, activity and emotion default to fixed text
      // values, lmb defaults to 10000, and attack, defense and activityLevel default to 0.5.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS operators (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    title TEXT NOT NULL DEFAULT '',
          |    description TEXT NOT NULL DEFAULT '',
          |    gender TEXT NOT NULL DEFAULT '',
          |    avatarUri TEXT NOT NULL DEFAULT '',
          |    location TEXT NOT NULL DEFAULT '宿舍',
          |    activity TEXT NOT NULL DEFAULT '休息',
          |    emotion TEXT NOT NULL DEFAULT '平静',
          |    intimacy INTEGER NOT NULL DEFAULT 0,
          |    privatePrompt TEXT NOT NULL DEFAULT '',
          |    groupPrompt TEXT NOT NULL DEFAULT '',
          |    memoryInjection TEXT NOT NULL DEFAULT '',
          |    userRelation TEXT NOT NULL DEFAULT '',
          |    lmb INTEGER NOT NULL DEFAULT 10000,
          |    attack REAL NOT NULL DEFAULT 0.5,
          |    defense REAL NOT NULL DEFAULT 0.5,
          |    meldPref TEXT NOT NULL DEFAULT 'medium',
          |    activityLevel REAL NOT NULL DEFAULT 0.5,
          |    voiceName TEXT NOT NULL DEFAULT '',
          |    voiceSpeed TEXT NOT NULL DEFAULT '',
          |    voicePitch TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // The unique index further down covers the ordered pair (operatorId, relatedOperatorId).
      // Rows (A, B) and (B, A) are therefore distinct and can both exist.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS relationships (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    operatorId TEXT NOT NULL,
          |    relatedOperatorId TEXT NOT NULL,
          |    relatedOperatorName TEXT NOT NULL,
          |    type TEXT NOT NULL,
          |    intimacy INTEGER NOT NULL DEFAULT 0,
          |    isPreset INTEGER NOT NULL DEFAULT 0,
          |    note TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // sourceMessageId and responseMessageId are the only nullable columns. createdAt and
      // updatedAt must be supplied. The rest start at status 'pending', zero attempts, an empty
      // leaseToken and a leaseUntil of 0.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS reply_turns (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    sessionId TEXT NOT NULL,
          |    surface TEXT NOT NULL,
          |    triggerKind TEXT NOT NULL,
          |    sourceMessageId INTEGER,
          |    autoPlanToken TEXT NOT NULL DEFAULT '',
          |    mode TEXT NOT NULL DEFAULT 'online',
          |    status TEXT NOT NULL DEFAULT 'pending',
          |    attemptCount INTEGER NOT NULL DEFAULT 0,
          |    nextAttemptAt INTEGER NOT NULL DEFAULT 0,
          |    leaseToken TEXT NOT NULL DEFAULT '',
          |    leaseUntil INTEGER NOT NULL DEFAULT 0,
          |    responseMessageId INTEGER,
          |    lastError TEXT NOT NULL DEFAULT '',
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    completedAt INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // importance defaults to 50, and expiresAt defaults to the largest INTEGER value, as in
      // memories.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS shared_experiences (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    sourceKind TEXT NOT NULL,
          |    sourceRefId TEXT NOT NULL,
          |    groupId TEXT NOT NULL DEFAULT '',
          |    content TEXT NOT NULL,
          |    importance INTEGER NOT NULL DEFAULT 50,
          |    status TEXT NOT NULL DEFAULT 'active',
          |    createdAt INTEGER NOT NULL DEFAULT 0,
          |    expiresAt INTEGER NOT NULL DEFAULT 9223372036854775807
          |)
          """.trimMargin(), 0)
      // The primary key allows one row per operator per experience. Adding the same operator to
      // the same experience twice conflicts. role defaults to 'participant'.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS shared_experience_participants (
          |    experienceId INTEGER NOT NULL,
          |    operatorId TEXT NOT NULL,
          |    role TEXT NOT NULL DEFAULT 'participant',
          |    PRIMARY KEY(experienceId, operatorId)
          |)
          """.trimMargin(), 0)
      // embeddingJson defaults to '[]', so a row without an embedding still holds the text of an
      // empty JSON array. expiresAt defaults to the largest INTEGER value.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS vector_memories (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    ownerType TEXT NOT NULL,
          |    ownerId TEXT NOT NULL,
          |    sourceType TEXT NOT NULL,
          |    sourceId TEXT NOT NULL,
          |    content TEXT NOT NULL,
          |    importance REAL NOT NULL DEFAULT 0,
          |    embeddingJson TEXT NOT NULL DEFAULT '[]',
          |    tags TEXT NOT NULL DEFAULT '',
          |    visibility TEXT NOT NULL DEFAULT 'public',
          |    embeddingSignature TEXT NOT NULL DEFAULT '',
          |    createdAt INTEGER NOT NULL DEFAULT 0,
          |    expiresAt INTEGER NOT NULL DEFAULT 9223372036854775807
          |)
          """.trimMargin(), 0)
      // Index statements come after all tables exist, because each CREATE INDEX needs its table.
      // DESC on createdAt orders entries newest first within each session.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_chat_archives_session_created ON chat_archives(sessionId, createdAt DESC)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_chat_history_segments_session_created ON chat_history_segments(sessionId, createdAt DESC)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_chat_display_events_session_order
          |ON chat_display_events(sessionId, revealOrder)
          """.trimMargin(), 0)
      // Ordering by (sessionId, timestamp, id) lets a range scan within one session return rows by
      // time, with id breaking ties between equal timestamps.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS chat_messages_session_timestamp_id
          |ON chat_messages(sessionId, timestamp, id)
          """.trimMargin(), 0)
      // Has the same order without the session prefix, so it serves scans by time across all
      // sessions.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS chat_messages_timestamp_id
          |ON chat_messages(timestamp, id)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS knowledge_base_chunks_by_book
          |ON knowledge_base_chunks(knowledgeBaseId, ordinal)
          """.trimMargin(), 0)
      // Reverses the primary key's column order, so lookups that start from knowledgeBaseId have
      // an index to use.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS operator_knowledge_bases_by_book
          |ON operator_knowledge_bases(knowledgeBaseId, operatorId)
          """.trimMargin(), 0)
      // Equality on ownerType, ownerId, memoryLevel and status uses the leading four columns. A
      // range on expiresAt uses the fifth. importance and createdAt follow the range column.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS memory_items_active_candidates
          |ON memory_items(ownerType, ownerId, memoryLevel, status, expiresAt, importance DESC, createdAt DESC)
          """.trimMargin(), 0)
      // Sorts every memory item by createdAt and then id, newest first, with no owner prefix.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS memory_items_backup_created_at
          |ON memory_items(createdAt DESC, id DESC)
          """.trimMargin(), 0)
      // The key spans six columns, including the full contentText. A new row is accepted if any
      // one of them differs. For example, the same sourceRefId with a different timestamp passes,
      // while an exact repeat of all six values fails.
      driver.execute(null, """
          |CREATE UNIQUE INDEX IF NOT EXISTS memory_source_queue_identity
          |ON memory_source_queue(sourceKind, ownerType, ownerId, sourceRefId, contentText, timestamp)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE UNIQUE INDEX IF NOT EXISTS idx_moment_likes_moment_operator ON moment_likes(momentId, operatorId)
          """.trimMargin(), 0)
      // Enforces one row per ordered (operatorId, relatedOperatorId) pair.
      driver.execute(null, """
          |CREATE UNIQUE INDEX IF NOT EXISTS relationships_operator_related_unique
          |ON relationships(operatorId, relatedOperatorId)
          """.trimMargin(), 0)
      // The reverse column order serves lookups that start from relatedOperatorId.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS relationships_related_operator
          |ON relationships(relatedOperatorId, operatorId)
          """.trimMargin(), 0)
      // The partial WHERE keeps rows with a NULL sourceMessageId out of the index. Any number of
      // such turns can exist per session, while each non-null source message can have only one
      // turn per session.
      driver.execute(null, """
          |CREATE UNIQUE INDEX IF NOT EXISTS reply_turns_manual_source_unique
          |ON reply_turns(sessionId, sourceMessageId) WHERE sourceMessageId IS NOT NULL
          """.trimMargin(), 0)
      // Only group_auto turns with a non-empty autoPlanToken are constrained. Two such rows in one
      // session with the same token conflict. Rows of other trigger kinds, or with an empty token,
      // are never checked by this index.
      driver.execute(null, """
          |CREATE UNIQUE INDEX IF NOT EXISTS reply_turns_group_auto_plan_unique
          |ON reply_turns(sessionId, autoPlanToken) WHERE triggerKind = 'group_auto' AND autoPlanToken <> ''
          """.trimMargin(), 0)
      // status comes first, followed by nextAttemptAt and leaseUntil. A filter on one status plus
      // time bounds can therefore scan a single contiguous range.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS reply_turns_claimable
          |ON reply_turns(status, nextAttemptAt, leaseUntil, sessionId)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS vector_memories_owner_candidates
          |ON vector_memories(ownerType, ownerId, expiresAt, importance DESC, createdAt DESC)
          """.trimMargin(), 0)
      // Extends the owner candidate index with embeddingSignature and sourceType before the expiry
      // column.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS vector_memories_owner_signature_source_candidates
          |ON vector_memories(ownerType, ownerId, embeddingSignature, sourceType, expiresAt, importance DESC, createdAt DESC)
          """.trimMargin(), 0)
      // Every statement above has already run through the driver, so the method ends with the
      // ready-made unit result.
      return QueryResult.Unit
    }

    // Each block below is step k, guarded by oldVersion <= k && newVersion > k, and moves the
    // layout from version k to k+1. Blocks run top to bottom. A call from 5 to 11 runs steps 5
    // through 10 in order, and a call where oldVersion >= newVersion runs none.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // The new column carries a default because SQLite's ALTER TABLE ADD COLUMN rejects a NOT
      // NULL column without a non-null default. Existing rows receive 0.5.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
            |ALTER TABLE operators ADD COLUMN activityLevel REAL NOT NULL DEFAULT 0.5
            """.trimMargin(), 0)
      }

      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, """
            |ALTER TABLE operators ADD COLUMN gender TEXT NOT NULL DEFAULT ''
            """.trimMargin(), 0)
      }

      // SQLite's ALTER TABLE adds one column per statement, so the six new memory_anchors columns
      // take six separate statements, each with an empty-string default for existing rows.
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, """
            |ALTER TABLE memory_anchors ADD COLUMN source TEXT NOT NULL DEFAULT ''
            """.trimMargin(), 0)
        driver.execute(null, """
            |ALTER TABLE memory_anchors ADD COLUMN sourceName TEXT NOT NULL DEFAULT ''
            """.trimMargin(), 0)
        driver.execute(null, """
            |ALTER TABLE memory_anchors ADD COLUMN sourceActor TEXT NOT NULL DEFAULT ''
            """.trimMargin(), 0)
        driver.execute(null, """
            |ALTER TABLE memory_anchors ADD COLUMN sourceTarget TEXT NOT NULL DEFAULT ''
            """.trimMargin(), 0)
        driver.execute(null, """
            |ALTER TABLE memory_anchors ADD COLUMN importance TEXT NOT NULL DEFAULT ''
            """.trimMargin(), 0)
        driver.execute(null, """
            |ALTER TABLE memory_anchors ADD COLUMN knownFrom TEXT NOT NULL DEFAULT ''
            """.trimMargin(), 0)
      }

      // Runs only SELECT 1, which changes no table. Moving from version 4 to 5 leaves the layout
      // as it was.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, "SELECT 1", 0)
      }

      // Before the unique index can be built, each (operatorId, date) group must end with distinct
      // dates. The row with the highest id keeps its date, and every other row gets '#' and its id
      // appended. For example, ids 3 and 7 sharing operator A and date d leave 7 as d and turn 3
      // into d#3.
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, """
            |UPDATE diaries
            |SET date = date || '#' || id
            |WHERE id NOT IN (
            |    SELECT MAX(id)
            |    FROM diaries
            |    GROUP BY operatorId, date
            |)
            """.trimMargin(), 0)
        // Runs only after the renaming above. With duplicate (operatorId, date) pairs still
        // present, creating this unique index would fail.
        driver.execute(null, """
            |CREATE UNIQUE INDEX IF NOT EXISTS idx_diaries_operator_date
            |ON diaries(operatorId, date)
            """.trimMargin(), 0)
      }

      // Like step 4, runs SELECT 1 and changes no table.
      if (oldVersion <= 6 && newVersion > 6) {
        driver.execute(null, "SELECT 1", 0)
      }

      if (oldVersion <= 7 && newVersion > 7) {
        driver.execute(null, """
            |ALTER TABLE operators ADD COLUMN memoryInjection TEXT NOT NULL DEFAULT ''
            """.trimMargin(), 0)
      }

      // Existing operators get empty strings for all three voice columns.
      if (oldVersion <= 8 && newVersion > 8) {
        driver.execute(null, """
            |ALTER TABLE operators ADD COLUMN voiceName TEXT NOT NULL DEFAULT ''
            """.trimMargin(), 0)
        driver.execute(null, """
            |ALTER TABLE operators ADD COLUMN voiceSpeed TEXT NOT NULL DEFAULT ''
            """.trimMargin(), 0)
        driver.execute(null, """
            |ALTER TABLE operators ADD COLUMN voicePitch TEXT NOT NULL DEFAULT ''
            """.trimMargin(), 0)
      }

      // SELECT 1 WHERE 0 returns no rows and changes nothing, so step 9 leaves the layout as it
      // was.
      if (oldVersion <= 9 && newVersion > 9) {
        driver.execute(null, "SELECT 1 WHERE 0", 0)
      }

      // Replaces one diary per date with numbered versions. The unique index goes first, then the
      // step 5 suffixes are stripped, then each row is numbered. A plain, non-unique index at the
      // end allows several rows per (operatorId, date).
      if (oldVersion <= 10 && newVersion > 10) {
        // Must run before the suffixes are stripped, because stripping recreates duplicate
        // (operatorId, date) pairs that the unique index would reject.
        driver.execute(null, "DROP INDEX IF EXISTS idx_diaries_operator_date", 0)
        // instr finds the first '#', and substr keeps everything before it, so 'd#3' becomes 'd'.
        // Rows without '#' are untouched because of the WHERE clause.
        driver.execute(null, """
            |UPDATE diaries
            |SET date = substr(date, 1, instr(date, '#') - 1)
            |WHERE instr(date, '#') > 0
            """.trimMargin(), 0)
        // Every existing row gets version 1 here. The next statement overwrites that value.
        driver.execute(null,
            "ALTER TABLE diaries ADD COLUMN version INTEGER NOT NULL DEFAULT 1", 0)
        // A row's version is the number of rows for the same operator and date created before it,
        // or at the same time with an id no larger, including itself. For example, id 3 created at
        // 100 and id 7 at 200 get versions 1 and 2. If both had createdAt 100, id 3 still gets 1.
        driver.execute(null, """
            |UPDATE diaries
            |SET version = (
            |    SELECT COUNT(*)
            |    FROM diaries AS earlier
            |    WHERE earlier.operatorId = diaries.operatorId
            |      AND earlier.date = diaries.date
            |      AND (earlier.createdAt < diaries.createdAt OR (earlier.createdAt = diaries.createdAt AND earlier.id <= diaries.id))
            |)
            """.trimMargin(), 0)
        // version DESC puts the highest version first within each operator and date.
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS idx_diaries_operator_date_version
            |ON diaries(operatorId, date, version DESC)
            """.trimMargin(), 0)
      }

      // IF EXISTS lets this step pass on a database that never had world_events.
      if (oldVersion <= 11 && newVersion > 11) {
        driver.execute(null, "DROP TABLE IF EXISTS world_events", 0)
      }

      if (oldVersion <= 12 && newVersion > 12) {
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS idx_moments_operator_created ON moments(operatorId, createdAt DESC)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS idx_moments_created_id ON moments(createdAt DESC, id DESC)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS idx_moment_comments_moment_created ON moment_comments(momentId, createdAt)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS idx_moment_likes_moment ON moment_likes(momentId)
            """.trimMargin(), 0)
        // Keeps the lowest id per (momentId, operatorId) and deletes the rest, so the unique index
        // in the next statement can be created. If ids 4 and 9 are the same operator liking the
        // same moment, 9 is deleted.
        driver.execute(null, """
            |DELETE FROM moment_likes
            |WHERE id NOT IN (SELECT MIN(id) FROM moment_likes GROUP BY momentId, operatorId)
            """.trimMargin(), 0)
        // From this step on, an insert that repeats a (momentId, operatorId) pair fails against
        // this index.
        driver.execute(null, """
            |CREATE UNIQUE INDEX IF NOT EXISTS uq_moment_likes_moment_operator ON moment_likes(momentId, operatorId)
            """.trimMargin(), 0)
      }

      // Uses the same table and index definitions as create(), with IF NOT EXISTS, so a database
      // that already has them stays unchanged.
      if (oldVersion <= 13 && newVersion > 13) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS chat_display_events (
            |    messageId INTEGER NOT NULL,
            |    segmentIndex INTEGER NOT NULL DEFAULT -1,
            |    sessionId TEXT NOT NULL,
            |    revealOrder INTEGER NOT NULL,
            |    PRIMARY KEY (messageId, segmentIndex)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS idx_chat_display_events_session_order
            |ON chat_display_events(sessionId, revealOrder)
            """.trimMargin(), 0)
      }

      // Creates relationships and the two shared-experience tables with the same definitions as
      // create(). The unique and reverse relationship indexes only come in step 21.
      if (oldVersion <= 14 && newVersion > 14) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS relationships (
            |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |    operatorId TEXT NOT NULL,
            |    relatedOperatorId TEXT NOT NULL,
            |    relatedOperatorName TEXT NOT NULL,
            |    type TEXT NOT NULL,
            |    intimacy INTEGER NOT NULL DEFAULT 0,
            |    isPreset INTEGER NOT NULL DEFAULT 0,
            |    note TEXT NOT NULL DEFAULT ''
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS shared_experiences (
            |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |    sourceKind TEXT NOT NULL,
            |    sourceRefId TEXT NOT NULL,
            |    groupId TEXT NOT NULL DEFAULT '',
            |    content TEXT NOT NULL,
            |    importance INTEGER NOT NULL DEFAULT 50,
            |    status TEXT NOT NULL DEFAULT 'active',
            |    createdAt INTEGER NOT NULL DEFAULT 0,
            |    expiresAt INTEGER NOT NULL DEFAULT 9223372036854775807
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS shared_experience_participants (
            |    experienceId INTEGER NOT NULL,
            |    operatorId TEXT NOT NULL,
            |    role TEXT NOT NULL DEFAULT 'participant',
            |    PRIMARY KEY(experienceId, operatorId)
            |)
            """.trimMargin(), 0)
      }

      // Adds both the archive table and the history segment table, each followed right away by its
      // session-and-time index.
      if (oldVersion <= 15 && newVersion > 15) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS chat_archives (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    sessionId TEXT NOT NULL,
            |    operatorId TEXT NOT NULL,
            |    title TEXT NOT NULL,
            |    note TEXT NOT NULL DEFAULT '',
            |    mode TEXT NOT NULL DEFAULT 'online',
            |    messagesJson TEXT NOT NULL,
            |    summary TEXT NOT NULL DEFAULT '',
            |    stateJson TEXT NOT NULL DEFAULT '',
            |    status TEXT NOT NULL DEFAULT 'pending',
            |    createdAt INTEGER NOT NULL,
            |    updatedAt INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS idx_chat_archives_session_created ON chat_archives(sessionId, createdAt DESC)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS chat_history_segments (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    sessionId TEXT NOT NULL,
            |    title TEXT NOT NULL,
            |    reason TEXT NOT NULL,
            |    messagesJson TEXT NOT NULL,
            |    createdAt INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS idx_chat_history_segments_session_created ON chat_history_segments(sessionId, createdAt DESC)
            """.trimMargin(), 0)
      }

      // Adds gift_records with the same definition as create().
      if (oldVersion <= 16 && newVersion > 16) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS gift_records (
            |    id INTEGER NOT NULL PRIMARY KEY,
            |    operatorId TEXT NOT NULL,
            |    imageUri TEXT NOT NULL,
            |    giftName TEXT NOT NULL,
            |    senderName TEXT NOT NULL,
            |    createdAt INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
      }

      // The order matters. Orphaned likes and comments go first, then duplicate likes, then the
      // unique index is built. The counters are recomputed last, so they reflect only the rows
      // that survived.
      if (oldVersion <= 17 && newVersion > 17) {
        // Deletes likes whose momentId matches no row in moments.
        driver.execute(null,
            "DELETE FROM moment_likes WHERE momentId NOT IN (SELECT id FROM moments)", 0)
        driver.execute(null,
            "DELETE FROM moment_comments WHERE momentId NOT IN (SELECT id FROM moments)", 0)
        // Repeats the step 12 deduplication, keeping the lowest id per pair, so the unique index
        // below can be built on whatever rows remain.
        driver.execute(null, """
            |DELETE FROM moment_likes
            |WHERE id NOT IN (
            |    SELECT MIN(id) FROM moment_likes GROUP BY momentId, operatorId
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE UNIQUE INDEX IF NOT EXISTS idx_moment_likes_moment_operator ON moment_likes(momentId, operatorId)
            """.trimMargin(), 0)
        // No WHERE clause, so every moment is updated. A moment with no surviving likes or
        // comments gets 0 for that counter, because COUNT(*) over zero rows is 0.
        driver.execute(null, """
            |UPDATE moments
            |SET likeCount = (SELECT COUNT(*) FROM moment_likes WHERE moment_likes.momentId = moments.id),
            |    commentCount = (SELECT COUNT(*) FROM moment_comments WHERE moment_comments.momentId = moments.id)
            """.trimMargin(), 0)
      }

      // data_repair_runs is keyed by repairKey. status starts at 'running' and finishedAt at 0
      // unless an insert sets them.
      if (oldVersion <= 18 && newVersion > 18) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS data_repair_runs (
            |    repairKey TEXT NOT NULL PRIMARY KEY,
            |    startedAt INTEGER NOT NULL,
            |    finishedAt INTEGER NOT NULL DEFAULT 0,
            |    status TEXT NOT NULL DEFAULT 'running',
            |    report TEXT NOT NULL DEFAULT ''
            |)
            """.trimMargin(), 0)
      }

      // This knowledge_bases definition lacks sourceType, which step 20 adds next. Each index
      // follows the table it covers.
      if (oldVersion <= 19 && newVersion > 19) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS knowledge_bases (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    name TEXT NOT NULL,
            |    rawContent TEXT NOT NULL DEFAULT '',
            |    sourceFileName TEXT NOT NULL DEFAULT '',
            |    sourceFormat TEXT NOT NULL DEFAULT '',
            |    chunkingMode TEXT NOT NULL DEFAULT 'smart',
            |    indexStatus TEXT NOT NULL DEFAULT 'pending',
            |    indexedEmbeddingSignature TEXT NOT NULL DEFAULT '',
            |    createdAt INTEGER NOT NULL,
            |    updatedAt INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS knowledge_base_chunks (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    knowledgeBaseId TEXT NOT NULL,
            |    ordinal INTEGER NOT NULL,
            |    sourceHeading TEXT NOT NULL DEFAULT '',
            |    content TEXT NOT NULL,
            |    userKeywords TEXT NOT NULL DEFAULT '',
            |    enabled INTEGER NOT NULL DEFAULT 1,
            |    indexedAt INTEGER NOT NULL DEFAULT 0,
            |    indexError TEXT NOT NULL DEFAULT '',
            |    createdAt INTEGER NOT NULL,
            |    updatedAt INTEGER NOT NULL,
            |    UNIQUE(knowledgeBaseId, ordinal)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS knowledge_base_chunks_by_book
            |ON knowledge_base_chunks(knowledgeBaseId, ordinal)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS operator_knowledge_bases (
            |    operatorId TEXT NOT NULL,
            |    knowledgeBaseId TEXT NOT NULL,
            |    enabled INTEGER NOT NULL DEFAULT 1,
            |    sortOrder INTEGER NOT NULL DEFAULT 0,
            |    PRIMARY KEY(operatorId, knowledgeBaseId)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS operator_knowledge_bases_by_book
            |ON operator_knowledge_bases(knowledgeBaseId, operatorId)
            """.trimMargin(), 0)
      }

      // On a database that got knowledge_bases from step 19, the column is missing. This adds it,
      // and existing rows read 'user' from the default.
      if (oldVersion <= 20 && newVersion > 20) {
        driver.execute(null, """
            |ALTER TABLE knowledge_bases ADD COLUMN sourceType TEXT NOT NULL DEFAULT 'user'
            """.trimMargin(), 0)
      }

      // Adds the chat message time indexes, deduplicates relationships before giving them a unique
      // index, and adds the vector signature index.
      if (oldVersion <= 21 && newVersion > 21) {
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS chat_messages_session_timestamp_id
            |ON chat_messages(sessionId, timestamp, id)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS chat_messages_timestamp_id
            |ON chat_messages(timestamp, id)
            """.trimMargin(), 0)
        // Keeps the highest id per (operatorId, relatedOperatorId), the opposite of the likes
        // cleanup, which keeps the lowest. For ids 2 and 5 with the same pair, 2 is deleted. This
        // must come before the unique index below.
        driver.execute(null, """
            |DELETE FROM relationships
            |WHERE id NOT IN (
            |  SELECT MAX(id) FROM relationships GROUP BY operatorId, relatedOperatorId
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE UNIQUE INDEX IF NOT EXISTS relationships_operator_related_unique
            |ON relationships(operatorId, relatedOperatorId)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS relationships_related_operator
            |ON relationships(relatedOperatorId, operatorId)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS vector_memories_owner_signature_source_candidates
            |ON vector_memories(ownerType, ownerId, embeddingSignature, sourceType, expiresAt, importance DESC, createdAt DESC)
            """.trimMargin(), 0)
      }

      // Adds reply_turns with the same columns, partial unique indexes and claim index as
      // create().
      if (oldVersion <= 22 && newVersion > 22) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS reply_turns (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    sessionId TEXT NOT NULL,
            |    surface TEXT NOT NULL,
            |    triggerKind TEXT NOT NULL,
            |    sourceMessageId INTEGER,
            |    autoPlanToken TEXT NOT NULL DEFAULT '',
            |    mode TEXT NOT NULL DEFAULT 'online',
            |    status TEXT NOT NULL DEFAULT 'pending',
            |    attemptCount INTEGER NOT NULL DEFAULT 0,
            |    nextAttemptAt INTEGER NOT NULL DEFAULT 0,
            |    leaseToken TEXT NOT NULL DEFAULT '',
            |    leaseUntil INTEGER NOT NULL DEFAULT 0,
            |    responseMessageId INTEGER,
            |    lastError TEXT NOT NULL DEFAULT '',
            |    createdAt INTEGER NOT NULL,
            |    updatedAt INTEGER NOT NULL,
            |    completedAt INTEGER NOT NULL DEFAULT 0
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE UNIQUE INDEX IF NOT EXISTS reply_turns_manual_source_unique ON reply_turns(sessionId, sourceMessageId) WHERE sourceMessageId IS NOT NULL
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE UNIQUE INDEX IF NOT EXISTS reply_turns_group_auto_plan_unique ON reply_turns(sessionId, autoPlanToken) WHERE triggerKind = 'group_auto' AND autoPlanToken <> ''
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS reply_turns_claimable ON reply_turns(status, nextAttemptAt, leaseUntil, sessionId)
            """.trimMargin(), 0)
      }

      // The only change is a new index on memory_items. No table gains or loses columns.
      if (oldVersion <= 23 && newVersion > 23) {
        driver.execute(null, """
            |CREATE INDEX IF NOT EXISTS memory_items_backup_created_at
            |ON memory_items(createdAt DESC, id DESC)
            """.trimMargin(), 0)
      }

      return QueryResult.Unit
    }

    // Runs migrateInternal in segments split at each callback, so every AfterVersion block sees
    // the layout right after its own step. A callback is kept only when oldVersion <= afterVersion
    // < newVersion, and kept callbacks are sorted in ascending order.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Holds the version the database has reached so far. Each segment starts from here.
      var lastVersion = oldVersion
      // Take oldVersion 5, newVersion 24 and callbacks at 10 and 30. The callback at 30 is
      // dropped, migrateInternal(5, 11) runs steps 5 through 10, and the block for 10 runs. Then
      // migrateInternal(11, 24) runs steps 11 through 23. sortedBy is stable, so two callbacks at
      // one afterVersion run in their given order, with an empty 11-to-11 segment between them.
      callbacks.filter { it.afterVersion >= oldVersion && it.afterVersion < newVersion }.sortedBy {
          it.afterVersion }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        // The block receives the same driver, so its statements run against the layout produced so
        // far.
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Runs the steps left after the last callback, or every step when no callback passed the
      // filter. When lastVersion already equals newVersion, nothing runs.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
