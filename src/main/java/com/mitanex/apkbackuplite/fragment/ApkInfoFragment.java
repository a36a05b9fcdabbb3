/*
 * Shows a dialog with one app's name, package and version in text fields, plus a button that
 * starts a backup of just that app. newInstance stores the ApkInfo in the arguments, and onCreate
 * reads it back into info before onCreateDialog fills the fields. The positive button wraps that
 * same ApkInfo in a one-element list for BackupActivity. Text typed into the fields is never read
 * back.
 */
package com.mitanex.apkbackuplite.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.mitanex.apkbackuplite.BackupActivity;
import com.mitanex.apkbackuplite.R;
import com.mitanex.apkbackuplite.data.ApkInfo;

import java.util.ArrayList;

public class ApkInfoFragment extends DialogFragment
{
    private ApkInfo info;

    /**
     * Passing the ApkInfo through arguments keeps it available when the system recreates the
     * fragment, because arguments survive re-creation.
     */
    public static ApkInfoFragment newInstance(ApkInfo info)
    {
        ApkInfoFragment fragment = new ApkInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("info", info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        info = (ApkInfo)getArguments().getSerializable("info");
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // No parent is given because the AlertDialog supplies the container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_apk_info, null);

        EditText nameView = view.findViewById(R.id.name_view);
        EditText packageView = view.findViewById(R.id.package_view);
        EditText versionCodeView = view.findViewById(R.id.version_code_view);
        EditText versionNameView = view.findViewById(R.id.version_name_view);

        nameView.setText(info.getName());
        packageView.setText(info.getPackageName());
        versionCodeView.setText(String.valueOf(info.getVersionCode()));
        versionNameView.setText(info.getVersionName());

        return new AlertDialog.Builder(getActivity()).setTitle(R.string.lbl_apk_info)
                .setView(view)
                .setPositiveButton(R.string.lbl_backup, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        backupSingle();
                    }
                })
                .setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener()
                {
                    // Left empty because AlertDialog dismisses itself after any button click.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {}
                })
                .create();
    }

    /**
     * Builds a one-element list because BackupActivity only accepts a list. The dialog is
     * dismissed after the new activity is started.
     */
    private void backupSingle()
    {
        ArrayList<ApkInfo> list = new ArrayList<>();
        list.add(info);

        Intent i = BackupActivity.newIntent(getActivity(), list);
        startActivity(i);
        dismiss();
    }
}
