package com.obbevia.privatechat.shared.call

/**
 * Represents the current state of a voice call session.
 */
enum class CallState {
    /**
     * Entries form their ordinals in this order, so reordering changes any ordinal-based logic.
     */
    Calling,

    Connected,

    Listening,

    UserSpeaking,

    Thinking,

    AiSpeaking,

    Ended,

    Failed
}
