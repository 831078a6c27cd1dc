/*
 * Renders the whole full-screen game app and routes every user action into shared Compose state
 * and persistent storage through GameStore. The caller owns all the MutableState holders, and this
 * class only reads and writes them, so state changes made here recompose the right page.
 * Navigation depends on two strings. appPage picks the home or library page; when it is anything
 * else, screen picks the editor or the play screen. On top of that page come an optional overlay,
 * the playtest guide and the draft-restore dialog. Most handlers write memory first and then save,
 * publish or reload through GameStore, so the library and saved state stay in step with what is on
 * screen.
 */
package com.obbevia.privatechat.galgame_full

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Bundles the shared state holders so the composable body can be called with no arguments; none of
 * the holders is created here.
 */
internal class GalgameFullScreenContent(
    private val context: Context,
    private val appPage: MutableState<String>,
    private val gameState: MutableState<GameState>,
    private val assets: MutableState<ProjectAssets>,
    private val input: MutableState<String>,
    private val library: MutableState<List<LibraryEntry>>,
    private val screen: MutableState<String>,
    private val playtestOrigin: MutableState<String>,
    private val lastTurn: MutableState<GameState?>,
    private val showPlaytestGuide: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val turnRequestId: MutableIntState,
    private val overlay: MutableState<String?>,
    private val saves: MutableState<List<SaveSlot>>,
    private val draftToRestore: MutableState<EditorDraft?>
) {
  @Composable
  operator fun invoke() {
    // Everything is drawn in one Box. The page comes first and the overlays and dialogs come after
    // it, so they stack on top of the page.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF363254), Ink, Color(0xFF10111B))))) {
      // appPage is checked before screen, so a stale screen value never shows while home or
      // library is active. The play screen is the fallback branch, and its input handler cuts
      // typed text to 500 characters.
      when {
        appPage.value == "home" -> HomePage(
          context,
          remember(context) { {
            // Clears the old draft first so a new game cannot later offer a restore of an
            // unrelated draft. The projectId comes from the current millis, so a clock value of
            // 1234 gives "game_1234".
            GameStore.clearEditorDraft(context)
            gameState.value = GameState(projectId = "game_${System.currentTimeMillis()}")
            assets.value = ProjectAssets()
            input.value = ""
            library.value = GameStore.loadLibrary(context)
            appPage.value = "workspace"
            screen.value = "editor"
          } },
          remember { { appPage.value = "library" } },
          remember(context) { { _ ->
            library.value = GameStore.loadLibrary(context)
            appPage.value = "library"
          } }
        )

        appPage.value == "library" -> LibraryPage(
          context,
          library.value,
          gameState.value,
          assets.value,
          remember { { appPage.value = "home" } },
          remember(context) { { entry ->
            GameStore.clearEditorDraft(context)
            // restore must run before load and loadAssets, because those read whatever restore
            // just wrote into the active slot.
            GameStore.restore(context, entry)
            appPage.value = "workspace"
            screen.value = "game"
            // Recording the origin as "library" makes the exit action in the more menu return to
            // the library instead of the editor.
            playtestOrigin.value = "library"
            gameState.value = GameStore.load(context)
            assets.value = GameStore.loadAssets(context)
            // Dropping the undo snapshot stops an undo from reverting into the previously open
            // project.
            lastTurn.value = null
          } },
          remember(context) { { entry ->
            GameStore.clearEditorDraft(context)
            GameStore.restore(context, entry)
            appPage.value = "workspace"
            screen.value = "editor"
            gameState.value = GameStore.load(context)
            assets.value = GameStore.loadAssets(context)
            lastTurn.value = null
          } },
          remember(context) { { entry ->
            GameStore.deletePublished(context, entry.id)
            // When the deleted entry is the open project, the workspace is wiped and the app
            // returns home so nothing points at a removed game.
            if (gameState.value.projectId == entry.id) {
              gameState.value = GameState()
              assets.value = ProjectAssets()
              appPage.value = "home"
              screen.value = "editor"
              lastTurn.value = null
            }
            library.value = GameStore.loadLibrary(context)
          } }
        )

        // This branch is reached only when appPage is neither "home" nor "library" and screen is
        // "editor".
        screen.value == "editor" -> CreationWizard(
          context,
          gameState.value,
          assets.value,
          remember { { appPage.value = "home" } },
          remember(context) { { updated ->
            gameState.value = updated
            // Every wizard edit is saved at once, so leaving the app keeps progress.
            GameStore.save(context, updated)
          } },
          remember(context) { { updated ->
            assets.value = updated
            GameStore.saveAssets(context, updated)
          } },
          remember(context) { { updated, updatedAssets ->
            val playable = updated.project.characters.isNotEmpty() &&
                updated.project.playerCharacterId.isNotBlank() &&
                updated.project.chapters.any { it.title.isNotBlank() && it.contentDescription.isNotBlank() }
            // A project counts as playable only with at least one character, a non-blank player id
            // and one chapter whose title and content description are both filled. Otherwise the
            // guide dialog opens and nothing is published.
            if (!playable) {
              showPlaytestGuide.value = true
            } else {
              // A blank id gets a fresh timestamp id so that the asset folder "projects/<id>" and
              // the library entry have a key.
              val projectId = updated.projectId.ifBlank { "game_${System.currentTimeMillis()}" }
              val updatedWithId = updated.copy(projectId = projectId)
              gameState.value = updatedWithId
              // Every sprite and background is copied into private storage inside one runCatching,
              // so a single failed copy skips all the saving and publishing below. gameState
              // already holds the new id by then.
              runCatching {
                updatedAssets.copy(
                  sprites = updatedAssets.sprites.map { it.copy(uri = GameStore.copyAssetToPrivate(context, it.uri, "projects/$projectId")) },
                  backgrounds = updatedAssets.backgrounds.map { it.copy(uri = GameStore.copyAssetToPrivate(context, it.uri, "projects/$projectId")) }
                )
              }.onSuccess { privateAssets ->
                assets.value = privateAssets
                // The order matters. The assets and state are saved, a snapshot built from the
                // private copies is published, the draft is cleared, the library is refreshed, and
                // only then does the screen switch to play.
                GameStore.saveAssets(context, privateAssets)
                GameStore.save(context, updatedWithId)
                GameStore.publish(context, GameStore.snapshot(context, projectId, updatedWithId, privateAssets))
                GameStore.clearEditorDraft(context)
                library.value = GameStore.loadLibrary(context)
                screen.value = "game"
                playtestOrigin.value = "editor"
                lastTurn.value = null
              }.onFailure { Toast.makeText(context, "保存图片失败，游戏尚未发布：${it.message ?: "无法复制立绘或场景"}", Toast.LENGTH_LONG).show() }
            }
          } }
        )

        else -> GamePlayScreen(
          gameState.value,
          assets.value,
          input.value,
          loading.value,
          error.value,
          remember { { value: String -> input.value = value.take(500) } },
          remember(context) { { content: String -> play(context, loading, gameState, input, error, turnRequestId, lastTurn, assets, content) } },
          remember { { overlay.value = "history" } },
          remember { { overlay.value = "saves" } },
          remember { { overlay.value = "debug" } },
          remember { { overlay.value = "more" } },
          remember { { screen.value = "editor" } },
          remember(context) { { updated: GameState ->
            gameState.value = updated
            // Saves the value just assigned, so storage matches memory.
            GameStore.save(context, gameState.value)
          } },
          remember(context) { {
            // Chapters are sorted by id and the first id above the current one is taken. With ids
            // [1, 3, 2] and current chapter 2, the next chapter is 3. With current chapter 3 there
            // is none.
            val current = gameState.value.chapterConfig()
            val nextChapter = gameState.value.project.chapters
              .sortedBy { it.id }
              .firstOrNull { it.id > gameState.value.chapter }
            val transitionedBeyondEnding = gameState.value.pendingTransition?.type == "ending"
            // The game ends when a pending "ending" transition exists, the current chapter is
            // marked final or no later chapter exists. Each of these clears pendingTransition.
            gameState.value = if (transitionedBeyondEnding || current?.isFinal == true || nextChapter == null) {
              gameState.value.copy(ended = true, pendingTransition = null)
            } else {
              // The opening narration falls back to the content description when no opening text
              // is set.
              val opening = nextChapter.openingDescription.ifBlank { nextChapter.contentDescription }
              // The turn, choices, progress, stall count and sprites reset. The story memory gains
              // a note that the previous chapter was completed and is trimmed to its last 6000
              // characters.
              gameState.value.copy(
                chapter = nextChapter.id,
                turn = 0,
                goal = nextChapter.goal,
                messages = gameState.value.messages + StoryMessage("旁白", opening),
                choices = emptyList(),
                goalProgress = 0,
                stallCount = 0,
                sprites = emptyList(),
                scene = SceneState(nextChapter.allowedBackgroundIds.firstOrNull().orEmpty()),
                pendingTransition = null,
                storyMemory = (gameState.value.storyMemory + "\n上一章已完成：${current?.title.orEmpty()}").takeLast(6000)
              )
            }
            // Saves before forcing appPage back to "workspace".
            GameStore.save(context, gameState.value)
            appPage.value = "workspace"
          } },
          remember(context) { {
            // Undo increments the turn counter that is also passed to play, clears loading, and
            // restores the lastTurn snapshot only if one exists. It then drops that snapshot, so a
            // second undo has no effect.
            turnRequestId.value++; loading.value = false; lastTurn.value?.let {
            gameState.value = it; lastTurn.value = null; GameStore.save(context, gameState.value)
          }; } },
          remember(context) { {
            // Restart rebuilds the initial state from the same projectId and project, wiping
            // progress, input and the undo snapshot before saving.
            turnRequestId.value++; loading.value = false; gameState.value = createInitialGameState(gameState.value.projectId, gameState.value.project); input.value = ""; lastTurn.value = null; GameStore.save(context, gameState.value)
          } },
          remember(context) { { gameState.value = gameState.value.copy(ended = false, paused = true); GameStore.save(context, gameState.value) } }
        )
      }
    // At most one overlay shows at a time. Its handlers set overlay to another name or to null to
    // switch or close.
    overlay.value?.let { value ->
      when (value) {
        "more" -> MoreOverlay(
          !loading.value && gameState.value.lastTurnAvailable() && lastTurn.value != null,
          remember { { overlay.value = "history" } },
          remember(context) { { turnRequestId.value++; loading.value = false; lastTurn.value?.let { gameState.value = it; lastTurn.value = null; GameStore.save(context, gameState.value) }; overlay.value = null } },
          remember { { overlay.value = "saves" } },
          remember { { overlay.value = "debug" } },
          remember { { overlay.value = "project" } },
          remember { { overlay.value = "assets" } },
          remember { { overlay.value = "validate" } },
          if (playtestOrigin.value == "library") "退出并返回游戏库" else "退出并返回编辑器",
          remember(context) { { turnRequestId.value++; loading.value = false; GameStore.save(context, gameState.value)
            // Exiting publishes a fresh snapshot only when the project has an id, then reloads the
            // library.
            if (gameState.value.projectId.isNotBlank()) { GameStore.publish(context, GameStore.snapshot(context, gameState.value.projectId, gameState.value, assets.value)); library.value = GameStore.loadLibrary(context) }
            // The if covers only the appPage assignment. screen is always set to "editor" and the
            // overlay is always closed.
            if (playtestOrigin.value == "library") appPage.value = "library"; screen.value = "editor"; overlay.value = null } },
          remember(context) { { turnRequestId.value++; loading.value = false; gameState.value = createInitialGameState(gameState.value.projectId, gameState.value.project); input.value = ""; lastTurn.value = null; GameStore.save(context, gameState.value); overlay.value = null } },
          remember { { overlay.value = null } }
        )
        "history" -> HistoryOverlay(gameState.value.messages, remember { { overlay.value = null } })
        "saves" -> SaveOverlay(saves.value, remember(context) { { slot: Int -> GameStore.saveSlot(context, slot, gameState.value, assets.value); saves.value = GameStore.loadSaves(context) } }, remember(context) { { slot: SaveSlot ->
          if (GameStore.loadSlot(context, slot, gameState.value.projectId)) { turnRequestId.value++; loading.value = false; gameState.value = GameStore.load(context); assets.value = GameStore.loadAssets(context); lastTurn.value = null; input.value = ""; overlay.value = null } else error.value = "该存档不属于当前 Galgame 项目，无法读取。"
        } }, remember { { overlay.value = null } })
        "debug" -> DebugOverlay(remember { { overlay.value = null } })
        "project" -> ProjectEditor(gameState.value.project, assets.value.backgrounds, remember(context) { { updated: ProjectConfig ->
          val chapterExists = updated.chapters.any { it.id == gameState.value.chapter }
          // A reset is needed when the current chapter is gone, the player character changed or
          // the ordered list of chapter ids differs. For example, ids [1, 2] becoming [1, 2, 3] or
          // [2, 1] triggers a reset.
          val playerChanged = updated.playerCharacterId != gameState.value.project.playerCharacterId
          val mustReset = !chapterExists || playerChanged || updated.chapters.map { it.id } != gameState.value.project.chapters.map { it.id }
          // Without a reset, only the project and the current chapter's goal change, and the old
          // goal stays if the chapter is not found. In both cases the undo snapshot and the input
          // are cleared.
          gameState.value = if (mustReset) createInitialGameState(gameState.value.projectId, updated) else gameState.value.copy(project = updated, goal = updated.chapters.firstOrNull { it.id == gameState.value.chapter }?.goal ?: gameState.value.goal); lastTurn.value = null; input.value = ""; GameStore.save(context, gameState.value)
          // Every project edit is republished and the library is reloaded.
          GameStore.publish(context, GameStore.snapshot(context, gameState.value.projectId, gameState.value, assets.value)); library.value = GameStore.loadLibrary(context)
        } }, remember { { overlay.value = null } })
        "assets" -> AssetEditor(context, gameState.value.projectId.ifBlank { "draft" }, gameState.value.project.playerCharacterId.ifBlank { gameState.value.project.characters.firstOrNull()?.id.orEmpty() }, assets.value,
          remember(context) { { updated: ProjectAssets ->
            // 新增的立绘自动绑定到所属角色。
            val newSprites = updated.sprites.filter { candidate -> assets.value.sprites.none { it.id == candidate.id } }
            // A sprite counts as new when its id was absent from the previous assets. New sprites
            // are grouped by characterId so each character receives only its own.
            if (newSprites.isNotEmpty()) {
              val spriteByCharacter = newSprites.groupBy { it.characterId }
              gameState.value = gameState.value.copy(project = gameState.value.project.copy(characters = gameState.value.project.characters.map { character ->
                val added = spriteByCharacter[character.id].orEmpty().map { SpriteRef(it.id, it.name, it.usageCondition) }
                // distinctBy on assetId keeps an already bound sprite from being added twice.
                if (added.isNotEmpty()) character.copy(sprites = (character.sprites + added).distinctBy { it.assetId }) else character
              }))
              GameStore.save(context, gameState.value)
            }
            // 删除图片时清理所有指向它的绑定，避免项目引用失效素材。
            val validIds = updated.sprites.map { it.id }.toSet()
            // This pruning runs on every asset update. Any binding whose assetId is not among the
            // updated sprites is dropped.
            gameState.value = gameState.value.copy(project = gameState.value.project.copy(characters = gameState.value.project.characters.map { character ->
              character.copy(sprites = character.sprites.filter { it.assetId in validIds })
            }))
            // The state and assets are saved together so the bindings and the files they name stay
            // consistent.
            assets.value = updated
            GameStore.save(context, gameState.value)
            GameStore.saveAssets(context, updated)
            // Publishing is skipped for projects without an id.
            if (gameState.value.projectId.isNotBlank()) {
              GameStore.publish(context, GameStore.snapshot(context, gameState.value.projectId, gameState.value, updated))
              library.value = GameStore.loadLibrary(context)
            }
          } }, remember { { overlay.value = null } })
        "validate" -> ValidationOverlay(gameState.value.project, assets.value, remember { { overlay.value = null } })
      }
    }

    // The guide is raised by the playtest check in the editor and only clears itself.
    if (showPlaytestGuide.value) EmptyPlaytestGuide(remember { { showPlaytestGuide.value = false } })

    // The dialog cannot be dismissed by tapping outside, so the user has to restore or discard.
    // wizardStep is zero-based, so a stored 2 displays as step 3. Restoring unpauses and un-ends
    // the state, and it saves the state and assets before clearing the pending draft.
    draftToRestore.value?.let { draft ->
      AlertDialog(
        onDismissRequest = {},
        title = { Text("恢复未完成草稿？") },
        text = {
          val chapters = draft.state.project.chapters
          Text("检测到尚未完成预览的草稿，曾到达第 ${draft.wizardStep + 1} 步，有 ${chapters.size} 章，${draft.assets.sprites.size} 张人物立绘和 ${draft.assets.backgrounds.size} 张场景。")
        },
        confirmButton = {
          TextButton(onClick = {
            val restored = draft.state.copy(paused = false, ended = false)
            gameState.value = restored
            assets.value = draft.assets
            appPage.value = "workspace"
            screen.value = "editor"
            GameStore.save(context, restored)
            GameStore.saveAssets(context, draft.assets)
            draftToRestore.value = null
          }) { Text("恢复继续创建") }
        },
        dismissButton = {
          TextButton(onClick = { GameStore.clearEditorDraft(context); draftToRestore.value = null }) { Text("放弃草稿") }
        }
      )
    }
    }
  }
}
