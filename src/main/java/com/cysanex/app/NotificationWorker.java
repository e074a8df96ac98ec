/*
 * A background worker that, on each run, first checks a JSON endpoint for new server notifications
 * and then posts the daily reminder once it is due. doWork calls fetchServerNotifications and then
 * checkAndShowDailyReminder. Both read and write the same private "hudue_prefs" store: the first
 * keeps the highest notification id already shown, the second keeps the time of the last reminder.
 * Both hand off to triggerNotification, which makes sure the channel exists and builds a tap
 * intent into MainActivity. It posts only when the notification permission is granted or the OS
 * version has no such permission.
 */
package com.cysanex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationWorker extends Worker {

    // تأكدي من الـ URL الصحيح لمتجرك
    static final String WEBSITE_URL = "https://store.example/";
    /**
     * The channel creation and every builder use this one id, so the two must stay equal for
     * posted notifications to land in the created channel.
     */
    private static final String CHANNEL_ID = "hudue_alerts_channel";

    // قائمة ثابتة بالتذكيرات اليومية لدوري مقنع ودافئ
    private static final String[] DAILY_REMINDERS = {
            "نسائم الهدوء بانتظاركِ 🌟 | تفصّلي بزيارة متجر هدوء لتصفح أحدث مفارش السرير واللحافات الملكية.",
            "راحتكِ تبدأ من غرفتكِ 🛌 | استكشفي تخفيضات هدوء الحصرية لوسائد ومستلزمات النوم المريحة.",
            "جددي غرفتكِ اليوم ✨ | تشكيلة راقية من الشراشف القطنية الناعمة بانتظار لمستكِ الفنية.",
            "سريركِ يستحق الأفضل 🌙 | تسوقي لحافات HUDUÉ الفاخرة التي تضمن لكِ نوماً هادئاً كالأحلام."
    };

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        // 1. فحص الإشعارات القادمة من السيرفر (الأولوية القصوى)
        fetchServerNotifications(context);

        // 2. فحص ما إذا كان الوقت قد حان لإرسال "التذكير اليومي"
        checkAndShowDailyReminder(context);

        // A failed fetch is caught inside fetchServerNotifications, so the run still reports
        // success and WorkManager does not retry it; new items are picked up on the next scheduled
        // run.
        return Result.success();
    }

    private void fetchServerNotifications(Context context) {
        HttpURLConnection conn = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("hudue_prefs", Context.MODE_PRIVATE);
            String baseUrl = prefs.getString("base_url", WEBSITE_URL);
            URL url = new URL(baseUrl + "api_notifications.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                // A missing "success" or "notifications" key throws JSONException, which the outer
                // catch handles. Nothing is shown in that case and last_notif_id is left
                // unchanged.
                JSONObject json = new JSONObject(response.toString());
                if (json.getBoolean("success")) {
                    JSONArray notifs = json.getJSONArray("notifications");
                    if (notifs.length() > 0) {
                        int lastId = prefs.getInt("last_notif_id", 0);
                        int maxId = lastId;

                        // Each id is compared with the stored lastId, not with a running maximum,
                        // so array order does not affect which items show. With lastId 5 and ids
                        // [8, 6, 3], the loop skips 3, posts 6 and then 8, and saves 8. The server
                        // id also becomes the system notification id, so a repeated id replaces
                        // the earlier notification.
                        for (int i = notifs.length() - 1; i >= 0; i--) {
                            JSONObject n = notifs.getJSONObject(i);
                            int id = n.getInt("id");

                            if (id > lastId) {
                                String title = n.optString("title");
                                String body = n.optString("body");
                                String link = n.optString("link");

                                triggerNotification(context, id, title, body, link);
                                if (id > maxId) maxId = id;
                            }
                        }
                        // The saved id only moves forward. If an exception stops the loop partway,
                        // this write is skipped, and items already posted in that run show again
                        // next time.
                        if (maxId > lastId) {
                            prefs.edit().putInt("last_notif_id", maxId).apply();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnecting also closes the response stream, after an exception too.
            if (conn != null) conn.disconnect();
        }
    }

    private void checkAndShowDailyReminder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hudue_prefs", Context.MODE_PRIVATE);

        long lastReminderTime = prefs.getLong("last_daily_reminder_time", 0);
        long currentTime = System.currentTimeMillis();
        // 86,400,000 ms fits in an int, so the int multiplication does not overflow before
        // widening to long.
        long TWENTY_FOUR_HOURS_MILLIS = 24 * 60 * 60 * 1000; // الأربع والعشرون ساعة (يوم كامل)

        // A stored 0 means no reminder has been sent yet. If the device clock moves backwards, the
        // difference is negative and no reminder is sent until a full day has passed again.
        if (currentTime - lastReminderTime >= TWENTY_FOUR_HOURS_MILLIS || lastReminderTime == 0) {
            Random rand = new Random();
            String message = DAILY_REMINDERS[rand.nextInt(DAILY_REMINDERS.length)];

            // The fixed id 99999 makes each reminder replace the previous one. The timestamp below
            // is saved even if posting was skipped for lack of permission.
            triggerNotification(context, 99999, "هدوء HUDUÉ ✨", message, "shop.php");

            prefs.edit().putLong("last_daily_reminder_time", currentTime).apply();
        }
    }

    /**
     * This runs before every notification. Creating a channel that already exists with the same id
     * does not make a duplicate.
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "إشعارات هدوء HUDUÉ";
            String description = "أحدث العروض وحالة الشحن والطلبات";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void triggerNotification(Context context, int id, String title, String body, String link) {
        createNotificationChannel(context);

        Intent intent = new Intent(context, MainActivity.class);
        if (link != null && !link.isEmpty()) {
            intent.putExtra("target_link", link);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Using the notification id as the request code keeps each notification's PendingIntent
        // separate. FLAG_UPDATE_CURRENT refreshes the target_link extra when an id repeats.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Below API 33 the runtime permission does not exist, so the version check alone lets the
        // notification post.
        if (ActivityCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (notificationManager != null) {
                notificationManager.notify(id, builder.build());
            }
        }
    }
}
