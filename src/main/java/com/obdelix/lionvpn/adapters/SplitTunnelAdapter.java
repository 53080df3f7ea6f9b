/*
 * Backs a ListView of installed apps for split tunneling and supports search. apps holds the full
 * list, while filteredApps is a separate list holding the subset that matches searchQuery, and
 * every position-based method reads filteredApps. Both lists refer to the same AppInfo objects, so
 * a row tap that flips an app's selected flag is seen through either list. After the tap the
 * adapter redraws and reports the new state to selectionListener.
 */
package com.obdelix.lionvpn.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.models.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class SplitTunnelAdapter extends BaseAdapter {
    public interface OnAppSelectionListener {
        void onAppSelected(AppInfo app, boolean selected);
    }

    private Context context;
    public List apps;
    public List filteredApps;
    public OnAppSelectionListener selectionListener;
    public String searchQuery = "";

    public SplitTunnelAdapter(Context context, List apps, OnAppSelectionListener listener) {
        this.context = context;
        this.apps = apps;
        // This is a separate list, so the clear() in filterApps never empties the caller's apps
        // list.
        this.filteredApps = new ArrayList<>(apps);
        this.selectionListener = listener;
    }

    @Override
    public int getCount() {
        return filteredApps.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return (AppInfo) filteredApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position within the filtered list, so it changes whenever the filter
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // New rows inflate the layout and store their views in the tag, and recycled rows reuse
        // them from the tag instead of calling findViewById again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_split_tunnel_app, parent, false);
            holder = new ViewHolder();
            holder.itemRoot = convertView.findViewById(R.id.itemRoot);
            holder.selectionIcon = convertView.findViewById(R.id.selection);
            holder.appIcon = convertView.findViewById(R.id.image_icon);
            holder.iconText = convertView.findViewById(R.id.text_icon);
            holder.appName = convertView.findViewById(R.id.app_name);
            holder.blockedStatus = convertView.findViewById(R.id.blocked_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppInfo app = getItem(position);
        
        // Set app name
        holder.appName.setText(app.getAppName());
        
        // Set app icon or text icon
        if (app.getIcon() != null) {
            holder.appIcon.setImageDrawable(app.getIcon());
            holder.appIcon.setVisibility(View.VISIBLE);
            holder.iconText.setVisibility(View.GONE);
        } else {
            holder.iconText.setText(app.getAppName().substring(0, 1).toUpperCase());
            holder.iconText.setVisibility(View.VISIBLE);
            holder.appIcon.setVisibility(View.GONE);
        }
        
        // Set selection icon and blocked status
        if (app.isSelected()) {
            holder.selectionIcon.setImageResource(R.drawable.ic_round_selected);
            holder.blockedStatus.setVisibility(View.VISIBLE);
        } else {
            holder.selectionIcon.setImageResource(R.drawable.ic_round_not_selected);
            holder.blockedStatus.setVisibility(View.GONE);
        }
        
        // Set click listener for the entire item
        holder.itemRoot.setOnClickListener(v -> onAppClick(app, v));
        
        return convertView;
    }

    public final void onAppClick(AppInfo app, View view) {
        // The flag is flipped in place on the shared AppInfo, and notifyDataSetChanged redraws
        // every visible row so the icon and label update.
        app.setSelected(!app.isSelected());
        notifyDataSetChanged();
        
        if (selectionListener != null) {
            selectionListener.onAppSelected(app, app.isSelected());
        }
    }

    public void filterApps(String query) {
        this.searchQuery = query;
        filteredApps.clear();
        
        // A null or blank query shows every app. Otherwise the trimmed, lowercased query is
        // matched as a substring of either the app name or the package name; for example "mail "
        // matches a package named "com.example.mail".
        if (query == null || query.trim().isEmpty()) {
            filteredApps.addAll(apps);
        } else {
            String lowerCaseQuery = query.toLowerCase().trim();
            for (Object obj : apps) {
                AppInfo app = (AppInfo) obj;
                if (app.getAppName().toLowerCase().contains(lowerCaseQuery) ||
                    app.getPackageName().toLowerCase().contains(lowerCaseQuery)) {
                    filteredApps.add(app);
                }
            }
        }
        
        notifyDataSetChanged();
    }

    public void setApps(List apps) {
        this.apps = apps;
        // A non-blank stored query is applied again to the new list, so the search stays in effect
        // after the apps are reloaded.
        if (searchQuery != null && !searchQuery.trim().isEmpty()) {
            filterApps(searchQuery);
        } else {
            filteredApps = new ArrayList<>(apps);
            notifyDataSetChanged();
        }
    }

    public static class ViewHolder {
        public LinearLayout itemRoot;
        public ImageView selectionIcon;
        public ImageView appIcon;
        public TextView iconText;
        public TextView appName;
        public TextView blockedStatus;
    }
}
