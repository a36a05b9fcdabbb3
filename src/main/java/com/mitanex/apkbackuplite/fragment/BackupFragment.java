/*
 * Runs a backup of the APK list passed in the arguments and shows its progress on screen. The
 * fragment checks storage permissions, then runs a BackupTask on a new thread with itself as the
 * listener. Listener callbacks append to a shared report and post messages to a handler, which
 * updates the text and progress bar on the main thread. The instance is retained, so the task,
 * report and progress values survive activity recreation, while the view references are refreshed
 * in onCreateView. The dismiss button appears once the backup completes or permission is refused.
 */
package com.mitanex.apkbackuplite.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitanex.apkbackuplite.R;
import com.mitanex.apkbackuplite.Setting;
import com.mitanex.apkbackuplite.data.ApkInfo;
import com.mitanex.apkbackuplite.io.BackupTask;
import com.mitanex.apkbackuplite.io.BackupTaskListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupFragment extends Fragment implements BackupTaskListener {
    private static final int PERMISSION_REQ_CODE = 1841;
    /**
     * Message codes for the handler: BACKUP_DONE finishes the screen and BACKUP_PROGRESS carries
     * current in arg1 and total in arg2.
     */
    private static final int BACKUP_DONE = 0;
    private static final int BACKUP_PROGRESS = 1;
    private BackupTask task;
    private TextView infoView;
    private ProgressBar progressView;
    private Button dismissButton;
    /**
     * Full log shown in infoView. The backup thread appends to it while the main thread reads it,
     * so StringBuffer's synchronized methods are used.
     */
    private StringBuffer report;
    private ArrayList<ApkInfo> backupList;
    /**
     * Last progress applied to the views, kept so onActivityCreated can redraw the bar after
     * recreation.
     */
    private int total, current;
    /**
     * Set when the backup finishes or permission is refused. It controls the dismiss button and is
     * returned by isDone.
     */
    private boolean done;
    /**
     * Outlives the activity, so backup-thread callbacks can read strings after the fragment is
     * detached.
     */
    private Context appContext;
    /**
     * With no Looper argument, the handler binds to the looper of the thread that constructs the
     * fragment, so every view update from backup callbacks runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BACKUP_DONE:
                    backupDone();
                    break;
                case BACKUP_PROGRESS:
                    updateProgress(msg.arg1, msg.arg2);
                    break;
            }
        }
    };

    /**
     * The list travels in the arguments bundle, so ApkInfo must be Serializable.
     */
    public static BackupFragment newInstance(ArrayList<ApkInfo> backupList) {
        BackupFragment f = new BackupFragment();
        Bundle data = new Bundle();
        data.putSerializable("backupList", backupList);
        f.setArguments(data);
        return f;
    }

    public BackupFragment() {
        report = new StringBuffer();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs once for a retained instance, so the list, task and report persist across
        // configuration changes.
        setRetainInstance(true);
        appContext = getActivity().getApplicationContext();
        backupList = (ArrayList<ApkInfo>) getArguments().getSerializable("backupList");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Redraws the bar from the stored values; before any progress both are 0.
        updateProgress(current, total);

        // task is set only when a backup starts, so recreation never starts a second one. After a
        // refusal it stays null and a recreated activity asks again.
        if (task == null) {
            checkWritePermissionAndBackup();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as from an interrupted request, counts as a refusal.
        if (isGrantedAll(grantResults)) {
            backup(backupList);
        } else {
            report.append(getString(R.string.msg_please_grant_permission));
            done = true;
            // Shows the refusal text with an empty bar.
            updateProgress(0, 0);
            updateDismissButton();
        }
    }

    private boolean isGrantedAll(int[] grantResults) {
        // Starts false for an empty array, and any entry that is not granted clears it.
        boolean result = grantResults.length > 0;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) result = false;
        }
        return result;
    }

    private void checkWritePermissionAndBackup() {
        Context context = getActivity();
        // Both permissions must be held; if either is missing, both are requested.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            backup(backupList);
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQ_CODE);
        }
    }

    /**
     * @return Whether backup task has done.
     */
    public boolean isDone() {
        return done;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_backup, container, false);
        infoView = view.findViewById(R.id.info_view);
        progressView = view.findViewById(R.id.progress_view);
        dismissButton = view.findViewById(R.id.dismiss_button);

        // A recreated view shows the report gathered so far.
        infoView.setText(report);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        updateDismissButton();
        return view;
    }

    private void updateDismissButton() {
        // The button is null before onCreateView, for example if permission is refused first.
        if (dismissButton != null) dismissButton.setVisibility(done ? View.VISIBLE : View.GONE);
    }

    private void backup(List<ApkInfo> candidate) {
        // The report restarts with only the save location.
        report.setLength(0);
        Setting setting = new Setting(this.getActivity());
        String location = setting.getBackupLocation();

        File dir = new File(location);
        report.append(getString(R.string.msg_saving_to)).append(" '").append(dir.getAbsolutePath()).append("'\n");

        updateProgressLater(0, 0);

        // Stored before the thread starts, so the non-null task blocks restarts from
        // onActivityCreated.
        task = new BackupTask(candidate, dir, this);
        Thread thread = new Thread(task);
        thread.start();
    }

    private void updateProgress(int current, int total) {
        // Before onCreateView this does nothing, not even record the values.
        if (infoView != null && progressView != null) {
            this.current = current;
            this.total = total;

            infoView.setText(report);
            progressView.setMax(total);
            progressView.setProgress(current);
        }
    }

    /**
     * Runs on the handler thread and fills the bar as 1 of 1, so an empty list still shows
     * complete.
     */
    private void backupDone() {
        Toast.makeText(appContext, R.string.msg_backup_done, Toast.LENGTH_SHORT).show();
        infoView.setText(report);
        progressView.setMax(1);
        progressView.setProgress(1);
        done = true;
        updateDismissButton();
    }

    @Override
    public void onAboutToBackup(ApkInfo info, int i, int total) {
        report.append("\n").append(info.getName()).append(" ... ");
        updateProgressLater(i, total);
    }

    @Override
    public ExistAction onFileExist(ApkInfo info, int i, int total) {
        report.append("\n").append(info.getName()).append(" ... ").append(appContext.getString(R.string.lbl_skip));
        updateProgressLater(i, total);
        return ExistAction.SKIP;
    }

    @Override
    public void onBackupSuccess(ApkInfo info, int i, int total) {
        report.append(appContext.getString(R.string.lbl_ok));
        updateProgressLater(i, total);
    }

    @Override
    public void onBackupFailed(ApkInfo info, String message, int i, int total) {
        report.append(appContext.getString(R.string.lbl_failed)).append(" (").append(message).append(")");
        updateProgressLater(i, total);
    }

    /**
     * i is the zero-based item index. With 3 apps the bar gets 0, 1 and 2 of 3 and reaches full
     * only through backupDone.
     */
    private void updateProgressLater(int i, int total) {
        Message message = handler.obtainMessage();
        message.what = BACKUP_PROGRESS;
        message.arg1 = i;
        message.arg2 = total;
        handler.sendMessage(message);
    }

    @Override
    public void onProgressDone() {
        // Appended before the message is sent, so backupDone shows the done label.
        report.append("\n\n").append(appContext.getString(R.string.lbl_done));
        Message message = handler.obtainMessage();
        message.what = BACKUP_DONE;
        handler.sendMessage(message);
    }
}
