package online.mivarel.business;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import backend.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README), not one of the tests: starts the back-end stand-in, launches MainActivity
 * under Robolectric, passes the WebView's first request for the page through MainActivity's
 * WebViewClient as the WebView does, and prints the page's address and what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test public void start() throws Exception {
    BackendStub backend = BackendStub.start();
    try {
      WebView page = MainActivityTest.web(Robolectric.buildActivity(MainActivity.class).setup().get());
      String url = shadowOf(page).getLastLoadedUrl();
      WebResourceResponse response = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, MainActivityTest.get(url));
      System.out.println(url + " -> " + response.getStatusCode() + " " + response.getMimeType() + "; " + response.getEncoding());
      System.out.println(new String(response.getData().readAllBytes(), response.getEncoding()));
    } finally {
      backend.stop();
    }
  }
}
