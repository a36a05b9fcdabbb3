/*
 * Copies each listed APK's source file into a target directory on whatever thread runs it,
 * reporting every step to a listener. Each copy goes to a ".part" file that is then renamed to the
 * final name, so an interrupted copy never sits under that name. A failure in one item is reported
 * and the loop continues. onProgressDone follows the last item, or comes at once for an empty
 * list.
 */
package com.mitanex.apkbackuplite.io;

import android.util.Log;

import com.mitanex.apkbackuplite.data.ApkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class BackupTask implements Runnable {
    private static final String TAG = BackupTask.class.getSimpleName();
    private File targetDir;
    private List<ApkInfo> infoList;
    private BackupTaskListener listener;

    public BackupTask(List<ApkInfo> list, File targetDir, BackupTaskListener listener) {
        this.targetDir = targetDir;
        this.infoList = list;
        this.listener = listener;
    }

    @Override
    public void run() {
        int total = infoList.size();
        // i is zero-based and is passed unchanged to every callback.
        for (int i = 0; i < total; i++) {
            ApkInfo info = infoList.get(i);
            backup(info, i, total);
        }
        listener.onProgressDone();
    }

    private void backup(ApkInfo info, int i, int total) {
        File source = info.getSourcePath();
        // Checked for each item; a directory that cannot be created surfaces as an open failure
        // below.
        if (!targetDir.exists()) targetDir.mkdirs();
        String name = info.getBackupFileName();
        File target = new File(targetDir, name);
        File part = new File(targetDir, name + ".part");
        // With CONTINUE the existing file is replaced only once the copy is whole.
        if (target.exists() && listener.onFileExist(info, i, total) == BackupTaskListener.ExistAction.SKIP)
            return;

        InputStream in = null;
        OutputStream out = null;
        // Called before the files are opened, so an open failure ends this app's own line.
        listener.onAboutToBackup(info, i, total);
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(part);
            IOUtils.copy(in, out);
            // Closed before the rename so all data is flushed; closeQuietly later repeats the
            // close harmlessly.
            out.close();
            if (!part.renameTo(target)) throw new IOException("Can not rename " + part + " to " + target);
            listener.onBackupSuccess(info, i, total);
        } catch (IOException | UnsupportedOperationException e) {
            // Removes the partial copy so a failed item leaves nothing behind.
            part.delete();
            listener.onBackupFailed(info, e.getMessage(), i, total);
            Log.d(TAG, "Can not backup apk", e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
