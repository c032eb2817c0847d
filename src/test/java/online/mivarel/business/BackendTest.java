package online.mivarel.business;

import static online.mivarel.business.MainActivityTest.get;
import static online.mivarel.business.MainActivityTest.web;
import static online.mivarel.business.PushTest.push;
import static online.mivarel.business.PushTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import backend.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What calls the back end, against its stand-in (stubs/backend). */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private final SharedPreferences session = app.getSharedPreferences("mivarel_session", Context.MODE_PRIVATE);
  private final MivarelMessagingService service = Robolectric.setupService(MivarelMessagingService.class);
  private BackendStub backend;

  @Before public void start() throws Exception {
    backend = BackendStub.start();
    session.edit().putString("customer_token", BackendStub.CUSTOMER).apply();
  }

  @After public void stop() { backend.stop(); }

  /** Waits, running the main looper, until the condition holds (10 s at most). */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test public void newPushTokenIsRegisteredForEachSessionAndReachesThePage() throws Exception {
    session.edit().putString("company_token", BackendStub.COMPANY).putString("agent_token", "agent-token-expired-000000").apply();
    WebView page = web(Robolectric.buildActivity(MainActivity.class).create().get());
    service.onNewToken("fcm-token-1");
    await(() -> backend.pushTokens.size() == 2 && !session.contains("agent_token"));
    assertEquals("fcm-token-1", backend.pushTokens.get(BackendStub.CUSTOMER));
    assertEquals("fcm-token-1", backend.pushTokens.get(BackendStub.COMPANY));
    assertTrue(backend.received.get(0).body().contains("\"platform\":\"android\""));
    assertTrue(session.contains("company_token"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("window.onFcmToken(\"fcm-token-1\")"));
  }

  @Test public void callIsRejectedFromTheScreenAndFromTheNotification() throws Exception {
    IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, PushTest.callIntent(app, "c7", false)).setup().get();
    ((View) PushTest.find(screen.getWindow().getDecorView(), "Rejeter").getParent()).performClick();
    assertTrue(screen.isFinishing());
    await(() -> backend.rejectedCalls.contains("c7"));

    service.onMessageReceived(push("kind", "call", "callId", "c8", "fromName", "Awa Diop"));
    shown(nm).get(0).actions[1].actionIntent.send();
    await(() -> backend.rejectedCalls.contains("c8"));
    assertEquals(0, shown(nm).size());
  }

  @Test public void markReadRemovesTheNotificationThenPosts() throws Exception {
    service.onMessageReceived(push("title", "Awa", "body", "Bonjour", "tag", "m1", "convId", "42"));
    Notification message = shadowOf(nm).getNotification("m1".hashCode());
    message.actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(nm).getNotification("m1".hashCode()));
    await(() -> backend.read.contains("conv:42"));
  }

  @Test public void inlineReplyPostsThenMarksReadThenRemovesTheNotification() throws Exception {
    service.onMessageReceived(push("title", "Awa", "body", "Bonjour", "tag", "m1", "threadId", "dm7",
        "photo", "https://api.service.example/img/photo.png"));
    Notification message = shadowOf(nm).getNotification("m1".hashCode());
    assertNotNull(message.getLargeIcon());
    Notification.Action reply = message.actions[1];
    reply.actionIntent.send(app, 0, typed(reply, "   "));
    shadowOf(Looper.getMainLooper()).idle();
    Thread.sleep(300);
    assertEquals(1, backend.received.size());
    reply.actionIntent.send(app, 0, typed(reply, " Merci ! "));
    await(() -> shadowOf(nm).getNotification("m1".hashCode()) == null);
    assertEquals("Merci !", backend.replies.get("dm:7"));
    assertTrue(backend.read.contains("dm:7"));
    assertEquals(List.of("/img/photo.png", "/api/notif-reply", "/api/mark-read"), backend.received.stream().map(r -> r.path()).toList());
  }

  private static Intent typed(Notification.Action action, String text) {
    Intent fill = new Intent();
    Bundle results = new Bundle();
    results.putCharSequence(CallActionReceiver.KEY_REPLY, text);
    RemoteInput.addResultsToIntent(action.getRemoteInputs(), fill, results);
    return fill;
  }

  @Test public void siteIsCachedForOfflineAndRefreshedWithItsETag() throws Exception {
    WebView page = web(Robolectric.buildActivity(MainActivity.class).create().get());
    WebViewClient client = shadowOf(page).getWebViewClient();
    byte[] html = Files.readAllBytes(Paths.get("stubs/site/index.html"));
    String root = "https://api.service.example/";
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    NetworkInfo network = cm.getActiveNetworkInfo();

    assertEquals(new String(html, "UTF-8"), body(client.shouldInterceptRequest(page, get(root))));
    shadowOf(cm).setActiveNetworkInfo(null);
    WebResourceResponse offline = client.shouldInterceptRequest(page, get(root));
    assertEquals("text/html", offline.getMimeType());
    assertEquals(new String(html, "UTF-8"), body(offline));
    assertEquals(1, backend.received.size());

    shadowOf(cm).setActiveNetworkInfo(network);
    assertNotNull(client.shouldInterceptRequest(page, get(root)));
    await(() -> backend.received.size() == 2);
    String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(html)) + "\"";
    assertEquals(etag, backend.received.get(1).headers().getFirst("If-None-Match"));
    assertTrue(backend.received.get(1).headers().getFirst("Cookie").startsWith("sid="));
    assertNotNull(client.shouldInterceptRequest(page, get(root)));
    assertNull(client.shouldInterceptRequest(page, get(root + "api/me")));
    assertNull(client.shouldInterceptRequest(page, get(root + "espace-pro")));
    Thread.sleep(300);
    assertEquals(3, backend.received.size());
  }

  private static String body(WebResourceResponse response) throws Exception {
    return new String(response.getData().readAllBytes(), response.getEncoding());
  }
}
