/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen, rings and
 * vibrates. It closes on reject, on answer, on a CALL_CLOSE broadcast, or after 45 seconds.
 * onCreate reads the call extras, builds the view in code, starts the avatar download on a
 * background thread, registers the close receiver and starts ringing. The done flag is the shared
 * state: finishCall sets it once, and the photo callback and the pre-28 ring loop check it so they
 * stop after the screen closes. Answering hands the call to MainActivity through a URL that
 * carries the call action in its query.
 */
package online.mivarel.business;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Écran d'appel entrant natif : plein écran, réveille l'écran,
 * passe au-dessus du verrouillage, sonnerie de l'appareil + vibration tant que
 * l'appel sonne. Se ferme seul s'il est répondu/rejeté ailleurs (CALL_CLOSE).
 */
public class IncomingCallActivity extends Activity {
  /**
   * Broadcast action the closer receiver listens for; a sender may add a call id in
   * MivarelNotifications.EXTRA_CALL_ID to target one call.
   */
  static final String ACTION_CLOSE = "online.mivarel.business.CALL_CLOSE";
  static final String EXTRA_NAME = "name";
  static final String EXTRA_PHOTO = "photo";
  static final String EXTRA_VIDEO = "video";

  private String callId, url;
  private Ringtone ringtone;
  private Vibrator vibrator;
  /**
   * Set by finishCall or onDestroy and never cleared; it turns later finishCall and respond calls
   * into no-ops.
   */
  private boolean done;
  private ImageView avatar;
  /**
   * Main-thread handler used for the 45-second timeout, the pre-28 ring loop and handing the
   * downloaded photo to the view.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  private final BroadcastReceiver closer = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String cid = intent.getStringExtra(MivarelNotifications.EXTRA_CALL_ID);
      // A broadcast with no call id, or an empty one, closes whatever call is showing; otherwise
      // only the matching call closes.
      if (cid == null || cid.isEmpty() || cid.equals(callId)) finishCall();
    }
  };

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    try {
      // setShowWhenLocked, setTurnScreenOn and requestDismissKeyguard exist only from API 27; the
      // window flags below are added on every release.
      if (Build.VERSION.SDK_INT >= 27) {
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null) km.requestDismissKeyguard(this, null);
      }
      getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // Barre d'état transparente pour que le dégradé passe dessous.
      getWindow().setStatusBarColor(Color.TRANSPARENT);
      getWindow().setNavigationBarColor(Color.parseColor("#04331C"));
    } catch (Throwable ignored) {}

    Intent it = getIntent();
    callId = it.getStringExtra(MivarelNotifications.EXTRA_CALL_ID);
    url = it.getStringExtra(MivarelNotifications.EXTRA_URL);
    String name = it.getStringExtra(EXTRA_NAME);
    // A missing or empty name falls back to the brand name for both the title and the initials.
    if (name == null || name.isEmpty()) name = "MIVAREL";
    boolean video = it.getBooleanExtra(EXTRA_VIDEO, false);

    setContentView(build(name, video));
    loadPhoto(it.getStringExtra(EXTRA_PHOTO));
    // Both finishCall and onDestroy unregister this receiver.
    registerReceiver(closer, new IntentFilter(ACTION_CLOSE));
    startRinging();
    // Closes the screen after 45000 ms if nobody has acted; finishCall returns early if the call
    // already ended.
    ui.postDelayed(new Runnable() { @Override public void run() { finishCall(); } }, 45000);
  }

  /**
   * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(24) is 24 × 2.75 +
   * 0.5 = 66.5, truncated to 66.
   */
  private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

