/*
 * Stand-in for the update library (served by no registry): check() asks the update URL off the main
 * thread and, when the JSON answer offers a newer version, shows a dialog whose button opens the
 * download link. A failed check changes nothing on screen. Answer: {"hasUpdate": bool,
 * "versionName": "...", "updateContent": "...", "url": "..."}, as stubs/updateserver gives it.
 */
package ezy.boost.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {
    private final Context context;
    private String url;

    private UpdateManager(Context context) {
        this.context = context;
    }

    public static UpdateManager create(Context context) {
        return new UpdateManager(context);
    }

    public UpdateManager setUrl(String url) {
        this.url = url;
        return this;
    }

    public void check() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject answer = new JSONObject(fetch());
                    if (answer.optBoolean("hasUpdate")) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                show(answer);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("UpdateManager", "update check failed: " + e);
                }
            }
        }, "update-check").start();
    }

    private String fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private void show(final JSONObject answer) {
        new AlertDialog.Builder(context)
                .setTitle("New version " + answer.optString("versionName"))
                .setMessage(answer.optString("updateContent"))
                .setNegativeButton("Later", null)
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(answer.optString("url"))));
                    }
                })
                .show();
    }
}
