/*
 * Shows the installed apps in a searchable list and lets the user mark or unmark each one in the
 * helper's block list. onCreate sets up the texts and disables the search box. One second later it
 * starts LoadAppsTask, which reads installed packages on a background thread and drops some of
 * them. Back on the main thread, the task fills the static queriedList and gives a copy to a new
 * AppAdapter. Typing in the search box runs the adapter's Filter, which narrows the rows shown.
 * Tapping a row flips that app's blocked state in the helper and redraws the rows, which read that
 * state each time they are drawn.
 */
package com.obdelix.lionvpn.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.helpers.Helper;
import com.obdelix.lionvpn.models.AppInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SplitTunneling extends AppCompatActivity {
    /**
     * Null until LoadAppsTask finishes; the search text watcher calls it, so the search box stays
     * disabled until then.
     */
    AppAdapter adapter;
    EditText searchView;
    ListView tunneling_apps_list;
    LottieAnimationView loading_animation_split;
    /**
     * Created in onCreate before any view setup; supplies the theme, the translated texts and the
     * blocked-app state the adapter reads.
     */
    Helper helper;
    TextView split_tunneling_title;
    TextView split_tunneling_description;



    /**
     * Returns a Bitmap for any app icon. A BitmapDrawable hands back its own bitmap, not a copy.
     * Other drawables are drawn at their intrinsic size, at least 1 pixel per side, because createBitmap rejects
     * sizes of zero or below.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // If drawable is already a BitmapDrawable, return the underlying Bitmap object
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Create a Bitmap from the drawable
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }


    /**
     * Root-view insets listener: sets the view's padding from the a, b, c, d fields of the Insets
     * taken from insets, and returns the same insets object unchanged.
     */
    private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        Insets systemInsets = insets.d(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemInsets.a, systemInsets.b, systemInsets.c, systemInsets.d);
        return insets;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this);
        // helper.setTheme runs before setContentView, so the layout is inflated after it.
        helper.setTheme();

        setContentView(R.layout.activity_split_tunneling);
        ViewCompat.G(findViewById(R.id.main), SplitTunneling::applyInsets);
        TextView title = findViewById(R.id.app_bar_title);
        ImageView back = findViewById(R.id.back_button);
        FrameLayout back_icon = findViewById(R.id.background_image_back);

        title.setText(helper.getTranslatedText("split_tunneling", "Split Tunnel"));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The arrow and its background frame both close the screen.
        back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        loading_animation_split = findViewById(R.id.loading_animation_split);
        tunneling_apps_list = findViewById(R.id.tunneling_apps_list);
        split_tunneling_title = findViewById(R.id.split_tunneling_title);
        split_tunneling_description = findViewById(R.id.split_tunneling_description);
        searchView = findViewById(R.id.search_input);

        searchView.setHint(helper.getTranslatedText("search_apps","Search Apps"));


        split_tunneling_title.setText(helper.getTranslatedText("split_tunneling_title","Control Your Traffic"));
        split_tunneling_description.setText(helper.getTranslatedText("split_tunneling_description","Choose which apps will use the VPN and which will use your regular internet connection"));


        // Kept disabled until onPostExecute creates the adapter, because the text watcher below
        // calls adapter.getFilter() and adapter is null before then.
        searchView.setEnabled(false);


        // new Handler() here uses the main thread's looper, so getInstalledApps runs on the main
        // thread 1000 ms later; AsyncTask.execute must be called from that thread.
        new Handler().postDelayed(() -> getInstalledApps(), 1000);


        // Set up the search action
        searchView.setOnEditorActionListener((v, actionId, event) -> {

            // Only the search key is consumed, and it just hides the keyboard; filtering itself
            // happens in onTextChanged. Other actions return false so their default handling
            // continues.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String query = searchView.getText().toString();

                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                return true;
            }
            return false;
        });

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No action needed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Call filter on the adapter as text changes
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No action needed
            }

        });



    }


    @Override
    public void onPause() {
        super.onPause();
        // While in the foreground this activity is registered with MainApplication; onPause sets
        // it back to null so a paused screen is not left registered.
        MainApplication.setCurrentActivity(null);

    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication.setCurrentActivity(SplitTunneling.this);

    }

    /**
     * Null or empty text gives ""; otherwise the first char as a String, so "Lion" gives "L".
     */
    public static String getFirstCharacter(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return String.valueOf(text.charAt(0));
    }

    /**
     * Null gives false; otherwise true when the length is above 20, so a 21-character label gives
     * true and a 20-character one false. doInBackground uses this to drop apps with long labels.
     */
    public static boolean hasMoreThan30Characters(String text) {
        if (text == null) {
            return false;
        }
        return text.length() > 20;
    }

    /**
     * Creates a new task on each call because an AsyncTask instance can run only once.
     */
    private void getInstalledApps() {
        new LoadAppsTask().execute();
    }


    public class LoadAppsTask extends AsyncTask<Void, Void, List<AppInfo>> {
        /**
         * Private, so only code inside SplitTunneling, such as getInstalledApps, creates the task.
         */
        private LoadAppsTask() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Show the loading animation when the task starts
            loading_animation_split.setVisibility(View.VISIBLE);
        }

        @Override
        public List<AppInfo> doInBackground(Void... voids) {

            ArrayList<AppInfo> appList = new ArrayList<>();
            PackageManager pm = getPackageManager();
            // GET_META_DATA adds each app's meta-data; MATCH_UNINSTALLED_PACKAGES also returns
            // apps that were removed but whose data was kept.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA | PackageManager.MATCH_UNINSTALLED_PACKAGES);

            // Packages named here never appear in the list, whatever their label.
            Set<String> blockedPackages = new HashSet<>(Arrays.asList(
                    "com.termux", "com.utorrent.client", "com.delphicoder.flud", "com.kevinforeman.nzb360",
                    "connect.torrentpower", "biz.softwareits.torrentsearchengine", "com.dillongames.magnet_downloader",
                    "idm.internet.download.manager.adm.lite", "com.amnis", "me.fengmlo.qbRemote", "com.gray.pikatorrent",
                    "org.transdroid.lite", "idm.internet.download.manager.plus", "idm.internet.download.manager",
                    "com.ap.transmission.btc", "torrent.search.revolutionv2", "hu.tagsoft.ttorrent.noads",
                    "co.we.torrent", "com.biglybt.android.client", "com.dv.adm", "com.mediaget.android",
                    "org.proninyaroslav.libretorrent", "com.delphicoder.flud.paid", "org.freedownloadmanager.fdm",
                    "in.gopalakrishnareddy.torrent", "com.houseoflife.bitlord", "com.bittorrent.client.pro",
                    "intelligems.torrdroid", "com.utorrent.client.pro", "com.bittorrent.client", "com.checketry.checketry",
                    "com.qbittorrent.qbittorrentremote", "com.pelotasplus.bittorrent.client", "com.seeder.bittorrent",
                    "com.piratetorrent.torrentpro", "com.safemedia.fludpro", "net.utorrent.clientpro",
                    "com.nitroshare.torrentshare", "com.simpletorrent.client", "com.sparktorrent.client",
                    "com.cloudtorrent.client", "com.androidtorrent.torrentmanager", "net.pydio.android.lib",
                    "com.infinite.torrent.client", "com.frostwire.android.torrent", "com.advancedtorrent.android",
                    "com.ace.streamengine", "com.torrentvilla.torrentfinder", "com.moviespy.torrentdownload",
                    "com.fastorrent.downloader", "com.hyperion.torrent.downloader", "com.lightning.torrentapp",
                    "com.torrentsafe.client", "com.novabittorrent"));

            for (ApplicationInfo packageInfo : packages) {
                // Label and icon are loaded, and the icon is turned into a Bitmap, for every
                // package before the checks below decide whether to keep it.
                String appName = pm.getApplicationLabel(packageInfo).toString();
                Drawable appIcon = pm.getApplicationIcon(packageInfo);
                Bitmap appIconBitmap = drawableToBitmap(appIcon);
                AppInfo appInfo = new AppInfo(appName, packageInfo.packageName, appIconBitmap);

                // An app is left out if it is this app itself, if its label is longer than 20
                // characters, or if its package is in blockedPackages. Otherwise it is kept, in
                // the order the package manager returned it.
                if ((packageInfo.packageName.equals(getPackageName()) || hasMoreThan30Characters(appName)) || blockedPackages.contains(packageInfo.packageName)) {
                    continue;
                } else {
                    appList.add(appInfo);
                }
            }

            return appList;
        }

        @Override
        public void onPostExecute(List<AppInfo> result) {
            super.onPostExecute(result);
            // queriedList is static and shared by every instance of this activity; clearing it
            // first stops a second load from adding to the entries of an earlier one.
            queriedList.clear();
            queriedList.addAll(result);
            // Hide the loading animation
            loading_animation_split.setVisibility(View.GONE);
            tunneling_apps_list.setVisibility(View.VISIBLE);
            // The adapter copies queriedList into its own two lists, so later changes to
            // queriedList do not reach it.
            adapter = new AppAdapter(queriedList);
            tunneling_apps_list.setAdapter(adapter);
            // Only from here on is adapter non-null, so the search box can be used.
            searchView.setEnabled(true);

        }
    }

    /**
     * Static, so it outlives this activity and holds the last loaded list until the next load
     * replaces it.
     */
    public static ArrayList<AppInfo> queriedList = new ArrayList<>();


    /**
     * appsList is the full set and does not change after construction. filteredAppsList is what
     * the ListView shows, and each filter run replaces it. Positions in getCount, getItem and
     * getView all refer to filteredAppsList.
     */
    public class AppAdapter extends BaseAdapter {

        private final ArrayList<AppInfo> appsList;
        private final ArrayList<AppInfo> filteredAppsList;
        private Filter filter;

        public AppAdapter(ArrayList<AppInfo> appsList) {
            this.appsList = new ArrayList<>(appsList);
            this.filteredAppsList = new ArrayList<>(appsList);

        }


        /**
         * Flips the app's entry in the helper's block list and shows a short toast.
         * notifyDataSetChanged then redraws the visible rows, so getView reads the new state and
         * swaps the check icon.
         */
        private void toggleBlocked(AppInfo app, ViewGroup parent, View itemview) {


            if (helper.isAppBlocked(app)){
                helper.removeBlockedApp(app);
                Toast.makeText(parent.getContext(), "Removed from block list!",Toast.LENGTH_SHORT).show();
            } else {
                helper.addBlockedApp(app);
                Toast.makeText(parent.getContext(), "Added to block list!",Toast.LENGTH_SHORT).show();
            }

            
            notifyDataSetChanged();

        }


        @Override
        public int getCount() {
            return filteredAppsList.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredAppsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift whenever the filter changes the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A row is inflated only when the ListView has none to recycle. Its child views are
            // looked up once and kept in a ViewHolder on the row's tag; recycled rows read them
            // back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tunneling_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.appName = convertView.findViewById(R.id.app_name_tunneling);
                viewHolder.image_icon = convertView.findViewById(R.id.app_image_tunneling);
                viewHolder.selection = convertView.findViewById(R.id.app_selection_image_tunneling);
                viewHolder.itemRoot = convertView.findViewById(R.id.split_tunneling_item);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Get the current AppInfo object
            AppInfo app = filteredAppsList.get(position);

            // Set text and icon for the item
            viewHolder.appName.setText(app.name);
            viewHolder.image_icon.setImageBitmap(app.getIcon());

            // The icon is set in both branches because a recycled row may still show the previous
            // app's state.
            if (helper.isAppBlocked(app)) {
                // App is blocked, show checked icon
                viewHolder.selection.setImageDrawable(ContextCompat.e(parent.getContext(), R.drawable.checked_apps));
            } else {
                // App is not blocked, show unchecked icon
                viewHolder.selection.setImageDrawable(ContextCompat.e(parent.getContext(), R.drawable.uncheck_apps));
            }


            // Handle item click
            viewHolder.itemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleBlocked(app, parent, v);
                }
            });

            return convertView;
        }


        /**
         * The Filter is built once and reused. performFiltering runs off the main thread and reads only
         * appsList. publishResults runs on the main thread and is the only place filteredAppsList
         * changes.
         */
        public Filter getFilter() {
            if (filter == null) filter = new Filter() {
                @Override
                public FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<AppInfo> filteredList = new ArrayList<>();

                    // The emptiness test runs on the raw text and trimming comes after it. A query
                    // of two spaces is not empty, trims to "" and then matches every name, because
                    // every string contains "".
                    if (TextUtils.isEmpty(constraint)) {
                        filteredList.addAll(appsList); // Show all items if query is empty
                    } else {
                        // Filter based on query (case-insensitive)
                        String query = constraint.toString().toLowerCase().trim();
                        for (AppInfo item : appsList) {
                            // A substring test on lower-cased text: "MAP" becomes "map" and
                            // matches a label "Maps".
                            if (item.name.toLowerCase().contains(query)) { // Match search string
                                filteredList.add(item);
                            }
                        }
                    }

                    results.values = filteredList;
                    results.count = filteredList.size();
                    return results;
                }

                @Override
                public void publishResults(CharSequence constraint, FilterResults results) {
                    filteredAppsList.clear();
                    // results.values is always the ArrayList built in performFiltering, so this
                    // cast holds.
                    filteredAppsList.addAll((ArrayList<AppInfo>) results.values); // Update filtered list
                    notifyDataSetChanged(); // Refresh UI
                }
            };
            return filter;
        }


        public class ViewHolder {
            TextView appName;
            ImageView selection; // Shows the selection state
            ImageView image_icon; // To display app icon
            FrameLayout itemRoot;

            /**
             * Private, so only AppAdapter, in getView, creates holders.
             */
            private ViewHolder() {}
        }

    }


}
