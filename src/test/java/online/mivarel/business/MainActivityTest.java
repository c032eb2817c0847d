package online.mivarel.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);

  static WebView web(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** A GET of url as the WebView hands it to its client. */
  static WebResourceRequest get(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) ->
            switch (method.getName()) {
              case "getUrl" -> Uri.parse(url);
              case "getMethod" -> "GET";
              case "getRequestHeaders" -> new HashMap<String, String>();
              default -> false;
            });
  }

  @Test public void launchShowsTheSiteAndTracksTheForeground() {
    nm.notify(5, new android.app.Notification.Builder(app, MivarelNotifications.CH_MESSAGES)
        .setSmallIcon(R.drawable.ic_stat_mivarel).build());
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    WebView view = web(activity);
    assertEquals("https://api.service.example/", shadowOf(view).getLastLoadedUrl());
    assertTrue(view.getSettings().getJavaScriptEnabled() && view.getSettings().getDomStorageEnabled());
    assertEquals(6, shadowOf(nm).getNotificationChannels().size());
    assertEquals("Messages", nm.getNotificationChannel("mivarel_messages").getName());
    assertEquals("Appels", nm.getNotificationChannel("mivarel_calls_v2").getName());
    assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertTrue(MainActivity.inForeground);
    assertEquals(0, shadowOf(nm).size());
    controller.pause();
    assertFalse(MainActivity.inForeground);
  }

  @Test public void finishedPageRestoresOnceThenSavesAndClearsTokens() {
    SharedPreferences session = app.getSharedPreferences("mivarel_session", Context.MODE_PRIVATE);
    session.edit().putString("company_token", "company-token-kept-until-logout").apply();
    WebView view = web(Robolectric.buildActivity(MainActivity.class).create().get());
    shadowOf(view).getWebViewClient().onPageFinished(view, "https://api.service.example/");
    String script = shadowOf(view).getLastEvaluatedJavascript();
    assertTrue(script.contains("localStorage.setItem('company_token','company-token-kept-until-logout')"));
    assertTrue(script.contains("!sessionStorage.getItem('mivarel_restored')"));
    assertTrue(script.contains("sessionStorage.setItem('mivarel_restored','1')"));
    shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(
        "{\"customer_token\":\"customer-token-from-the-page\",\"company_token\":null,\"agent_token\":null}");
    assertEquals("customer-token-from-the-page", session.getString("customer_token", null));
    assertNull(session.getString("company_token", null));
  }

  @Test public void notificationIntentOpensItsPageOnCreateAndOnNewIntent() {
    Intent intent = new Intent(app, MainActivity.class).putExtra(MivarelNotifications.EXTRA_URL, "/chat?x=1");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
    assertEquals("https://api.service.example/chat?x=1", shadowOf(web(controller.get())).getLastLoadedUrl());
    controller.newIntent(new Intent(app, MainActivity.class).putExtra(MivarelNotifications.EXTRA_URL, "/orders"));
    assertEquals("https://api.service.example/orders", shadowOf(web(controller.get())).getLastLoadedUrl());
  }

  @Test public void callIntentEndsTheRingingAndOpensTheCall() {
    MivarelNotifications.showCall(app, "c7", "Awa", false, "/call", null);
    assertEquals(1, shadowOf(nm).size());
    Intent intent = new Intent(app, MainActivity.class).putExtra(MivarelNotifications.EXTRA_URL, "/call")
        .putExtra(MivarelNotifications.EXTRA_CALL, true).putExtra(MivarelNotifications.EXTRA_CALL_ID, "c7");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create().get();
    assertEquals(0, shadowOf(nm).size());
    assertTrue(shadowOf(web(activity)).getLastLoadedUrl().startsWith("https://api.service.example/call?callAction=accept&cid=c7&t="));
  }
}
