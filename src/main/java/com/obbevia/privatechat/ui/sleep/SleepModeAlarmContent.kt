/*
 * Renders the body of a sleep-mode alarm dialog whose state is owned by the caller. The hour and
 * minute wheels write straight into the caller's MutableState on every change. The three buttons
 * then act on that state: one clears the alarm target and closes the dialog, one only closes it,
 * and one computes the next alarm time, stores hour and minute through SettingsRepository, resets
 * wakeAttempt and closes. The summary line shows previewTargetAt as passed in, not a value derived
 * here.
 */
package com.obbevia.privatechat.ui.sleep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbevia.privatechat.shared.settings.SettingsRepository

// Alarm dialog body: hour/minute wheels plus clear, cancel and save buttons.
@Composable
internal fun SleepModeAlarmContent(
    previewTargetAt: Long,
    alarmHour: MutableState<Int>,
    alarmMinute: MutableState<Int>,
    alarmTargetAt: MutableState<Long?>,
    showAlarmDialog: MutableState<Boolean>,
    settings: SettingsRepository,
    wakeAttempt: MutableState<Int>,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(space = 12.dp),
    ) {
        Text(
            text = "\u966a\u7761\u95f9\u949f",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The summary reflects the caller's previewTargetAt, so it follows wheel changes only if
        // the caller recomputes that value from alarmHour and alarmMinute.
        Text(
            text = formatAlarmSummary(previewTargetAt),
            color = Color(0xFFD8E2EE),
            fontSize = 13.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(space = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Offers 0 to 23, shown padded to two digits (7 becomes "07"). Each selection updates
            // alarmHour at once, so closing with the cancel button does not restore the earlier
            // hour.
            WheelPicker(
                "\u5c0f\u65f6",
                List(size = 24) { it },
                alarmHour.value,
                { it.toString().padStart(length = 2, padChar = '0') },
                { alarmHour.value = it },
                Modifier.weight(weight = 1.0f),
            )
            // Offers 0 to 59 with the same two-digit labels and the same immediate write into
            // alarmMinute.
            WheelPicker(
                "分钟",
                List(size = 60) { it },
                alarmMinute.value,
                { it.toString().padStart(length = 2, padChar = '0') },
                { alarmMinute.value = it },
                Modifier.weight(weight = 1.0f),
            )
        }
        Text(
            text = "\u966a\u7761\u95f9\u949f\u4ec5\u5728\u672c\u6b21\u966a\u7761\u6a21\u5f0f\u4fdd\u6301\u6253\u5f00\u65f6\u751f\u6548\u3002",
            color = Color.Gray,
            fontSize = 12.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The clear button appears only while an alarm target is set.
            if (alarmTargetAt.value != null) {
                TextButton(
                    onClick =
                    remember(alarmTargetAt, showAlarmDialog) {
                        {
                            alarmTargetAt.value = null
                            showAlarmDialog.value = false
                        }
                    }
                    ,
                    content = { Text("清除") },
                )
            }
            // This spacer is emitted even without the clear button, so the row then begins with an
            // 8 dp gap before the cancel button.
            Spacer(modifier = Modifier.width(width = 8.dp))
            TextButton(
                onClick =
                remember(showAlarmDialog) {
                    {
                        showAlarmDialog.value = false
                    }
                }
                ,
                content = { Text("取消") },
            )
            Spacer(modifier = Modifier.width(width = 8.dp))
            // The lambda is remembered against the state holders, not their values, so it reads
            // the current hour and minute at click time.
            TextButton(
                onClick =
                remember(
                    alarmTargetAt,
                    settings,
                    showAlarmDialog,
                ) {
                    {
                        // The target is computed from the wheel values before they are persisted,
                        // and the dialog closes last.
                        alarmTargetAt.value = buildNextAlarmMillis(alarmHour.value, alarmMinute.value)
                        settings.setSleepAlarmHour(alarmHour.value)
                        settings.setSleepAlarmMinute(alarmMinute.value)
                        // Resets the wake-attempt counter to zero for the newly saved alarm.
                        wakeAttempt.value = 0
                        showAlarmDialog.value = false
                    }
                }
                ,
                content = { Text("保存") },
            )
        }
    }
}
