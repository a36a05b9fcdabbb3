/*
 * Tests the app list screen under Robolectric with three apps installed through Device before each
 * test: two user apps and one flagged as system. start builds MainActivity, finds its
 * ApkListFragment by the "apk_list" tag, and waits until the list adapter is set, because the list
 * is not there right after setup. reloadBy keeps the current adapter, runs a menu action and waits
 * for a different adapter object, so it needs each load to set a new adapter. The helpers read
 * rows back as ApkInfo objects or freshly inflated views, and backupList takes the list handed to
 * BackupActivity.
 */
package com.mitanex.apkbackuplite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mitanex.apkbackuplite.adapter.ApkListItem;
import com.mitanex.apkbackuplite.data.ApkInfo;
import com.mitanex.apkbackuplite.fragment.ApkListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private MainActivity activity;

    private ApkListFragment fragment;

    @Before
    public void setUp() throws Exception
    {
        // Mixed-case labels test the order: every expected list puts "beta" after "Alpha", "Gamma"
        // and "System", which matches ordering by character code, where uppercase comes first.
        Device.install("com.example.beta", "beta", 2, 2048, false);
        // 3 MiB plus one byte is 3145729 bytes, which the row shows as "3 MB", so the fraction is
        // dropped.
        Device.install("com.example.alpha", "Alpha", 3, 3 * 1024 * 1024 + 1, false);
        // This app is flagged FLAG_SYSTEM, so it appears only when the filter includes system
        // apps.
        Device.install("com.example.system", "System", 1, 1024, true);
    }

    private void start() throws Exception
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (ApkListFragment)activity.getSupportFragmentManager().findFragmentByTag("apk_list");
        // Waiting on a non-null adapter makes start return only after the first list is in place.
        Device.waitFor(() -> fragment.getListAdapter() != null);
    }

    /**
     * Clicks a menu item and waits for the list that it loads anew.
     */
    private void reloadBy(Runnable action) throws Exception
    {
        ListAdapter before = fragment.getListAdapter();
        action.run();
        // Only the adapter's identity is compared, so any newly set adapter ends the wait, even
        // one with the same content.
        Device.waitFor(() -> fragment.getListAdapter() != before);
    }

    private List<String> labels()
    {
        List<String> labels = new ArrayList<>();
        // Rows are read in adapter order, so labels() gives the order shown on screen.
        for(int i = 0; i < fragment.getListAdapter().getCount(); i++)
        {
            labels.add(info(i).getName());
        }
        return labels;
    }

    private ApkInfo info(int position)
    {
        return ((ApkListItem)fragment.getListAdapter().getItem(position)).getApkInfo();
    }

    private View row(int position)
    {
        // A null convertView makes the adapter build a fresh row each time, so the row reflects
        // the current state, including the backup folder's content.
        return fragment.getListAdapter().getView(position, null, fragment.getListView());
    }

    private String text(View view, int id)
    {
        return ((TextView)view.findViewById(id)).getText().toString();
    }

    private List<ApkInfo> backupList(Intent intent)
    {
        assertEquals(BackupActivity.class.getName(), intent.getComponent().getClassName());
        // The list travels in the "backupList" extra as a Serializable, and the cast is unchecked.
        return (List<ApkInfo>)intent.getSerializableExtra("backupList");
    }

    @Test
    public void firstStartStoresDefaultLocationAndListsUserAppsByLabel() throws Exception
    {
        start();

        // On first start, the stored location defaults to ApkBackup under external storage.
        File expected = new File(Environment.getExternalStorageDirectory(), "ApkBackup");
        assertEquals(expected.getAbsolutePath(), new Setting(activity).getBackupLocation());
        // By default, the system app is left out. "APK Backup" is listed even though these tests
        // did not install it.
        assertEquals(Arrays.asList("APK Backup", "Alpha", "beta"), labels());
        View alpha = row(1);
        assertEquals("Alpha", text(alpha, R.id.title_view));
        // The version text is "Version <code> (<name>)", and install makes the name code + ".0".
        assertEquals("Version 3 (3.0)", text(alpha, R.id.version_view));
        assertEquals("3 MB", text(alpha, R.id.size_view));
    }

    @Test
    public void filterShowsAndHidesSystemApps() throws Exception
    {
        start();

        reloadBy(() -> {
            shadowOf(activity).clickMenuItem(R.id.filter);
            // Idling lets the filter dialog open before the latest dialog is fetched.
            ShadowLooper.idleMainLooper();
            // Item 1 brings the system app into the list, and item 0 below removes it again.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        });
        assertEquals(Arrays.asList("APK Backup", "Alpha", "System", "beta"), labels());

        reloadBy(() -> {
            shadowOf(activity).clickMenuItem(R.id.filter);
            ShadowLooper.idleMainLooper();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        });
        assertEquals(Arrays.asList("APK Backup", "Alpha", "beta"), labels());
    }

    @Test
    public void refreshShowsNewlyInstalledApp() throws Exception
    {
        start();
        // The app is installed after the first load, so only the refresh can show it.
        Device.install("com.example.gamma", "Gamma", 1, 100, false);

        reloadBy(() -> shadowOf(activity).clickMenuItem(R.id.refresh));

        assertEquals(Arrays.asList("APK Backup", "Alpha", "Gamma", "beta"), labels());
    }

    @Test
    public void rowOpensDetailsWhoseBackupStartsBackupOfThatApp() throws Exception
    {
        start();
        ListView list = fragment.getListView();

        // In the default list, position 2 is "beta".
        list.performItemClick(row(2), 2, 2);
        // Running pending transactions shows the details dialog before it is fetched.
        activity.getSupportFragmentManager().executePendingTransactions();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("beta", text(dialog.getWindow().getDecorView(), R.id.name_view));
        assertEquals("com.example.beta", text(dialog.getWindow().getDecorView(), R.id.package_view));
        assertEquals("2", text(dialog.getWindow().getDecorView(), R.id.version_code_view));
        assertEquals("2.0", text(dialog.getWindow().getDecorView(), R.id.version_name_view));
        // The positive button leads to starting BackupActivity, and idling lets that start be
        // recorded.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        List<ApkInfo> backup = backupList(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, backup.size());
        assertEquals("com.example.beta", backup.get(0).getPackageName());
    }

    @Test
    public void multiSelectBacksUpExactlyTheCheckedApps() throws Exception
    {
        start();
        ListView list = fragment.getListView();

        // Row 0 is checked and then unchecked, so the title and the backup must count only the
        // rows still checked: 1 and 2.
        list.setItemChecked(1, true);
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        list.setItemChecked(0, false);
        // ListView keeps its action mode and callback in private fields, so reflection reads them.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertEquals("2 selected", mode.getTitle().toString());

        ActionMode.Callback callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        // Clicking the backup item directly on the callback stands in for tapping it in the action
        // bar.
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.backup));

        List<ApkInfo> backup = backupList(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, backup.size());
        assertEquals("com.example.alpha", backup.get(0).getPackageName());
        assertEquals("com.example.beta", backup.get(1).getPackageName());
    }

    @Test
    public void labelOfBackedUpAppIsColoured() throws Exception
    {
        start();
        File dir = new File(new Setting(activity).getBackupLocation());
        dir.mkdirs();
        // An empty file under the app's backup name in the stored location is enough to colour the
        // row, and it is made before row(1) inflates the row.
        new File(dir, info(1).getBackupFileName()).createNewFile();

        int backedUp = ContextCompat.getColor(activity, R.color.text_backup_exist);
        int normal = ContextCompat.getColor(activity, R.color.text);
        assertEquals(backedUp, ((TextView)row(1).findViewById(R.id.title_view)).getCurrentTextColor());
        assertEquals(normal, ((TextView)row(2).findViewById(R.id.title_view)).getCurrentTextColor());
    }
}
