/*
 * Shows a list dialog with a choice between user apps only and all apps, and reports the pick to
 * the hosting activity. The activity is taken as the Listener in onActivityCreated, so the host
 * must implement Listener or the cast fails; MainActivity does. Items map to callbacks by
 * position, so the app_filter array must list user apps at position 0 and all apps at position 1.
 */
package com.mitanex.apkbackuplite.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.mitanex.apkbackuplite.R;

public class ApkFilterDialog extends DialogFragment
{
    private Listener listener;

    public static ApkFilterDialog newInstance()
    {
        return new ApkFilterDialog();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        listener = (Listener)getActivity();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getContext()).setTitle(R.string.lbl_filter)
                .setItems(getResources().getTextArray(R.array.app_filter),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Any other index is ignored; the list dialog closes itself after
                                // a pick either way.
                                switch(i)
                                {
                                    case 0:
                                        listener.onUserAppSelected();
                                        break;

                                    case 1:
                                        listener.onAllAppSelected();
                                        break;
                                }
                            }
                        }).create();
    }

    /**
     * Callbacks for the two filter choices; the implementer decides how to apply them.
     */
    public interface Listener
    {
        public void onUserAppSelected();

        public void onAllAppSelected();
    }
}
