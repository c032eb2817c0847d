/*
 * Builds and posts the app's Android notifications. It registers channels, then turns incoming
 * message and call data into notifications whose taps and buttons lead into MainActivity,
 * IncomingCallActivity or CallActionReceiver. On API 26+, createChannels must run before posting,
 * because base binds each builder to a channel id. showMessage and showCall derive a notification
 * id from a tag through idFor and base their PendingIntent request codes on it. cancelCall
 * rebuilds the same id from the call id to remove a ringing call. showMessage, showCall,
 * cancelCall and cancelAll catch their exceptions, so a failure there ends quietly without
 * reaching the caller.
 */
package online.mivarel.business;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Canaux et notifications MIVAREL Business (messages, catégories, appels entrants).
 */
final class MivarelNotifications {

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private MivarelNotifications() {}

    /**
     * Channel ids: channelFor maps a category key to one of the first five, and showCall posts to
     * CH_CALLS.
     */
    static final String CH_MESSAGES = "mivarel_messages";
    static final String CH_ORDERS = "mivarel_orders";
    static final String CH_APPTS = "mivarel_appointments";
    static final String CH_ACTIVITY = "mivarel_activity";
    static final String CH_ANNOUNCE = "mivarel_announce";
    static final String CH_CALLS = "mivarel_calls_v2";
    /**
     * Intent extra keys: open writes EXTRA_URL, and on an answer intent also EXTRA_CALL and
     * EXTRA_CALL_ID; showCall and cancelCall send EXTRA_CALL_ID too.
     */
    static final String EXTRA_URL = "mivarel_url";
    static final String EXTRA_CALL = "mivarel_call";
    static final String EXTRA_CALL_ID = "mivarel_call_id";
    static final String EXTRA_CALL_ACTION = "mivarel_call_action";
    /**
     * Fallback group for messages without a thread key, so they still collapse under one summary.
     */
    private static final String GROUP = "mivarel_group";
    /**
     * ARGB value passed to setColor and setLightColor.
     */
    private static final int COLOR = 0xFF009E49;
    /**
     * Notification id that idFor steers around: a key whose hash is 1 gets id 8 instead.
     */
    private static final int SUMMARY_ID = 1;

    private static NotificationManager nm(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Registers all channels. On API 26+, recreating an existing id does not reset the settings
     * the user changed, so repeated calls are fine.
     */
    static void createChannels(Context ctx) {
        // Channels exist only from Android O; earlier versions rely on the priority set in base.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = nm(ctx);
        NotificationChannel msg = new NotificationChannel(CH_MESSAGES, ctx.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH);
        msg.setDescription(ctx.getString(R.string.channel_messages_desc));
        msg.enableVibration(true);
        msg.enableLights(true);
        msg.setLightColor(COLOR);
        msg.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(msg);
        // Canaux de préférences par catégorie.
        String[][] cats = {
            { CH_ORDERS, "Commandes et paiements", "Commandes, paiements et livraisons" },
            { CH_APPTS, "Rendez-vous", "Rendez-vous cr\u00e9\u00e9s, confirm\u00e9s ou rappel\u00e9s" },
            { CH_ACTIVITY, "Activit\u00e9", "Demandes de contact, avis, compte et alertes" },
            { CH_ANNOUNCE, "Annonces", "Annonces officielles de la plateforme" }
        };
        // Each row is id, visible name and description; all four get the same high importance,
        // vibration, light and private lockscreen visibility as the messages channel.
        for (String[] c : cats) {
            NotificationChannel ch = new NotificationChannel(c[0], c[1], NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(c[2]);
            ch.enableVibration(true);
            ch.enableLights(true);
            ch.setLightColor(COLOR);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(ch);
        }
        // Les canaux Android sont immuables : on change d'id et on supprime l'ancien.
        NotificationChannel call = new NotificationChannel(CH_CALLS, ctx.getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH);
        call.setDescription(ctx.getString(R.string.channel_calls_desc));
        call.enableVibration(true);
        // Pattern in milliseconds: start at once, then three 800 ms buzzes separated by 600 ms
        // pauses.
        call.setVibrationPattern(new long[] { 0, 800, 600, 800, 600, 800 });
        // Uses the default ringtone URI with the ringtone audio attributes from AudioUsage.
        call.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), AudioUsage.RINGTONE);
        call.setBypassDnd(false);
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(call);
        // Removing the old id drops its stored settings; any failure is ignored so channel setup
        // still completes.
        try { nm.deleteNotificationChannel("mivarel_calls"); } catch (Exception ignored) {}
    }

    /** Les notifications sont-elles autorisées ? */
    static boolean enabled(Context ctx) {
        return nm(ctx).areNotificationsEnabled();
    }

