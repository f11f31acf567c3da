/*
 * Runs LanvafenFirebaseMessagingService under Robolectric and checks what each delivered message
 * leaves behind: the posted notification, its channel, the intent that opens MainActivity, and ids
 * stored in SharedPreferences. JUnit builds a new test instance per method, so every test gets its
 * own service, manager and prefs. Most tests grant POST_NOTIFICATIONS before delivering. Cases
 * cover title fallback, repeated ids, the no-permission path, URL normalisation, the
 * type-to-channel map, and the token and deleted-messages flags.
 */
package com.lanvafen.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanvafenFirebaseMessagingServiceTest {

    /**
     * create() runs the service's onCreate before any test touches it.
     */
    private val service = Robolectric.buildService(LanvafenFirebaseMessagingService::class.java).create().get()
    private val manager = service.getSystemService(NotificationManager::class.java)
    private val prefs = service.getSharedPreferences(LanvafenFirebaseMessagingService.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Must run before deliver, because the test at 163 shows that a message delivered without it
     * is not posted.
     */
    private fun allowNotifications() =
        shadowOf(service.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** Delivers a message as Firebase does: its data and notification payload in one Bundle. */
    private fun deliver(vararg pairs: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } }))

    private fun shown(id: Int): Notification = shadowOf(manager).getNotification(id)

    /**
     * Reads back the Intent the notification's PendingIntent was built from.
     */
    private fun openIntent(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    @Test
    fun messageBecomesNotificationThatOpensThePortal() {
        allowNotifications()
        deliver("notification_id" to "7", "type" to "tournament", "title" to "Final", "body" to "Starts at 8", "url" to "/t/5")

        val notification = shown(7)
        assertEquals("lanvafen_tournaments", notification.channelId)
        assertEquals("Final", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Starts at 8", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.lanvafen_logo, notification.smallIcon.resId)
        // toInt() turns the hex literal, which exceeds Int range, into the signed Int that
        // Notification.color holds.
        assertEquals(0xFFC8101E.toInt(), notification.color)
        // Five channels are expected to exist after one message, not only the one this message
        // used.
        assertEquals(5, manager.notificationChannels.size)
        val open = openIntent(notification)
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // The relative url "/t/5" is expected to resolve onto the https portal host.
        assertEquals("https://portal.example/t/5", open.dataString)
        assertEquals(7L, open.getLongExtra("lanvafen_notification_id", 0L))
        assertEquals(7L, prefs.getLong(LanvafenFirebaseMessagingService.KEY_LAST_RECEIVED_ID, 0L))
    }

    @Test
    fun titleAndBodyComeFromDataElseTheNotificationPayload() {
        allowNotifications()
        // The gcm.n. keys put title and body in the notification payload rather than the data, so
        // message 1 takes them from there, and message 2 has neither and gets the default title.
        deliver("notification_id" to "1", "gcm.n.e" to "1", "gcm.n.title" to "Payload title", "gcm.n.body" to "Payload body")
        deliver("notification_id" to "2")

        assertEquals("Payload title", shown(1).extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Payload body", shown(1).extras.getString(Notification.EXTRA_TEXT))
        assertEquals("LanvaFen", shown(2).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun repeatedIdShowsNothingNewWhileCursorsMoveForward() {
        allowNotifications()
        // With user id 4 registered, the test expects a second cursor under cursor_user_4 in a
        // separate prefs file.
        prefs.edit().putInt("registered_user_id", 4).apply()
        val userCursor = service.getSharedPreferences("lanvafen_native_notifications", Context.MODE_PRIVATE)

        deliver("notification_id" to "10", "title" to "first")
        // The same id again adds no notification and keeps the first title.
        deliver("notification_id" to "10", "title" to "again")
        assertEquals(1, shadowOf(manager).allNotifications.size)
        assertEquals("first", shown(10).extras.getString(Notification.EXTRA_TITLE))

        // A lower id is still shown, yet both cursors stay at 10, so they track the highest id
        // seen, not the latest.
        deliver("notification_id" to "3")
        assertEquals(2, shadowOf(manager).allNotifications.size)
        assertEquals(10L, prefs.getLong(LanvafenFirebaseMessagingService.KEY_LAST_RECEIVED_ID, 0L))
        assertEquals(10L, userCursor.getLong("cursor_user_4", 0L))
    }

    @Test
    fun withoutPermissionCursorsMoveAndNothingIsShownOrRemembered() {
        deliver("notification_id" to "12")
        assertEquals(0, shadowOf(manager).allNotifications.size)
        // The cursor moves even though nothing was posted.
        assertEquals(12L, prefs.getLong(LanvafenFirebaseMessagingService.KEY_LAST_RECEIVED_ID, 0L))

        allowNotifications()
        deliver("notification_id" to "12")
        // Because the earlier id 12 was never shown, it is posted now, so duplicate detection
        // follows what was shown, not the cursor.
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun payloadUrlIsMadeTrusted() {
        allowNotifications()
        val cases = listOf(
            "https://portal.example/forum?id=2" to "https://portal.example/forum?id=2",
            "/teams/9" to "https://portal.example/teams/9",
            "news/1" to "https://portal.example/news/1",
            "" to "https://portal.example/",
            "https://other.example/" to "https://portal.example/",
            "http://portal.example/x" to "https://portal.example/",
        )
        // Each case uses its own id so that shown(i + 1) finds its notification; raw is the
        // assertion message.
        cases.forEachIndexed { i, (raw, expected) ->
            deliver("notification_id" to "${i + 1}", "url" to raw)
            assertEquals(raw, expected, openIntent(shown(i + 1)).dataString)
        }
    }

    @Test
    fun typeChoosesTheChannel() {
        allowNotifications()
        // Matching ignores case, lobby shares the tournaments channel, and unknown or empty types
        // fall back to general.
        val cases = listOf(
            "ANNOUNCEMENT" to "lanvafen_announcements",
            "lobby" to "lanvafen_tournaments",
            "direct_message" to "lanvafen_messages",
            "team_voice" to "lanvafen_team",
            "security" to "lanvafen_general",
            "" to "lanvafen_general",
        )
        cases.forEachIndexed { i, (type, channel) ->
            deliver("notification_id" to "${i + 1}", "type" to type)
            assertEquals(type, channel, shown(i + 1).channelId)
        }
    }

    @Test
    fun newTokenIsKeptForSyncAndBlankTokenIgnored() {
        // A whitespace-only token stores nothing.
        service.onNewToken(" ")
        assertFalse(prefs.contains(LanvafenFirebaseMessagingService.KEY_PENDING_TOKEN))

        service.onNewToken("token-1")
        assertEquals("token-1", prefs.getString(LanvafenFirebaseMessagingService.KEY_PENDING_TOKEN, null))
        assertTrue(prefs.getBoolean(LanvafenFirebaseMessagingService.KEY_TOKEN_NEEDS_SYNC, false))
    }

    @Test
    fun deletedMessagesAskForFullSync() {
        // No message is delivered; the call alone should set the full-sync flag.
        service.onDeletedMessages()
        assertTrue(prefs.getBoolean(LanvafenFirebaseMessagingService.KEY_FULL_SYNC_REQUIRED, false))
    }
}
