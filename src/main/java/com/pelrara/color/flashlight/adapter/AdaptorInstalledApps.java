/*
 * List adapter for installed apps, where each row shows the app's icon and name and a switch whose
 * checked state is read from a boolean preference keyed by the app's package name, defaulting to
 * false. Clicks on any switch go to one shared listener supplied by the caller. The row position
 * is stored as the switch's tag so the listener can tell which app was tapped. update swaps in a
 * new list and redraws the rows.
 */
package com.pelrara.color.flashlight.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrara.color.flashlight.Model.InstalledAppsData;
import com.pelrara.color.flashlight.R;
import com.pelrara.color.flashlight.Shared;

import java.util.ArrayList;

public class AdaptorInstalledApps extends BaseAdapter {

    Context context;
    ArrayList<InstalledAppsData> installedAppsList;
    View.OnClickListener onClickListener;

    public AdaptorInstalledApps(Context context, ArrayList<InstalledAppsData> installedAppsList, View.OnClickListener onClickListener) {
        this.context = context;
        this.installedAppsList = installedAppsList;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return installedAppsList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewholder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are recycled through a ViewHolder kept in the view's tag. Every widget is reset
        // below, so a reused row never keeps the previous app's icon, name or switch state.
        if (view == null) {
            view = inflater.inflate(R.layout.row_installed_apps, null);
            viewholder = new ViewHolder(view);
            view.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) view.getTag();
        }

        viewholder.appIcon.setImageDrawable(installedAppsList.get(i).getAppIcon());
        viewholder.appName.setText(installedAppsList.get(i).getAppName());

        boolean isAppFlashEnable =
                Shared.getInstance().getBooleanValueFromPreference(installedAppsList.get(i).getPackageName(), false, context);
        // The listener is a click listener, not a checked-change listener, so setting the state
        // here on a recycled row does not fire it.
        viewholder.switchFlashEnable.setChecked(isAppFlashEnable);
        viewholder.switchFlashEnable.setOnClickListener(onClickListener);
        // getItem returns null, so this position tag is the listener's only link back to an entry
        // in installedAppsList. After update, the tag indexes the new list.
        viewholder.switchFlashEnable.setTag(i);
        return view;
    }

    public void update(ArrayList<InstalledAppsData> installedApps) {
        // The adapter keeps the caller's list reference rather than a copy, so later changes to
        // that list show up on the next redraw.
        installedAppsList = installedApps;
        notifyDataSetChanged();
    }

    /**
     * Caches the three view lookups so findViewById runs once per inflated row.
     */
    class ViewHolder {
        private SwitchCompat switchFlashEnable;
        private ImageView appIcon;
        private TextView appName;


        ViewHolder(View view) {
            switchFlashEnable = view.findViewById(R.id.switchFlashEnable);
            appIcon = view.findViewById(R.id.appIcon);
            appName = view.findViewById(R.id.appName);
        }
    }

}