    /**
     * Maps the tag, or the fallback when the tag is null or empty, to an id via String.hashCode.
     * The same tag therefore always yields the same id, and a repeat post replaces the earlier
     * notification. A null fallback becomes the key "null". Example: tag "" with fallback "Alice"
     * uses "Alice".hashCode().
     */
    private static int idFor(String tag, String fallback) {
        String key = tag != null && !tag.isEmpty() ? tag : String.valueOf(fallback);
        int id = key.hashCode();
        // A key hashing to 1 yields 8, keeping the result off SUMMARY_ID.
        return id == SUMMARY_ID ? id + 7 : id;
    }

    /**
     * Builds the tap or answer intent for MainActivity. reqCode serves as both the request code
     * and part of the action, so notifications with different ids never share a PendingIntent, and
     * FLAG_UPDATE_CURRENT only refreshes extras for the same id.
     */
    private static PendingIntent open(Context ctx, String url, boolean accept, String callId, int reqCode) {
        Intent i = new Intent(ctx, MainActivity.class);
        // Brings an existing MainActivity to the top instead of stacking a new one; NEW_TASK is
        // needed because ctx may not be an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (url != null && !url.isEmpty()) i.putExtra(EXTRA_URL, url);
        // The answer path marks the intent as a call and carries the call id; plain taps carry
        // only the optional URL.
        if (accept) {
            i.putExtra(EXTRA_CALL, true);
            i.putExtra(EXTRA_CALL_ID, callId);
        }
        i.setAction("mivarel.open." + reqCode); // action distincte → PendingIntents distincts par notification
        return PendingIntent.getActivity(ctx, reqCode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Photo de profil arrondie (si possible) pour l'icône de la notification. */
    private static Bitmap roundPhoto(String url) {
        // Only https URLs are fetched; null or any other scheme means no large icon.
        if (url == null || !url.startsWith("https://")) return null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Runs on the calling thread, so posting waits for the download, bounded by these 2 s
            // connect and read timeouts.
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                Bitmap src = BitmapFactory.decodeStream(in);
                if (src == null) return null;
                // Square side is the shorter edge; for a 200x100 image, size is 100.
                int size = Math.min(src.getWidth(), src.getHeight());
                Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(out);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Draws an opaque disc first; SRC_IN then keeps the photo's pixels only where the
                // disc is.
                canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                // Centers the photo on the square: for 200x100 the offsets are -50 and 0, trimming
                // 50 px on each side.
                canvas.drawBitmap(src, (size - src.getWidth()) / 2f,
                        (size - src.getHeight()) / 2f, paint);
                return out;
            }
        } catch (Exception e) {
            // Any network or decode failure just leaves the notification without a photo.
            return null;
        }
    }

    /** Canal de préférences par clé de catégorie. */
    static String channelFor(String category) {
        // Null or unknown categories fall back to the messages channel, the only channel that gets
        // read and reply actions in showMessage.
        if ("orders".equals(category)) return CH_ORDERS;
        if ("appointments".equals(category)) return CH_APPTS;
        if ("activity".equals(category)) return CH_ACTIVITY;
        if ("announce".equals(category)) return CH_ANNOUNCE;
        return CH_MESSAGES;
    }

    /**
     * Shorter overloads pass null for the trailing category, conversation, chat and group ids.
     */
    static void showMessage(Context ctx, String title, String body, String tag, String url, String photo, String threadKey) {
        showMessage(ctx, title, body, tag, url, photo, threadKey, null);
    }

    static void showMessage(Context ctx, String title, String body, String tag, String url, String photo, String threadKey, String category) {
        showMessage(ctx, title, body, tag, url, photo, threadKey, category, null, null);
    }

    static void showMessage(Context ctx, String title, String body, String tag, String url, String photo, String threadKey, String category, String conversationId, String chatId) {
     showMessage(ctx, title, body, tag, url, photo, threadKey, category, conversationId, chatId, null);
    }

