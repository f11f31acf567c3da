/*
 * Receives Firebase Cloud Messaging events and turns data messages into system notifications. Each
 * message is checked against a rolling list of delivered ids kept in shared preferences. Title,
 * body, type and url are then read from the payload with fallbacks and length caps, and the url is
 * held to the portal host before it goes into a tap intent for MainActivity. The type picks both
 * the channel and the category. The last received id and a per-user cursor advance before the
 * permission check, so they move even when nothing is shown; token refreshes and deleted messages
 * only set flags.
 */
package com.lanvafen.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.math.absoluteValue

class LanvafenFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        const val PREFS_NAME = "lanvafen_fcm"
        const val KEY_PENDING_TOKEN = "pending_token"
        const val KEY_TOKEN_NEEDS_SYNC = "token_needs_sync"
        const val KEY_FULL_SYNC_REQUIRED = "full_sync_required"
        const val KEY_LAST_RECEIVED_ID = "last_received_notification_id"

        private const val KEY_DELIVERED_IDS = "delivered_ids"
        private const val LAUNCH_URL = "https://portal.example/"

        private const val CHANNEL_GENERAL = "lanvafen_general"
        private const val CHANNEL_TOURNAMENT = "lanvafen_tournaments"
        private const val CHANNEL_ANNOUNCEMENT = "lanvafen_announcements"
        private const val CHANNEL_MESSAGES = "lanvafen_messages"
        private const val CHANNEL_TEAM = "lanvafen_team"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        if (token.isBlank()) return
        // Stores the token and raises the needs-sync flag; nothing in this class sends the token
        // anywhere.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_TOKEN, token)
            .putBoolean(KEY_TOKEN_NEEDS_SYNC, true)
            .apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data
        // Missing, non-numeric or negative ids all become 0, e.g. "-7" gives -7, then 0; an id of
        // 0 skips deduplication, the cursor update and the delivered list.
        val id = data["notification_id"]?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        if (id > 0L && wasDelivered(id)) return

        // The title falls back from the data payload to the notification payload to the app name
        // and is cut to 160 characters; the body has no final fallback and may end up empty.
        val title = data["title"].orEmpty().ifBlank {
            message.notification?.title.orEmpty().ifBlank { "LanvaFen" }
        }.take(160)
        val body = data["body"].orEmpty().ifBlank {
            message.notification?.body.orEmpty()
        }.take(600)
        val type = data["type"].orEmpty().ifBlank { "system" }.take(40)
        val url = trustedUrl(data["url"].orEmpty())

        // maxOf stops the stored id from moving backwards when messages arrive out of order:
        // stored 12 with incoming 9 stays 12.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_RECEIVED_ID, maxOf(id, lastReceivedId()))
            .apply()

        // Nothing in this class writes this key; 0 means no user, and the per-user cursor is then
        // left alone.
        val userId = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("registered_user_id", 0)
        if (userId > 0 && id > 0L) {
            val nativePrefs = getSharedPreferences("lanvafen_native_notifications", Context.MODE_PRIVATE)
            val cursorKey = "cursor_user_" + userId
            nativePrefs.edit().putLong(cursorKey, maxOf(id, nativePrefs.getLong(cursorKey, 0L))).apply()
        }

        // On Android 13 and later, a missing permission returns here, so the id is never added to
        // the delivered list and a later copy is not treated as a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        createChannels()
        val channelId = channelFor(type)
        val openIntent = Intent(this, MainActivity::class.java).apply {
            this.data = Uri.parse(url)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("lanvafen_notification_id", id)
        }
        // The same id gives the same request code and notification id, so a repeat replaces the
        // earlier notification and its PendingIntent instead of stacking; messages without an id
        // get a time-based code.
        val requestCode = if (id > 0L) stableNotificationId(id) else System.nanoTime().toInt().absoluteValue
        val pendingIntent = PendingIntent.getActivity(
            this,
            requestCode,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The group key is built from the channel id, so notifications on one channel bundle
        // together.
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.lanvafen_logo)
            .setColor(ContextCompat.getColor(this, R.color.lanvafen_red))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(categoryFor(type))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setGroup("lanvafen_${channelId}")
            .build()

        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(requestCode, notification)
        // This runs only after notify, so the id is recorded only for messages that were actually
        // posted.
        if (id > 0L) rememberDelivered(id)
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        // Only a flag is set here; acting on the full resync is left to whoever reads this key.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_FULL_SYNC_REQUIRED, true)
            .apply()
    }

    private fun createChannels() {
        // Channels exist only from API 26; this runs on every shown message, and re-creating an
        // existing channel keeps the user's settings for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        val channels = arrayOf(
            NotificationChannel(CHANNEL_GENERAL, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CHANNEL_TOURNAMENT, getString(R.string.tournament_channel_name), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CHANNEL_ANNOUNCEMENT, getString(R.string.announcement_channel_name), NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
                vibrationPattern = longArrayOf(0L, 180L, 80L, 180L)
            },
            NotificationChannel(CHANNEL_MESSAGES, getString(R.string.message_channel_name), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CHANNEL_TEAM, getString(R.string.team_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
        )
        channels.forEach { channel ->
            channel.enableLights(true)
            channel.lightColor = ContextCompat.getColor(this, R.color.lanvafen_red)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Matching ignores case, and unknown types go to the general channel; "security" uses the
     * general channel but gets the alarm category.
     */
    private fun channelFor(type: String) = when (type.lowercase()) {
        "announcement" -> CHANNEL_ANNOUNCEMENT
        "tournament", "registration", "tournament_result", "tournament_manager", "lobby" -> CHANNEL_TOURNAMENT
        "message", "direct_message", "forum_mention" -> CHANNEL_MESSAGES
        "team", "team_voice", "team_application", "voice" -> CHANNEL_TEAM
        else -> CHANNEL_GENERAL
    }

    private fun categoryFor(type: String) = when (type.lowercase()) {
        "message", "direct_message", "forum_mention" -> NotificationCompat.CATEGORY_MESSAGE
        "tournament", "lobby", "announcement" -> NotificationCompat.CATEGORY_EVENT
        "security", "moderation" -> NotificationCompat.CATEGORY_ALARM
        else -> NotificationCompat.CATEGORY_STATUS
    }

    // Resolves the payload URL against the site and falls back to the launch URL for any foreign host.
    private fun trustedUrl(raw: String): String {
        val candidate = when {
            raw.startsWith("https://portal.example/") -> raw
            raw.startsWith("/") -> "https://portal.example$raw"
            raw.isNotBlank() && !raw.contains("://") -> "https://portal.example/${raw.trimStart('/')}"
            else -> LAUNCH_URL
        }
        return runCatching {
            val uri = Uri.parse(candidate)
            val host = uri.host.orEmpty()
            // The parsed scheme and host are checked again, and a parse failure falls back to
            // LAUNCH_URL, so the result is always either the candidate or LAUNCH_URL.
            if (uri.scheme == "https" && (host == "portal.example" || host.endsWith(".portal.example"))) candidate else LAUNCH_URL
        }.getOrDefault(LAUNCH_URL)
    }

    /**
     * This keeps the id inside Int range: 2_000_000_005 gives 5, and 2_000_000_000 gives 0, which
     * is raised to 1.
     */
    private fun stableNotificationId(id: Long): Int = (id % 2_000_000_000L).toInt().coerceAtLeast(1)

    private fun wasDelivered(id: Long): Boolean {
        val raw = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_DELIVERED_IDS, "").orEmpty()
        // The ids are compared as numbers after splitting, so 12 does not match inside "112", and
        // an empty string yields no match.
        return raw.split(',').any { it.toLongOrNull() == id }
    }

    private fun rememberDelivered(id: Long) {
        val ids = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_DELIVERED_IDS, "")
            .orEmpty()
            .split(',')
            .mapNotNull { it.toLongOrNull() }
            .toMutableList()
        // Removing and then re-adding moves a repeated id to the end, and trimming from the front
        // keeps only the 80 most recent ids.
        ids.remove(id)
        ids.add(id)
        while (ids.size > 80) ids.removeAt(0)
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DELIVERED_IDS, ids.joinToString(","))
            .apply()
    }

    private fun lastReceivedId(): Long =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_LAST_RECEIVED_ID, 0L)
}
