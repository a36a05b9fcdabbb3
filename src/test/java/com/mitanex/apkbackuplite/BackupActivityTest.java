/*
 * Tests the backup screen under Robolectric. Before each test, the stored backup location is
 * pointed at a fresh temporary folder, and two ApkInfo entries are built on temporary APK files.
 * start then launches BackupActivity with both entries through its newIntent, either with storage
 * permissions granted up front or left for the test to answer. Tests that need the copying to end
 * poll fragment.isDone through Device.waitFor, which runs the main looper between checks. Results
 * are read from the files in dir and from the report text view.
 */
package com.mitanex.apkbackuplite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.mitanex.apkbackuplite.data.ApkInfo;
import com.mitanex.apkbackuplite.fragment.BackupFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest
{
    /**
     * The order matters because answerPermissions asserts that the activity asked for exactly this
     * array and replies with one result per entry.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private File dir;

    private ApkInfo alpha, beta;

    private ActivityController<BackupActivity> controller;

    private BackupActivity activity;

    private BackupFragment fragment;

    @Before
    public void setUp() throws Exception
    {
        // dir is a child folder that does not exist yet, so a test can check whether the backup
        // created it.
        dir = new File(Files.createTempDirectory("backup").toFile(), "ApkBackup");
        new Setting(RuntimeEnvironment.getApplication()).setBackupLocation(dir.getAbsolutePath());
        // Each APK starts with its own name's bytes, so a byte comparison tells alpha's copy from
        // beta's. Beta gets a null version name.
        alpha = new ApkInfo("Alpha", "com.example.alpha", "1.0", 1, Device.apk("alpha", 3000));
        beta = new ApkInfo("Beta", "com.example.beta", null, 2, Device.apk("beta", 5000));
    }

    /**
     * When granted is true, the permissions are held before setup() runs the activity's start.
     * When it is false, a test must answer the request the activity makes.
     */
    private void start(boolean granted)
    {
        if(granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ArrayList<ApkInfo> list = new ArrayList<>(Arrays.asList(alpha, beta));
        controller = Robolectric.buildActivity(BackupActivity.class,
                BackupActivity.newIntent(RuntimeEnvironment.getApplication(), list)).setup();
        activity = controller.get();
        // If this lookup returned null, evaluating fragment::isDone in a test would throw at once.
        fragment = (BackupFragment)activity.getSupportFragmentManager().findFragmentByTag("backup_fragment");
    }

    private void answerPermissions(int result)
    {
        // The reply reuses this request's requestCode so the activity can match the answer to its
        // request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Both permissions get the same result, so a test can grant or deny only the pair.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{result, result});
    }

    private String report()
    {
        return ((TextView)activity.findViewById(R.id.info_view)).getText().toString();
    }

    private File backupOf(ApkInfo info)
    {
        // Backups sit directly in dir under the name ApkInfo derives; RulesTest shows its format.
        return new File(dir, info.getBackupFileName());
    }

    @Test
    public void grantedCopiesEveryApkAndReportsOk() throws Exception
    {
        start(true);
        // waitFor fails with "timed out" after 200 rounds of 25 ms, about five seconds.
        Device.waitFor(fragment::isDone);

        for(ApkInfo info : Arrays.asList(alpha, beta))
        {
            assertArrayEquals(Files.readAllBytes(info.getSourcePath().toPath()), Files.readAllBytes(backupOf(info).toPath()));
        }
        // The report gives the target folder, then one "label ... result" line per app in list
        // order, then Done, with blank lines between the three parts.
        assertEquals("Saving to '" + dir.getAbsolutePath() + "'\n\nAlpha ... OK\nBeta ... OK\n\nDone", report());
        View dismiss = activity.findViewById(R.id.dismiss_button);
        assertEquals(View.VISIBLE, dismiss.getVisibility());
        dismiss.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void existingBackupIsSkippedAndUnreadableApkFails() throws Exception
    {
        dir.mkdirs();
        // A file under alpha's backup name exists before the backup starts, and its "old" content
        // must survive the Skip.
        Files.write(backupOf(alpha).toPath(), "old".getBytes("UTF-8"));
        // Without its source, beta fails to open, and the report shows the exception message in
        // parentheses.
        beta.getSourcePath().delete();

        start(true);
        Device.waitFor(fragment::isDone);

        assertEquals("old", new String(Files.readAllBytes(backupOf(alpha).toPath()), "UTF-8"));
        assertTrue(report(), report().endsWith("\n\nAlpha ... Skip\nBeta ... Failed ("
                + beta.getSourcePath() + " (No such file or directory))\n\nDone"));
    }

    @Test
    public void copyFailingMidwayLeavesNoBackupFile() throws Exception
    {
        // Opens, then fails on its first read.
        beta = new ApkInfo("Beta", "com.example.beta", null, 2, new File("/proc/self/mem"));

        start(true);
        Device.waitFor(fragment::isDone);

        // Listing only alpha's file shows that beta's partly written copy is not left behind.
        assertTrue(report(), report().contains("\nBeta ... Failed ("));
        assertArrayEquals(new String[]{backupOf(alpha).getName()}, dir.list());
    }

    @Test
    public void backupFinishesAfterItsScreenIsDestroyed() throws Exception
    {
        // A pipe holds the copy at its open until the screen is gone.
        File pipe = new File(dir.getParentFile(), "pipe");
        // Opening a named pipe for reading blocks until a writer opens it, so alpha's copy waits
        // until the FileOutputStream below is opened after destroy.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        alpha = new ApkInfo("Alpha", "com.example.alpha", "1.0", 1, pipe);

        start(true);
        // The view is kept from before destroy and is read afterwards, so the later report lines
        // must still reach it.
        TextView info = activity.findViewById(R.id.info_view);
        controller.pause().stop().destroy();
        try(FileOutputStream out = new FileOutputStream(pipe))
        {
            // Closing after one byte gives alpha's copy a single byte and then end of file.
            out.write(1);
        }
        Device.waitFor(fragment::isDone);

        // Only the tail is checked; alpha's line is not asserted here.
        assertTrue(info.getText().toString(), info.getText().toString().endsWith("Beta ... OK\n\nDone"));
    }

    @Test
    public void refusedPermissionAsksForItAndWritesNothing()
    {
        start(false);
        answerPermissions(PackageManager.PERMISSION_DENIED);

        // On denial, the report holds only the grant-permission message.
        assertEquals(activity.getString(R.string.msg_please_grant_permission), report());
        // A folder that still does not exist shows that nothing was created or copied.
        assertFalse(dir.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dismiss_button).getVisibility());
    }

    @Test
    public void backIsRefusedUntilBackupIsDone() throws Exception
    {
        start(false);
        // While the permission request is unanswered, back shows the progress toast and leaves the
        // activity open.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.msg_backup_progress), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        answerPermissions(PackageManager.PERMISSION_GRANTED);
        Device.waitFor(fragment::isDone);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
