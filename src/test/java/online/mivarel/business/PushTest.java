package online.mivarel.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private final MivarelMessagingService service = Robolectric.setupService(MivarelMessagingService.class);

  /** A data message as FCM delivers it, from key/value pairs. */
  static RemoteMessage push(String... pairs) {
    Map<String, String> data = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
    return new RemoteMessage.Builder("mivarel@fcm.googleapis.com").setData(data).build();
  }

  static List<Notification> shown(NotificationManager nm) {
    return shadowOf(nm).getAllNotifications();
  }

  static String[] actions(Notification n) {
    String[] titles = new String[n.actions == null ? 0 : n.actions.length];
    for (int i = 0; i < titles.length; i++) titles[i] = n.actions[i].title.toString();
    return titles;
  }

  /** The text view that shows text, or null. */
  static TextView find(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      TextView found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  static Intent callIntent(Context app, String callId, boolean video) {
    return new Intent(app, IncomingCallActivity.class).putExtra(MivarelNotifications.EXTRA_CALL_ID, callId)
        .putExtra(MivarelNotifications.EXTRA_URL, "/call?room=9").putExtra("name", "Awa Diop").putExtra("video", video);
  }

  @Test public void messagePushShowsOnItsChannelGroupedWithActions() {
    service.onMessageReceived(push("title", "Awa", "body", "Bonjour", "tag", "m1", "convId", "42", "group", "t1"));
    assertEquals(2, shown(nm).size());
    Notification message = shadowOf(nm).getNotification("m1".hashCode());
    Notification summary = shadowOf(nm).getNotification("mivarel_t1".hashCode());
    assertEquals("mivarel_messages", message.getChannelId());
    assertArrayEquals(new String[] { "Marquer comme lu", "R\u00e9pondre" }, actions(message));
    assertEquals("mivarel_t1", message.getGroup());
    assertTrue(summary.getGroup().equals("mivarel_t1") && (summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);

    service.onMessageReceived(push("title", "Commande", "body", "Payée", "tag", "o1", "convId", "43", "channel", "orders"));
    Notification order = shadowOf(nm).getNotification("o1".hashCode());
    assertEquals("mivarel_orders", order.getChannelId());
    assertEquals(0, actions(order).length);
  }

  @Test public void inTheForegroundOnlyChatZeroShowsAndNothingWhenOff() {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    service.onMessageReceived(push("title", "Awa", "body", "Salut", "tag", "m2", "chat", "5"));
    assertEquals(0, shown(nm).size());
    service.onMessageReceived(push("title", "MIVAREL", "body", "Annonce", "tag", "m3", "chat", "0"));
    assertEquals(2, shown(nm).size());
    main.pause();
    shadowOf(nm).setNotificationsEnabled(false);
    service.onMessageReceived(push("title", "Awa", "body", "Encore", "tag", "m4"));
    assertEquals(2, shown(nm).size());
  }

  @Test public void callPushRingsAndOpensTheCallScreenUnlessStale() {
    service.onMessageReceived(push("kind", "call", "callId", "c5", "fromName", "Awa Diop", "callType", "video",
        "url", "/call", "sentAt", String.valueOf(System.currentTimeMillis())));
    Notification call = shown(nm).get(0);
    assertEquals("mivarel_calls_v2", call.getChannelId());
    assertArrayEquals(new String[] { "R\u00e9pondre", "Rejeter" }, actions(call));
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("c5", started.getStringExtra(MivarelNotifications.EXTRA_CALL_ID));
    assertEquals("Awa Diop", started.getStringExtra("name"));
    assertTrue(started.getBooleanExtra("video", false));

    service.onMessageReceived(push("kind", "call", "callId", "c6", "fromName", "Awa Diop",
        "sentAt", String.valueOf(System.currentTimeMillis() - 51_000)));
    assertEquals(1, shown(nm).size());
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  @Test public void callCancelEndsTheCallEvenWithNotificationsOff() {
    IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, callIntent(app, "c6", false)).setup().get();
    service.onMessageReceived(push("kind", "call", "callId", "c6", "fromName", "Awa Diop"));
    assertEquals(1, shown(nm).size());
    shadowOf(nm).setNotificationsEnabled(false);
    service.onMessageReceived(push("kind", "call_cancel", "callId", "c6"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, shown(nm).size());
    assertTrue(screen.isFinishing());
  }

  @Test public void callScreenShowsRingsAnswersAndCloses() {
    IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, callIntent(app, "c7", true)).setup().get();
    View root = screen.getWindow().getDecorView();
    assertNotNull(find(root, "Awa Diop"));
    assertNotNull(find(root, "Appel vid\u00e9o entrant"));
    assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    screen.onBackPressed();
    app.sendBroadcast(new Intent(IncomingCallActivity.ACTION_CLOSE).setPackage(app.getPackageName())
        .putExtra(MivarelNotifications.EXTRA_CALL_ID, "another"));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(screen.isFinishing());
    ((View) find(root, "R\u00e9pondre").getParent()).performClick();
    Intent open = shadowOf(screen).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertTrue(open.getStringExtra(MivarelNotifications.EXTRA_URL).startsWith("/call?room=9&callAction=accept&cid=c7&t="));
    assertTrue(screen.isFinishing());

    IncomingCallActivity unanswered = Robolectric.buildActivity(IncomingCallActivity.class, callIntent(app, "c8", false)).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
    assertFalse(unanswered.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(unanswered.isFinishing());

    IncomingCallActivity closed = Robolectric.buildActivity(IncomingCallActivity.class, callIntent(app, "c9", false)).setup().get();
    MivarelNotifications.cancelCall(app, "c9");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(closed.isFinishing());
  }
}
