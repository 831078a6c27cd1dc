/*
 * Five visual phases, from idle and talking through sleeping and waking.
 */
package com.obbevia.privatechat.ui.sleep

internal enum class SleepVisualState { Idle, Talking, FallingAsleep, Sleeping, WakingUp }