  /**
   * Builds the layout in code: a gradient FrameLayout holding one centered column of header,
   * avatar, name, subtitle, a weighted spacer and the button row at the bottom.
   */
  private View build(String name, boolean video) {
    FrameLayout root = new FrameLayout(this);
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { Color.parseColor("#0B7A3E"), Color.parseColor("#064E3B"), Color.parseColor("#04331C") }));

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    col.setPadding(dp(24), dp(72), dp(24), dp(56));
    // -1 is MATCH_PARENT for width and height, so the column fills the screen.
    root.addView(col, new FrameLayout.LayoutParams(-1, -1));

    // En-tête de marque
    TextView brand = text("MIVAREL", 14, Color.parseColor("#B7E4C7"), true);
    brand.setLetterSpacing(0.25f);
    col.addView(brand);
    TextView kind = text(video ? "Appel vidéo entrant" : "Appel vocal entrant", 16, Color.WHITE, false);
    kind.setPadding(0, dp(10), 0, 0);
    col.addView(kind);

    // Avatar (initiales en repli, photo via le réseau sinon)
    avatar = new ImageView(this);
    avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
    GradientDrawable ring = new GradientDrawable();
    ring.setShape(GradientDrawable.OVAL);
    ring.setColor(Color.parseColor("#1F9D55"));
    ring.setStroke(dp(4), Color.parseColor("#66FFFFFF"));
    avatar.setBackground(ring);
    avatar.setClipToOutline(true);
    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(150), dp(150));
    ap.topMargin = dp(44);
    col.addView(avatar, ap);
    // The initials bitmap is set at once so the avatar is never blank; loadPhoto may replace it
    // later.
    avatar.setImageBitmap(initials(name));

    TextView who = text(name, 30, Color.WHITE, true);
    who.setGravity(Gravity.CENTER);
    who.setPadding(0, dp(28), 0, 0);
    // Long names wrap to at most two lines.
    who.setMaxLines(2);
    col.addView(who);
    TextView sub = text(video ? "Appel vidéo MIVAREL" : "Appel vocal MIVAREL", 15, Color.parseColor("#B7E4C7"), false);
    sub.setPadding(0, dp(8), 0, 0);
    col.addView(sub);

    // Espaceur
    col.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));

    // Boutons Rejeter / Répondre
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER);
    row.addView(action("Rejeter", "#E5484D", "☎", false));
    // Fixed 96 dp gap between the reject and answer buttons.
    row.addView(new View(this), new LinearLayout.LayoutParams(dp(96), 1));
    row.addView(action("Répondre", "#22C55E", video ? "🎥" : "☎", true));
    col.addView(row);
    return root;
  }

  private TextView text(String s, int sp, int color, boolean bold) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(sp);
    t.setTextColor(color);
    t.setGravity(Gravity.CENTER);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  /**
   * Returns a colored circle with a label under it; the whole column is the click target and
   * passes the answer flag to respond.
   */
  private View action(String label, String hex, String glyph, final boolean answer) {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    TextView circle = new TextView(this);
    circle.setText(answer ? "✆" : "✖");
    circle.setTextSize(30);
    circle.setTextColor(Color.WHITE);
    circle.setGravity(Gravity.CENTER);
    GradientDrawable c = new GradientDrawable();
    c.setShape(GradientDrawable.OVAL);
    c.setColor(Color.parseColor(hex));
    circle.setBackground(c);
    circle.setElevation(dp(6));
    col.addView(circle, new LinearLayout.LayoutParams(dp(76), dp(76)));
    TextView t = text(label, 14, Color.WHITE, false);
    t.setPadding(0, dp(10), 0, 0);
    col.addView(t);
    col.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { respond(answer); }
    });
    return col;
  }

  /**
   * Draws up to two uppercase initials from the first two words: "jean paul marc" gives "JP", and
   * the fallback "MIVAREL" gives "M".
   */
  private Bitmap initials(String name) {
    // Square bitmap of the same 150 dp as the avatar view.
    int s = dp(150);
    Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(b);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(Color.parseColor("#1F9D55"));
    cv.drawRect(0, 0, s, s, p);
    StringBuilder init = new StringBuilder();
    // A name of only spaces is not empty, so it passes the fallback in onCreate, splits into one
    // empty word and draws no initials.
    for (String w : name.trim().split("\\s+")) {
      if (w.isEmpty()) continue;
      init.append(Character.toUpperCase(w.charAt(0)));
      if (init.length() >= 2) break;
    }
    p.setColor(Color.WHITE);
    p.setTextSize(s * 0.4f);
    p.setTextAlign(Paint.Align.CENTER);
    p.setTypeface(Typeface.DEFAULT_BOLD);
    // The baseline sits 0.35 of the text size below the middle to center the capitals vertically:
    // with s = 300 px the text size is 120 and the baseline is 150 + 42 = 192.
    cv.drawText(init.toString(), s / 2f, s / 2f + p.getTextSize() * 0.35f, p);
    return b;
  }

  private void loadPhoto(final String photo) {
    // Only https URLs are fetched; anything else keeps the initials.
    if (photo == null || !photo.startsWith("https://")) return;
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          HttpURLConnection con = (HttpURLConnection) new URL(photo).openConnection();
          // 3 s connect and 3 s read limits stop a slow server from holding the thread for long.
          con.setConnectTimeout(3000);
          con.setReadTimeout(3000);
          final Bitmap bm;
          try (InputStream in = con.getInputStream()) { bm = BitmapFactory.decodeStream(in); }
          // decodeStream returns null for data it cannot decode, and then the initials stay.
          if (bm != null) ui.post(new Runnable() {
            // The done check keeps a late download from touching a closed screen.
            @Override public void run() { if (!done) avatar.setImageBitmap(bm); }
          });
        } catch (Exception ignored) {}
      }
    }).start();
  }

  private void startRinging() {
    try {
      Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      ringtone = RingtoneManager.getRingtone(this, uri);
      if (ringtone != null) {
        ringtone.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        // setLooping exists only from API 28; older releases rely on the manual loop at the end of
        // this method.
        if (Build.VERSION.SDK_INT >= 28) ringtone.setLooping(true);
        ringtone.play();
      }
    } catch (Throwable ignored) {}
    try {
      vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      // Waveform of 0 ms delay, 900 ms on and 700 ms off. Repeat index 0 restarts from the start,
      // so vibration continues until stopRinging cancels it.
      long[] pattern = { 0, 900, 700 };
      if (vibrator != null) {
        if (Build.VERSION.SDK_INT >= 26) vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        else vibrator.vibrate(pattern, 0);
      }
    } catch (Throwable ignored) {}
    // Pré-28 : boucle la sonnerie à la main jusqu'à fin de l'appel.
    if (Build.VERSION.SDK_INT < 28) {
      // Every 1500 ms, restarts the ringtone if it has stopped. Rescheduling ends once done is set
      // or if no ringtone was found.
      ui.postDelayed(new Runnable() {
        @Override public void run() {
          if (done || ringtone == null) return;
          if (!ringtone.isPlaying()) ringtone.play();
          ui.postDelayed(this, 1500);
        }
      }, 1500);
    }
  }

  /**
   * Each stop is wrapped separately, so a failure in one still lets the other run.
   */
  private void stopRinging() {
    try { if (ringtone != null) ringtone.stop(); } catch (Throwable ignored) {}
    try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) {}
  }

  /**
   * Reject reports the call from here; answer hands over to MainActivity. Both end in finishCall,
   * and a tap after done does nothing.
   */
  private void respond(boolean accept) {
    if (done) return;
    if (!accept) {
      // A null call id reaches cancelCall as an empty string, while rejectCall gets it as is.
      MivarelNotifications.cancelCall(this, callId == null ? "" : callId);
      MivarelSession.rejectCall(this, callId);
      finishCall();
      return;
    }
    Intent open = new Intent(this, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // The query is joined with & or ? as needed: "/chat?x=1" gives
    // "/chat?x=1&callAction=accept&cid=…&t=…", and a missing url gives "/?callAction=…". The
    // timestamp makes each URL different.
    String u = url == null || url.isEmpty() ? "/" : url;
    open.putExtra(MivarelNotifications.EXTRA_URL, u + (u.contains("?") ? "&" : "?") + "callAction=" + (accept ? "accept" : "reject")
        + "&cid=" + callId + "&t=" + System.currentTimeMillis());
    open.putExtra(MivarelNotifications.EXTRA_CALL, true);
    open.putExtra(MivarelNotifications.EXTRA_CALL_ID, callId);
    open.putExtra(MivarelNotifications.EXTRA_CALL_ACTION, accept ? "accept" : "reject");
    // Putting the call id and a or r in the action makes the intent differ for each call and
    // choice.
    open.setAction("mivarel.call." + callId + "." + (accept ? "a" : "r")); // unicité de l'extra
    // The call notification is removed before MainActivity takes over.
    MivarelNotifications.cancelCall(this, callId == null ? "" : callId);
    startActivity(open);
    finishCall();
  }

  /**
   * Runs at most once: stops sound and vibration, unregisters the close receiver and finishes the
   * activity.
   */
  private void finishCall() {
    if (done) return;
    done = true;
    stopRinging();
    // onDestroy unregisters again, so the second attempt throws and is swallowed.
    try { unregisterReceiver(closer); } catch (Throwable ignored) {}
    finish();
  }

  /**
   * Covers the activity being destroyed without finishCall, so ringing and the ring loop stop with
   * the screen.
   */
  @Override protected void onDestroy() {
    done = true;
    stopRinging();
    try { unregisterReceiver(closer); } catch (Throwable ignored) {}
    super.onDestroy();
  }

  /**
   * Back is consumed, so the screen is left only through a button, the close broadcast or the
   * timeout.
   */
  @Override public void onBackPressed() { /* l'utilisateur doit répondre ou rejeter */ }
}