    /**
     * Posts one message notification plus a group summary. Read and reply actions are added only
     * on the messages channel, and only when an id for them is present.
     */
    static void showMessage(Context ctx, String title, String body, String tag, String url, String photo, String threadKey, String category, String conversationId, String chatId, String groupId) {
        try {
        MivarelNotifications.wake(ctx); // réveille l'écran pour un nouveau message
        String channel = channelFor(category);
        // Messages with the same thread key share a group, e.g. key "42" gives "mivarel_42";
        // without a key, all of them share GROUP.
        String group = threadKey != null && !threadKey.isEmpty() ? "mivarel_" + threadKey : GROUP;
        // Tag, else title, decides the id, so a repeat with the same tag replaces the previous
        // notification instead of adding one.
        int id = idFor(tag, title);
        Notification.Builder b = base(ctx, channel)
                .setContentTitle(title != null && !title.isEmpty() ? title : "MIVAREL")
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setGroup(group)
                .setContentIntent(open(ctx, url, false, null, id))
                .setDefaults(Notification.DEFAULT_ALL);
        // Action "Marquer comme lu" (canal messages uniquement)
        String readKind = conversationId != null && !conversationId.isEmpty() ? "conv" : (chatId != null && !chatId.isEmpty() ? "dm" : null);
        // readKind prefers the conversation id over the chat id; with only a group id there is no
        // read action.
        if (readKind != null && CH_MESSAGES.equals(channel)) {
            // Extras tell CallActionReceiver which item to mark read, and carry the notification
            // id as nid.
            Intent ri = new Intent(ctx, CallActionReceiver.class)
                    .setAction(CallActionReceiver.ACTION_READ)
                    .putExtra("kind", readKind)
                    .putExtra("id", "conv".equals(readKind) ? conversationId : chatId)
                    .putExtra("nid", id);
            ri.setData(Uri.parse("mivarel://read/" + id)); // URI unique par notification
            PendingIntent rPi = PendingIntent.getBroadcast(ctx, id, ri,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(ctx, R.drawable.ic_stat_mivarel),
                    "Marquer comme lu", rPi).build());
        }
        // Action "Répondre" inline (canal messages uniquement) — conversations, DMs et groupes.
        String replyKind = groupId != null && !groupId.isEmpty() ? "grp" : (conversationId != null && !conversationId.isEmpty() ? "conv" : chatId != null && !chatId.isEmpty() ? "dm" : null);
        // Reply target order is group, then conversation, then chat; e.g. group "g1" with chat
        // "c2" replies to g1 as "grp".
        String replyId = "grp".equals(replyKind) ? groupId : ("conv".equals(replyKind) ? conversationId : chatId);
        if (replyKind != null && CH_MESSAGES.equals(channel)) {
            Intent ri = new Intent(ctx, CallActionReceiver.class)
                    .setAction(CallActionReceiver.ACTION_REPLY)
                    .putExtra("kind", replyKind)
                    .putExtra("id", replyId)
                    .putExtra("nid", id)
                    .putExtra("title", title);
            ri.setData(Uri.parse("mivarel://reply/" + id)); // URI unique par notification
            // Request code id+7 keeps this apart from the read action's id. On API 31+ the intent
            // must be mutable so the system can add the typed reply.
            PendingIntent rPi = PendingIntent.getBroadcast(ctx, id + 7, ri,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            // The typed reply arrives in the result bundle under KEY_REPLY.
            RemoteInput replyInput = new RemoteInput.Builder(CallActionReceiver.KEY_REPLY).setLabel("Votre r\u00e9ponse\u2026").build();
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(ctx, R.drawable.ic_stat_mivarel),
                    "R\u00e9pondre", rPi).addRemoteInput(replyInput).setAllowGeneratedReplies(true).build());
        }
        // Without a usable https photo, the notification keeps only the small icon.
        Bitmap large = roundPhoto(photo);
        if (large != null) b.setLargeIcon(large);
        nm(ctx).notify(id, b.build());
        // The summary is re-posted with every message under id group.hashCode(), so each group
        // keeps one summary; FLAG_UPDATE_CURRENT makes its tap open the latest message's URL.
        Notification.Builder sb = base(ctx, channel)
                .setContentTitle(title != null && !title.isEmpty() ? title : "MIVAREL")
                .setContentText("Nouveaux messages")
                .setGroup(group)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setContentIntent(open(ctx, url, false, null, group.hashCode()));
        nm(ctx).notify(group.hashCode(), sb.build());
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts a ringing call notification on CH_CALLS with answer and reject buttons. It also
     * attaches a full-screen IncomingCallActivity when allowed, and starts that activity directly
     * when the device is unlocked or full-screen is denied.
     */
    static void showCall(Context ctx, String callId, String name, boolean video, String url, String photo) {
        try {
        MivarelNotifications.wake(ctx); // réveille l'écran à l'appel entrant
        // The key "call:"+callId is never empty, so the name fallback goes unused and cancelCall
        // can rebuild the same id from the call id alone.
        int id = idFor("call:" + callId, name);
        // One PendingIntent serves both the content tap and the answer button, each opening
        // MainActivity flagged as an accepted call.
        PendingIntent full = open(ctx, url, true, callId, id);
        Notification.Builder b = base(ctx, CH_CALLS)
                .setContentTitle(name != null && !name.isEmpty() ? name : "MIVAREL")
                .setContentText(video ? ctx.getString(R.string.call_video_incoming) : ctx.getString(R.string.call_voice_incoming))
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(full)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), AudioUsage.RINGTONE)
                .setVibrate(new long[] { 0, 800, 600, 800, 600, 800 })
                .addAction(new Notification.Action.Builder(Icon.createWithResource(ctx, R.drawable.ic_stat_mivarel),
                        ctx.getString(R.string.call_answer), full).build());
        // Bouton Refuser → CallActionReceiver.
        Intent reject = new Intent(ctx, CallActionReceiver.class)
                .setAction(CallActionReceiver.ACTION_REJECT)
                .putExtra(EXTRA_CALL_ID, callId)
                .putExtra("nid", id);
        reject.setData(Uri.parse("mivarel://reject/" + id)); // URI unique par appel
        // Request code id+11 differs from id and id+7, which the other call intents use.
        PendingIntent rPi = PendingIntent.getBroadcast(ctx, id + 11, reject,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(ctx, R.drawable.ic_stat_mivarel),
                ctx.getString(R.string.call_reject), rPi).build());
        // Auto-expiration 45 s (appel manqué).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setTimeoutAfter(45000);
        // Android 14 : l'autorisation plein écran peut être révoquée individuellement.
        boolean fsAllowed = true;
        // canUseFullScreenIntent is reached by reflection; if the lookup or call fails, fsAllowed
        // stays true.
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                fsAllowed = (boolean) NotificationManager.class
                        .getMethod("canUseFullScreenIntent").invoke(nm(ctx));
            } catch (Exception ignored) {}
        }
        // Plein écran : IncomingCallActivity.
        Intent inc = new Intent(ctx, IncomingCallActivity.class);
        inc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        inc.putExtra(EXTRA_CALL_ID, callId)
                .putExtra(EXTRA_URL, url).putExtra(IncomingCallActivity.EXTRA_NAME, name).putExtra(IncomingCallActivity.EXTRA_VIDEO, video)
                .putExtra(IncomingCallActivity.EXTRA_PHOTO, photo);
                inc.setAction("mivarel.incoming." + callId); // PendingIntent unique par appel
        PendingIntent incPi = PendingIntent.getActivity(ctx, id + 7, inc, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The full-screen intent is attached only when permitted; otherwise the direct start below
        // has to show the call screen.
        if (fsAllowed) b.setFullScreenIntent(incPi, true);
        try {
            // Ouverture directe si le plein écran est refusé ou si l'appareil est déverrouillé.
            KeyguardManager km = ctx.getSystemService(KeyguardManager.class);
            // A direct start can throw; the error is swallowed and the notification is still
            // posted below.
            if (!fsAllowed || (km != null && !km.isKeyguardLocked())) ctx.startActivity(inc);
        } catch (Throwable ignored) {}
        Bitmap largeCall = roundPhoto(photo);
        if (largeCall != null) b.setLargeIcon(largeCall);
        Notification n = b.build();
        n.flags |= Notification.FLAG_INSISTENT; // son en boucle jusqu'à réponse/annulation
        nm(ctx).notify(id, n);
        } catch (Exception ignored) {
        }
    }

    /** Réveille l'écran brièvement à la réception d'un appel/message. */
    static void wake(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // Only a screen that is off gets woken; the lock releases itself after 4000 ms, so no
            // release call is needed.
            if (pm != null && !pm.isInteractive()) {
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "mivarel:notif");
                wl.acquire(4000);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Removes the call notification by rebuilding its id from "call:"+callId, then asks the
     * incoming call screen to close.
     */
    static void cancelCall(Context ctx, String callId) {
        try {
            nm(ctx).cancel(idFor("call:" + callId, null));
        } catch (Exception ignored) {
        }
        // Demande la fermeture de l'écran d'appel entrant pour cet appel
        try {
            // setPackage keeps this broadcast inside the app, and the extra carries which call
            // ended.
            ctx.sendBroadcast(new Intent(IncomingCallActivity.ACTION_CLOSE)
                    .setPackage(ctx.getPackageName()).putExtra(EXTRA_CALL_ID, callId));
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes every notification this app has posted, ignoring errors.
     */
    static void cancelAll(Context ctx) {
        try {
            nm(ctx).cancelAll();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shared builder setup: small icon, accent color and a shown timestamp of now. On API 26+ the
     * channel decides importance; below that the channel id is not used.
     */
    private static Notification.Builder base(Context ctx, String channel) {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, channel)
                : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat_mivarel)
                .setColor(COLOR)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
        // Pre-O devices take importance from priority, so HIGH matches the channels' high
        // importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH);
        return b;
    }

    /**
     * Holder class: RINGTONE is built on first use, by createChannels or showCall.
     */
    private static final class AudioUsage {
        static final AudioAttributes RINGTONE =
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
    }
}
