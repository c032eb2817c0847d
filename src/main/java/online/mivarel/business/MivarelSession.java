package online.mivarel.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Session du wrapper : sauvegarde persistante des jetons JWT lus depuis la
 * WebView, pour restaurer la session après la fin du processus.
 *
 * Restauration côté JS : ré-écrit dans la WebView les clés absentes du
 * localStorage, puis recharge une fois la page (sessionStorage = une seule
 * fois par session de navigation).
 */
final class MivarelSession {

    private MivarelSession() {}

    private static final String PREFS = "mivarel_session";

    /**
     * Tried in this order by registerPush and postAction; postAction stops at the first one that
     * succeeds.
     */
    static final String[] KEYS = { "customer_token", "company_token", "agent_token" };

    /** Vrai si la clé est une des clés de session gérées. */
    static boolean allowed(String key) {
        for (String k : KEYS) if (k.equals(key)) return true;
        return false;
    }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Sauvegarde (jetons d'au moins 20 caractères) et tente l'enregistrement push. */
    static void save(Context ctx, String key, String token) {
        // Unknown keys, null values and tokens under 20 characters are ignored; for example, a
        // 19-character token is not stored.
        if (!allowed(key) || token == null || token.length() < 20) return;
        sp(ctx).edit().putString(key, token).apply();
        MivarelSession.registerPush(ctx); // fire-and-forget (best effort)
    }

    /** Efface un jeton de session. */
    static void clear(Context ctx, String key) {
        // Only the local copy is removed; the server registration is left unchanged.
        if (allowed(key)) sp(ctx).edit().remove(key).apply();
    }

    /** Script de restauration : rétablit les clés manquantes, puis UN reload. */
    static String restoreScript(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("(function(){try{var n=0;");
        for (String key : KEYS) {
            String val = sp(ctx).getString(key, "");
            if (val.isEmpty()) continue;
            // Keys come from KEYS and contain no quotes. Single quotes are removed from values so
            // they fit the quoted JS literal, so such a value is restored in altered form.
            sb.append("if(!localStorage.getItem('").append(key).append("')){")
              .append("localStorage.setItem('").append(key).append("','")
              .append(val.replace("'", "")).append("');n++;}");
        }
        // The page reloads only when something was restored and this tab has not already reloaded,
        // so it reloads at most once.
        sb.append("if(n&&!sessionStorage.getItem('mivarel_restored')){")
          .append("sessionStorage.setItem('mivarel_restored','1');location.reload();}")
          .append("}catch(e){}})()");
        return sb.toString();
    }

    /** Enregistre le jeton FCM auprès du serveur pour chaque session sauvegardée. */
    static void registerPush(final Context ctx) {
        // The application context keeps the worker thread from holding an Activity.
        final Context appCtx = ctx.getApplicationContext();
        final SharedPreferences prefs = appCtx.getSharedPreferences("mivarel", Context.MODE_PRIVATE);
        final String fcm = prefs.getString("fcm_token", "");
        if (fcm.isEmpty()) return;
        // Sends one POST per saved JWT, one after another; each can take up to 16 s.
        new Thread(new Runnable() { public void run() {
            for (String key : KEYS) {
                String jwt = sp(appCtx).getString(key, "");
                if (jwt.isEmpty()) continue;
                try {
                    URL u = new URL("https://api.service.example/api/push/fcm-token");
                    HttpURLConnection con = (HttpURLConnection) u.openConnection();
                    con.setRequestMethod("POST");
                    con.setConnectTimeout(8000);
                    con.setReadTimeout(8000);
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Authorization", "Bearer " + jwt);
                    String body = "{\"token\":\"" + fcm + "\",\"platform\":\"android\","
                            + "\"device\":\"" + (Build.MANUFACTURER + " " + Build.MODEL).replace("\"", "") + "\"}";
                    OutputStream os = con.getOutputStream();
                    os.write(body.getBytes("UTF-8"));
                    os.close();
                    int code = con.getResponseCode();
                    // The code is overwritten for each key, so the last key tried decides the
                    // stored result.
                    appCtx.getSharedPreferences("mivarel", Context.MODE_PRIVATE)
                        .edit().putInt("register_code", code)
                        .putLong("register_at", System.currentTimeMillis())
                        .apply();
                    // Only 401 removes the JWT; other codes keep it for later retries.
                    if (code == 401) {
                        // JWT expiré/invalide : le supprimer pour ne PLUS l'envoyer.
                        sp(appCtx).edit().remove(key).apply();
                    }
                    con.disconnect();
                } catch (Exception e) {
                    appCtx.getSharedPreferences("mivarel", Context.MODE_PRIVATE)
                        .edit().putInt("register_code", -1)
                        .putString("fcm_error", "Enregistrement : " + e.getMessage()).apply();
                }
            }
        }}).start();
    }

    /** Action authentifiée best-effort : essaie chaque JWT sauvegardé.
     *  okMarker ≠ null : ne s'arrête sur une réponse 200 que si elle contient le
     *  marqueur (sans espaces) — sinon on essaie le JWT suivant.
     *  after (nullable) s'exécute ensuite sur le fil de l'action. */
    static void postAction(Context ctx, final String path, final String body, final String okMarker, final Runnable after) {
        final Context appCtx = ctx.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            try {
                for (String key : KEYS) {
                    String jwt = sp(appCtx).getString(key, "");
                    if (jwt.isEmpty()) continue;
                    try {
                        URL u = new URL("https://api.service.example" + path);
                        HttpURLConnection con = (HttpURLConnection) u.openConnection();
                        con.setRequestMethod("POST");
                        con.setConnectTimeout(8000);
                        con.setReadTimeout(8000);
                        con.setDoOutput(true);
                        con.setRequestProperty("Content-Type", "application/json");
                        con.setRequestProperty("Authorization", "Bearer " + jwt);
                        OutputStream os = con.getOutputStream();
                        os.write(body.getBytes("UTF-8"));
                        os.close();
                        int code = con.getResponseCode();
                        String resp = "";
                        try {
                            // Codes of 400 and above return their body through the error stream.
                            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
                            if (in != null) {
                                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                byte[] b = new byte[512]; int r;
                                while ((r = in.read(b)) > 0) bo.write(b, 0, r);
                                resp = bo.toString("UTF-8");
                            }
                        } catch (Exception ignored) {}
                        con.disconnect();
                        // Spaces are removed before matching, so "rejected": true matches
                        // "rejected":true.
                        if (code == 200 && (okMarker == null || resp.replace(" ", "").contains(okMarker))) return;
                    } catch (Exception ignored) {}
                }
            } finally {
                // This runs on the background thread, even when every JWT failed.
                if (after != null) after.run(); // après la réponse, sur le fil de l'action
            }
        }}).start();
    }

    static void rejectCall(Context ctx, final String callId) {
        postAction(ctx, "/api/call/reject",
                "{\"callId\":\"" + String.valueOf(callId).replace("\"", "") + "\"}", "\"rejected\":true", null);
    }
}
