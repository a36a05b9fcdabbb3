/*
 * Entry screen that shows the installed app list and receives the filter dialog's choice. onCreate
 * first makes sure a backup location is stored, filling in a default on the first run, and only
 * then creates the list fragment, because the list reads that location to mark apps that already
 * have a backup. The filter dialog calls back into this activity through its Listener interface,
 * and each callback forwards the choice to the list fragment, which then reloads.
 */
package com.mitanex.apkbackuplite;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.mitanex.apkbackuplite.fragment.ApkFilterDialog;
import com.mitanex.apkbackuplite.fragment.ApkListFragment;

import java.io.File;

public class MainActivity extends AppCompatActivity implements ApkFilterDialog.Listener
{
    private ApkListFragment apkListFragment;

    private Setting setting;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);

        setting = new Setting(this);
        // Setting returns an empty string when nothing is stored yet, so this branch runs only
        // until a location has been saved.
        if(setting.getBackupLocation().isEmpty())
        {
            setDefaultBackupLocation();
        }
        initFragment();
    }

    private void setDefaultBackupLocation()
    {
        // The default is a folder named by a string resource under the primary external storage
        // root; only the path is stored here, and no folder is created.
        File ext = Environment.getExternalStorageDirectory();
        String dir = getString(R.string.app_backup_location);
        File target = new File(ext, dir);
        setting.setBackupLocation(target.getAbsolutePath());
    }

    private void initFragment()
    {
        FragmentManager manager = getSupportFragmentManager();
        // Reuses the fragment found by tag, for example after rotation, so apkListFragment points
        // at the instance the filter callbacks must reach.
        apkListFragment = (ApkListFragment)manager.findFragmentByTag("apk_list");
        if(apkListFragment == null)
        {
            apkListFragment = ApkListFragment.newInstance();
            manager.beginTransaction()
                    .replace(R.id.content_view, apkListFragment, "apk_list")
                    .commit();
        }
    }

    @Override
    public void onUserAppSelected()
    {
        apkListFragment.setShowSystemApp(false);
    }

    @Override
    public void onAllAppSelected()
    {
        apkListFragment.setShowSystemApp(true);
    }
}
