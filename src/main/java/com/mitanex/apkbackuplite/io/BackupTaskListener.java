/*
 * BackupTask calls these per item, in order: an exist check when needed, then about-to-backup,
 * then success or failure. It calls onProgressDone once at the end.
 */
package com.mitanex.apkbackuplite.io;

import com.mitanex.apkbackuplite.data.ApkInfo;

public interface BackupTaskListener {
    ExistAction onFileExist(ApkInfo info, int i, int total);

    void onAboutToBackup(ApkInfo info, int i, int total);

    void onBackupSuccess(ApkInfo info, int i, int total);

    void onBackupFailed(ApkInfo info, String message, int i, int total);

    void onProgressDone();

    enum ExistAction {SKIP, CONTINUE}
}
