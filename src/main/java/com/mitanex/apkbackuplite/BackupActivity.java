/*
 * Hosts a single BackupFragment that backs up the list of ApkInfo entries carried by the launching
 * Intent. Callers build that Intent with newIntent, and onCreate reads the list back from the same
 * "backupList" extra and hands it to the fragment. Back presses close the screen only once the
 * fragment reports it is done.
 */
package com.mitanex.apkbackuplite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.mitanex.apkbackuplite.data.ApkInfo;
import com.mitanex.apkbackuplite.fragment.BackupFragment;

import java.util.ArrayList;

public class BackupActivity extends AppCompatActivity
{
    private BackupFragment fragment;

    private ArrayList<ApkInfo> backupList;

    public static Intent newIntent(Context context, ArrayList<ApkInfo> backupList)
    {
        Intent intent = new Intent();
        intent.setClass(context, BackupActivity.class);
        intent.putExtra("backupList", backupList);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        // The cast is unchecked, so any launcher other than newIntent must put a serializable
        // ArrayList of ApkInfo under this same key.
        backupList = (ArrayList<ApkInfo>)getIntent().getSerializableExtra("backupList");

        initFragment();
    }

    @Override
    public void onBackPressed()
    {
        // While the fragment is still working, back shows a short toast instead of finishing the
        // activity.
        if(fragment.isDone()) finish();
        else Toast.makeText(this, R.string.msg_backup_progress, Toast.LENGTH_SHORT).show();
    }

    private void initFragment()
    {
        FragmentManager manager = getSupportFragmentManager();
        // Looking up the tag first reuses the fragment the FragmentManager restores after a
        // configuration change, so no second copy is added; backupList only feeds a freshly
        // created fragment.
        fragment = (BackupFragment)manager.findFragmentByTag("backup_fragment");
        if(fragment == null)
        {
            fragment = BackupFragment.newInstance(backupList);
            manager.beginTransaction()
                    .replace(R.id.content_view, fragment, "backup_fragment")
                    .commit();
        }
    }
}
