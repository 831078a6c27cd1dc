/*
 * Posts a system notification for a stored operator message while the app is not in the
 * foreground. It takes the Context from Koin and returns early when notifications are off. It then
 * makes sure the one channel exists and builds a PendingIntent that reopens MainActivity in a
 * fresh task, with the operator id as an extra.
 */
package com.obbevia.privatechat.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.shared.data.AiReplyPreview
import org.koin.core.context.GlobalContext

/**
 * 应用不在前台时，把干员发来的私聊消息发成系统通知（一个通知渠道）；点开直达与该干员的聊天。
 */
object OperatorMessageNotifier {
    private const val CHANNEL_ID = "operator_messages"

    /** 干员 [operatorId] 的一条私聊消息 [content] 已存下；应用在后台时发通知（回复 JSON 取其可读文字）。 */
    fun onMessageStored(operatorId: String, operatorName: String, content: String) {
        if (RhodesAppVisibility.isForeground) return
        val context = GlobalContext.get().get<Context>()
        val manager = NotificationManagerCompat.from(context)
        // Returning here also skips creating the channel.
        if (!manager.areNotificationsEnabled()) return
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH).setName("干员消息").build()
        )
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_CHAT_OPERATOR_ID, operatorId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // The request code comes from the operator id, so operators keep separate intents;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        val open = PendingIntent.getActivity(
            context, operatorId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(operatorName)
            .setContentText(AiReplyPreview.extract(content, 200) ?: content)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Tagged by operator id with a fixed id of 0, so a newer message from the same operator
        // replaces the earlier notification.
        manager.notify(operatorId, 0, notification)
    }
}
