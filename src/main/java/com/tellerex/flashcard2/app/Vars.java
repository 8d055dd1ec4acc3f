/*
 * Static helpers for the app's screens: enlarging dialog text, sending an error report to a web
 * endpoint and then scheduling a restart of the main screen, and padding an activity's content
 * view by the system bar insets.
 */
package com.tellerex.flashcard2.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Vars {


    public static String uuid;
    /**
     * Call after the dialog is shown, since AlertDialog creates these views then. Each button
     * lookup is null-checked because a dialog may lack that button.
     */
    public static void changeFontSize(Dialog dlg) {
        TextView messageText = dlg.findViewById(android.R.id.message);
        messageText.setTextColor(Color.BLACK);
        messageText.setTextSize(24.0f);
        messageText.setLeft(0);
        // #reset button size
        Button btn = dlg.findViewById(android.R.id.button1);
        if (btn != null) {
            btn.setTextSize(22.0f);
        }

        btn = dlg.findViewById(android.R.id.button2);
        if (btn != null) {
            btn.setTextSize(22.0f);
        }

        btn = dlg.findViewById(android.R.id.closeButton);
        if (btn != null) {
            btn.setTextSize(22.0f);
        }
    }

    /**
     * Runs on a new thread because network calls are not allowed on the main thread. The subject,
     * with a timestamp, and the error text are URL-encoded into the query. After the reply, it
     * schedules the main activity with a "crash" extra 100 ms later. Any exception is only logged,
     * and then no restart is scheduled.
     */
    public static void sendError(final Context ctx,final String Err)
    {
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String modelInfo = "snail_subj=" + URLEncoder.encode("[Bug(flashCard)]"+  new SimpleDateFormat ("yyyyMMdd hh:mm:ss").format(new Date ()),"UTF-8");
                    modelInfo=modelInfo+"&snail_body="+URLEncoder.encode(Err,"UTF-8");
                    URL url = new URL("https://www.flashcard-app.example/apk6_trialhome/snail?"+modelInfo);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // getResponseCode is what sends the request and waits for the reply.
                    int respCode = conn.getResponseCode();
                    conn.disconnect();
                    Intent intent = new Intent(ctx, wusjpmain.class);
                    intent.putExtra("crash", true);
                    // These flags start the main activity in a fresh task, clearing any existing
                    // one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );

                    int mPendingIntentId = 0;
                    // Recent Android versions require a mutability flag on a PendingIntent, and
                    // FLAG_ONE_SHOT lets it be used only once.
                    int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(ctx, mPendingIntentId, intent, flags);
                    AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                }
                catch(Exception ex)
                {
                    Log.d("ff",String.valueOf(ex.getMessage()));
                }

            }
        };
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Sets top and bottom padding from the system bar insets on every insets pass and keeps the
     * left and right padding. requestApplyInsets triggers the first pass right away.
     */
    public static void applyWindowInsets(Activity activity) {
        View rootView = activity.findViewById(android.R.id.content);
        if (rootView != null) {
            rootView.setOnApplyWindowInsetsListener((v, insets) -> {
                int systemBarTop = insets.getSystemWindowInsetTop();
                int systemBarBottom = insets.getSystemWindowInsetBottom();

                v.setPadding(v.getPaddingLeft(), systemBarTop, v.getPaddingRight(), systemBarBottom);

                return insets;
            });
            rootView.requestApplyInsets(); // Ensure insets are applied to the root view
        }
    }
}
