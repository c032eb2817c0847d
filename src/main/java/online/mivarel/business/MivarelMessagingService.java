/*
 * Receives Firebase push data and turns it into call screens or message notifications. A
 * call_cancel message removes the call notification even when notifications are off. Call messages
 * older than 50 seconds, or arriving while MainActivity is in the foreground, are dropped. Other
 * messages are shown unless the app is in the foreground and chat is not "0". New tokens are
 * stored as unsent and passed to MivarelSession and MainActivity.
 */
package online.mivarel.business;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MivarelMessagingService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) {
    // fcm_token_sent is reset to false so the new token counts as not yet registered.
    getSharedPreferences("mivarel", MODE_PRIVATE).edit().putString("fcm_token", token).putBoolean("fcm_token_sent", false).apply();
    MivarelSession.registerPush(this);
    MainActivity.onFcmToken(token);
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    if (data == null || data.isEmpty()) return;
    MivarelNotifications.createChannels(this);
    String kind = data.get("kind") == null ? "message" : data.get("kind");
    String callId = data.get("callId");
    if ("call_cancel".equals(kind)) {
      MivarelNotifications.cancelCall(this, callId == null ? "" : callId);
      return;
    }
    if (!MivarelNotifications.enabled(this)) return;
    if ("call".equals(kind)) {
      long sentAt = parse(data.get("sentAt"));
      // A missing or unparsable sentAt gives 0, which skips the age check.
      if (sentAt > 0 && System.currentTimeMillis() - sentAt > 50_000) return;
      if (MainActivity.inForeground) return;
      // A missing callId becomes "0", and the call type is video only when callType is exactly
      // "video".
      MivarelNotifications.showCall(this, callId == null ? "0" : callId, data.get("fromName"), "video".equals(data.get("callType")), data.get("url"), data.get("photo"));
      return;
    }
    String chat = data.get("chat");
    if (MainActivity.inForeground && !"0".equals(chat)) return;
    MivarelNotifications.showMessage(this, data.get("title"), data.get("body"), data.get("tag"), data.get("url"), data.get("photo"), data.get("group"),
        data.get("channel"), data.get("convId"), data.get("threadId"), data.get("groupId"));
  }

  /**
   * Returns 0 for null or non-numeric input instead of throwing.
   */
  private static long parse(String value) { try { return Long.parseLong(value); } catch (Exception ignored) { return 0; } }
}
