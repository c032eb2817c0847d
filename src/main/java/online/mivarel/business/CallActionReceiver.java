/*
 * Handles notification-button actions without opening the app. Reject cancels the call
 * notification and reports the rejection through MivarelSession. Reply reads the inline text,
 * posts it to /api/notif-reply, and then, from that request's callback, posts /api/mark-read and
 * removes the notification. Read removes the notification and posts /api/mark-read. The reply and
 * read branches depend on the extras "kind", "id" and "nid" set by whoever builds these intents.
 */
package online.mivarel.business;

import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/** Réponse/Rejet d'appel en arrière-plan (bouton depuis la notif) + notification à répondre. */
public class CallActionReceiver extends BroadcastReceiver {
  static final String ACTION_REJECT = "online.mivarel.business.ACTION_CALL_REJECT";
  static final String ACTION_READ = "online.mivarel.business.ACTION_MARK_READ";
  static final String ACTION_REPLY = "online.mivarel.business.ACTION_REPLY";
  /**
   * Key used to look up the RemoteInput reply text in the results bundle; it has to match the key
   * given when the reply action was built.
   */
  static final String KEY_REPLY = "mivarel_reply_text";

  @Override
  public void onReceive(final Context context, Intent intent) {
    String callId = intent.getStringExtra(MivarelNotifications.EXTRA_CALL_ID);
    // An id of 0 means no notification id was given, and both cancel steps then skip cancelling.
    int nid = intent.getIntExtra("nid", 0);
    final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (ACTION_REJECT.equals(intent.getAction())) {
      MivarelNotifications.cancelCall(context, callId == null ? "" : callId);
      MivarelSession.rejectCall(context, callId);
    } else if (ACTION_REPLY.equals(intent.getAction())) {
      Bundle res = RemoteInput.getResultsFromIntent(intent);
      CharSequence text = res == null ? null : res.getCharSequence(KEY_REPLY);
      final String kind = intent.getStringExtra("kind");
      final String id = intent.getStringExtra("id");
      // Blank replies, or a missing kind or id, end here without any request.
      if (text == null || text.toString().trim().isEmpty() || kind == null || id == null) return;
      try {
        JSONObject body = new JSONObject();
        body.put("kind", kind);
        // Only the digits of id are kept, so "m-42" becomes 42. An id with no digits makes
        // parseLong throw, and the catch below drops the reply silently.
        body.put("id", Long.parseLong(id.replaceAll("[^0-9]", "")));
        body.put("text", text.toString().trim());
        // goAsync keeps the broadcast alive after onReceive returns; the callback below calls
        // finish on it.
        final BroadcastReceiver.PendingResult pending = goAsync();
        MivarelSession.postAction(context, "/api/notif-reply", body.toString(), "\"ok\":true", new Runnable() {
          @Override public void run() {
            try {
              MivarelSession.postAction(context, "/api/mark-read",
                  "{\"kind\":" + JSONObject.quote(kind) + ",\"id\":" + id.replaceAll("[^0-9]", "") + "}", "\"ok\":true", null);
            } catch (Exception ignored) {
            }
            if (manager != null && nid != 0) manager.cancel(nid);
            pending.finish();
          }
        });
      } catch (Exception ignored) {
      }
    } else if (ACTION_READ.equals(intent.getAction())) {
      String kind = intent.getStringExtra("kind");
      String id = intent.getStringExtra("id");
      if (manager != null && nid != 0) manager.cancel(nid);
      if (kind != null && id != null)
        MivarelSession.postAction(context, "/api/mark-read", "{\"kind\":" + JSONObject.quote(kind) + ",\"id\":" + id.replaceAll("[^0-9]", "") + "}", "\"ok\":true", null);
    }
  }
}
