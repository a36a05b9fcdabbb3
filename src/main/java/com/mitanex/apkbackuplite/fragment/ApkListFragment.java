/*
 * Lists installed apps loaded on a background AsyncTask. A tap opens a detail dialog for one app,
 * and multi-select in an action mode backs up several apps together. The fragment is retained, so
 * infoList survives activity re-creation and onActivityCreated redisplays it instead of scanning
 * again. Scans start from first creation, the refresh item and setShowSystemApp. The task's result
 * flows through updateInfo into show, which builds a fresh adapter and wires the click and
 * multi-choice listeners.
 */
package com.mitanex.apkbackuplite.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mitanex.apkbackuplite.BackupActivity;
import com.mitanex.apkbackuplite.R;
import com.mitanex.apkbackuplite.Setting;
import com.mitanex.apkbackuplite.adapter.ApkInfoListAdapter;
import com.mitanex.apkbackuplite.adapter.ApkListItem;
import com.mitanex.apkbackuplite.data.ApkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApkListFragment extends ListFragment
{
    private static final String TAG = ApkListFragment.class.getSimpleName();

    private ApkInfoListAdapter adapter;

    /**
     * Null until the first scan finishes; kept across activity re-creation because the instance is
     * retained.
     */
    private List<ApkListItem> infoList;

    /**
     * True only while doInBackground runs; reload skips starting a new task while it is set.
     */
    private boolean loading;

    private boolean showSystemApp;

    public static ApkListFragment newInstance()
    {
        return new ApkListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps infoList, adapter and flags alive when the activity is
        // recreated, so rotation does not trigger a new package scan.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // A retained instance already holds a list, so it is shown directly; otherwise this is the
        // first creation and a scan starts.
        if(infoList != null)
        {
            show(infoList);
        }
        else
        {
            reload();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebinding redraws every row, so name colors reflect backups made while another screen
        // was in front.
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    public void setShowSystemApp(boolean showSystemApp)
    {
        this.showSystemApp = showSystemApp;
        // If a scan is already running, this reload does nothing, and the new flag only takes
        // effect on a later reload.
        reload();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_apk_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.filter:
                selectFilter();
                break;

            case R.id.refresh:
                reload();
                break;
        }

        // Returns true for every item id, including ones not handled above.
        return true;
    }

    private void reload()
    {
        if(!loading)
        {
            // Hides the list behind the progress indicator until show calls setListShown(true).
            setListShown(false);
            // The task captures the current activity and showSystemApp when it is created, not
            // when it finishes.
            ApkListTask task = new ApkListTask(getActivity(), showSystemApp);
            task.execute();
        }
    }

    private void selectFilter()
    {
        ApkFilterDialog dialog = ApkFilterDialog.newInstance();
        dialog.show(getFragmentManager(), "filter_app");
    }

    /**
     * Builds a new adapter on every call and reads the backup directory from Setting each time, so
     * a changed location applies after the next show.
     */
    private void show(List<ApkListItem> items)
    {
        Setting setting = new Setting(getActivity());
        File dir = new File(setting.getBackupLocation());
        adapter = new ApkInfoListAdapter(getActivity(), dir, items);
        setListAdapter(adapter);

        setListShown(true);

        ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                ApkListItem item = (ApkListItem)adapterView.getAdapter().getItem(i);
                if(item != null)
                {
                    showDetail(item.getApkInfo());
                }
            }
        });

        // In modal multi-choice mode, a long press starts an action mode driven by
        // MultiModeCallback.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new MultiModeCallback());
    }

    private void showDetail(ApkInfo info)
    {
        ApkInfoFragment fragment = ApkInfoFragment.newInstance(info);
        fragment.show(getFragmentManager(), "apk_detail");
    }

    /**
     * Called from onPostExecute. If the fragment is not attached at that moment, the list is only
     * stored, and onActivityCreated shows it once an activity is attached again.
     */
    private void updateInfo(List<ApkListItem> items)
    {
        infoList = items;
        if(isAdded())
        {
            show(infoList);
        }
    }

    private void backupSelected(ActionMode mode)
    {
        // Checked positions index the adapter's list, which show was given as infoList, so they
        // map directly onto infoList.
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        ArrayList<ApkInfo> selected = getChecked(infoList, checked);
        // Finishing the action mode clears the choices, which is why the checked positions are
        // read first.
        mode.finish();

        Intent intent = BackupActivity.newIntent(getActivity(), selected);
        startActivity(intent);
    }

    /**
     * Only entries whose value is true are taken, since the array can keep unchecked positions as
     * false. For example, {2:true, 5:false, 7:true} yields the items at 2 and 7, and an empty
     * array yields an empty list.
     */
    public ArrayList<ApkInfo> getChecked(List<ApkListItem> list, SparseBooleanArray checked)
    {
        ArrayList<ApkInfo> selected = new ArrayList<>();

        int n = checked.size();

        for(int i = 0; i < n; i++)
        {
            int key = checked.keyAt(i);
            boolean value = checked.valueAt(i);
            if(value)
            {
                ApkListItem item = list.get(key);
                selected.add(item.getApkInfo());
            }
        }
        return selected;
    }

    private class MultiModeCallback implements AbsListView.MultiChoiceModeListener
    {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            getActivity().getMenuInflater().inflate(R.menu.fragment_apk_select, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch(item.getItemId())
            {
                case R.id.backup:
                    backupSelected(mode);
                    break;
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {

        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked)
        {
            // Updates the title with the current number of checked rows after every toggle.
            int n = getListView().getCheckedItemCount();
            mode.setTitle(getString(R.string.lbl_selected_ex, n));
        }
    }

    /**
     * As an inner class, it reaches the fragment's loading flag and delivers its result through
     * updateInfo on the main thread.
     */
    private class ApkListTask extends AsyncTask<Void, Void, List<ApkListItem> >
    {
        private Context context;

        private boolean includeSystem;

        public ApkListTask(Context context, boolean includeSystem)
        {
            this.context = context;
            this.includeSystem = includeSystem;
        }

        @Override
        protected List<ApkListItem> doInBackground(Void... objects)
        {
            loading = true;

            PackageManager pm = context.getPackageManager();
            // Returns every installed package; the system flag below filters it when includeSystem
            // is false.
            List<PackageInfo> all = pm.getInstalledPackages(PackageManager.GET_META_DATA);
            List<ApkListItem> infoList = new ArrayList<ApkListItem>();

            for(PackageInfo p : all)
            {
                if(!includeSystem)
                {
                    // skip system apps
                    if((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                }

                // Labels and icons are loaded per package here, on the background thread, rather
                // than while binding rows.
                String name = p.applicationInfo.loadLabel(pm).toString();
                String packageName = p.packageName;
                String versionName = p.versionName;
                int versionCode = p.versionCode;
                // The APK path is kept so the adapter can show its size and the backup can read
                // it.
                File path = new File(p.applicationInfo.publicSourceDir);
                Drawable icon = p.applicationInfo.loadIcon(pm);

                ApkInfo info = new ApkInfo(name, packageName, versionName, versionCode, path);
                ApkListItem item = new ApkListItem(icon, info);
                infoList.add(item);
            }

            // Sorting relies on ApkListItem's own Comparable ordering.
            Collections.sort(infoList);

            loading = false;

            return infoList;
        }

        /**
         * Runs on the main thread, so it can touch views through updateInfo.
         */
        @Override
        protected void onPostExecute(List<ApkListItem> items)
        {
            updateInfo(items);
        }
    }
}
