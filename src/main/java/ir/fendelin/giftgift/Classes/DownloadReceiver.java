/*
 * Receives DownloadService's UPDATE_PROGRESS results on the given Handler's thread and moves the
 * shared progress dialog. At 100 percent it closes the dialog and, when a file path came with the
 * result, opens the package installer on that file.
 */
package ir.fendelin.giftgift.Classes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.io.File;

/**
 * Shows DownloadService's progress in S.mProgressDialog and, once the file is there, opens the
 * installer on it.
 */
public class DownloadReceiver extends ResultReceiver {

    public DownloadReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (resultCode != DownloadService.UPDATE_PROGRESS)
            return;
        int progress = resultData.getInt("progress");
        S.mProgressDialog.setProgress(progress);
        // 100 is the last report, sent after both a finished and a failed download; only a failed
        // one arrives without "file".
        if (progress == 100) {
            S.mProgressDialog.dismiss();
            String file = resultData.getString("file");
            // FLAG_ACTIVITY_NEW_TASK is added because S.context need not be an Activity.
            if (file != null)
                S.context.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
