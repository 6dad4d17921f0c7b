/*
 * Settings tab fragment that inflates its own view in onCreateView, shows the installed version
 * name, and sends taps to one click handler. Four rows open other activities through Utils.entry.
 * The notification row first asks the hosting MainTabActivity for its LocatorInfo and copies three
 * switches into Intent extras. The disconnect button asks for confirmation before passing a
 * content URI to onIntaction from BaseFragment.
 */
package com.zalsano.autolocator.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.autolocator.MainTabActivity;
import com.zalsano.autolocator.NotifySettingsActivity;
import com.zalsano.autolocator.R;
import com.zalsano.autolocator.SupportActivity;
import com.zalsano.autolocator.ToturialActivity;
import com.zalsano.autolocator.TroubleTipsActivity;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.Utils;

public class SettingsFragment extends BaseFragment implements View.OnClickListener{


    private TextView app_ver;
    private Button deleter;


    /**
     * The real view is built in onCreateView below, which this class overrides as well.
     */
    @Override
    public View initView(LayoutInflater inflater) {
        return null;
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        view.findViewById(R.id.tv_more_settings).setOnClickListener(this);
        view.findViewById(R.id.tv_more_support).setOnClickListener(this);
        view.findViewById(R.id.tv_more_tutorial).setOnClickListener(this);
        view.findViewById(R.id.tv_more_troubleshooting).setOnClickListener(this);

        app_ver = ((TextView) view.findViewById(R.id.tv_more_app_version));

        deleter = ((Button) view.findViewById(R.id.bt_more_disconnect));
        deleter.setOnClickListener(this);

        // The version name is filled into the formatted string resource; if the package lookup
        // throws, the version text keeps whatever the layout set.
        try {
            PackageManager manager = getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
            app_ver.setText(String.format(getContext().getString(R.string.settings_tv_app_version),info.versionName));

        } catch (PackageManager.NameNotFoundException e) {
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_more_settings:
                // The cast assumes the fragment is hosted by MainTabActivity; the info can be
                // null, which the check below handles.
                LocatorInfo info = ((MainTabActivity) getActivity()).getLocatorInfo();
                // While no LocatorInfo is available the user only gets a short toast and nothing
                // opens.
                if (info == null) {
                    Toast.makeText(getContext(), getString(R.string.app_service_wait), Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent i = new Intent();
                i.putExtra("com.zalsano.autolocato.alerts",info.isAlert_switch());
                i.putExtra("com.zalsano.autolocato.notifier",info.isNotify_switch());
                // The distance unit is sent as a boolean: true only when getDistance_unit()
                // returns 1, false for any other value.
                i.putExtra("com.zalsano.autolocato.units",info.getDistance_unit()==1);
                Utils.entry(getContext(), NotifySettingsActivity.class,i);
                break;
            case R.id.tv_more_support:
                Utils.entry(getContext(),SupportActivity.class);
                break;
            case R.id.tv_more_tutorial:
                Utils.entry(getContext(),ToturialActivity.class);
                break;
            case R.id.tv_more_troubleshooting:
                Utils.entry(getContext(),TroubleTipsActivity.class);
                break;

            case R.id.bt_more_disconnect:
                // The dialog cannot be dismissed by back or an outside tap, so the user must pick
                // one of the two buttons.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.my_alert_dialog_theme);
                dialog.setCancelable(false);
                dialog.setTitle(getContext().getString(R.string.settings_disconnect_alert_title));
                dialog.setMessage(getContext().getString(R.string.settings_disconnect_alert_message));
                // The cancel listener does nothing; the button press itself closes the dialog.
                dialog.setNegativeButton(getContext().getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                dialog.setPositiveButton(getContext().getString(R.string.app_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        disconnected();
                    }
                });
                dialog.create().show();
                break;
        }
    }

    private void disconnected(){
        // The disconnect request is passed as a fixed settings content URI for the code behind
        // onIntaction to handle.
        onIntaction(Uri.parse("content://com.zalsano.ble.autolocator/settings"));
    }
}
