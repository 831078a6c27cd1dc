package com.obbevia.privatechat.ui.mahjong

/**
 * Outcome of a discard: play goes on, waits for the player's call, an opponent called, or the hand ended.
 */
internal enum class DiscardResult {
    CONTINUE_NEXT,
    WAIT_HUMAN_RESPONSE,
    AI_CLAIMED,
    ROUND_ENDED
}
