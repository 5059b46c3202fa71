/*
 * Runs each download on the IntentService worker thread and streams the response in 4096-byte
 * chunks into giftgift.apk on external storage, sending percentages to the ResultReceiver. A final
 * 100 is always sent: with the file's path on success, and without it after any exception.
 * DownloadReceiver takes that final report as its cue to close the dialog.
 */
package ir.fendelin.giftgift.Classes;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK named by the "url" extra to external storage, reporting its progress in percent
 * to the "receiver" extra.
 */
public class DownloadService extends IntentService {

    /**
     * The result code that DownloadReceiver accepts; it ignores every other code.
     */
    public static final int UPDATE_PROGRESS = 8344;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        File file = new File(Environment.getExternalStorageDirectory(), "giftgift.apk");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("url")).openConnection();
            // This is -1 when the server sends no length, and then no intermediate progress is
            // sent.
            int length = connection.getContentLength();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            byte[] data = new byte[4096];
            // Kept as a long so that total * 100 cannot overflow; for example, 2,048 of 8,192
            // bytes gives 25.
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
                // total < length keeps 100 for the final send below.
                if (length > 0 && total < length)
                    send(receiver, (int) (total * 100 / length), null);
            }
            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A null file makes the final report carry no path.
            file = null;
        }
        send(receiver, 100, file);
    }

    private void send(ResultReceiver receiver, int progress, File file) {
        Bundle data = new Bundle();
        data.putInt("progress", progress);
        if (file != null)
            data.putString("file", file.getAbsolutePath());
        receiver.send(UPDATE_PROGRESS, data);
    }
}
