/*
 * Shows other apps as cards built from the "more_apps" array of the cached dashboard response, and
 * opens a card's link when it is tapped. onCreate loads the list into moreApps, then init wires
 * the toolbar and calls populateMoreApps, which inflates one card per entry into the container.
 * openLink sends Play Store links, and the package names of installed apps, to the Play Store app,
 * and sends everything else to a browser. openInPlayStore itself falls back to the browser when no
 * Play Store app can take the intent.
 */
package com.obdelix.lionvpn.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.cache.DashboardCache;
import com.obdelix.lionvpn.models.MoreAppsInstance;
import com.obdelix.lionvpn.utils.StatusBarUtils;

import org.json.JSONObject;

import java.util.ArrayList;

public class MoreApps extends AppCompatActivity {

    private LinearLayout moreAppsContainer;

    /**
     * Starts as an empty list, so populateMoreApps still has a list to loop over when loading
     * fails before the assignment.
     */
    private ArrayList<MoreAppsInstance> moreApps = new ArrayList<>();

    LinearLayout ad_container;

    /**
     * Must run after moreApps is loaded and setContentView has been called. It ends by adding one
     * card per entry to the container.
     */
    private void init(){

        moreAppsContainer = findViewById(R.id.container);
        TextView main_title = findViewById(R.id.title);
        TextView txt_more_apps_description = findViewById(R.id.txt_more_apps_description);
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        ImageView back = findViewById(R.id.back);
        FrameLayout back_area = findViewById(R.id.back_area);

        main_title.setText(R.string.more_apps_title);
        txt_more_apps_description.setText(R.string.more_apps_description);
        toolbar_title.setText(R.string.more_apps);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        back_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        populateMoreApps();
    }

    /**
     * getPackageInfo throws when no package by that name is installed. The catch turns that, or
     * any other error, into false.
     */
    private boolean isInstalledPackage(String packageName) {
        boolean result = false;
        try {
            result = getPackageManager().getPackageInfo(packageName, 0) != null;
        }
        catch (Exception e) {

        }
        return result;
    }

    private void openInBrowser(String link) {
        // If the link is already a URL (starts with http:// or https://), do not modify it
        if (!link.startsWith("http://") && !link.startsWith("https://")) {
            link = "http://" + link;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (browserIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(browserIntent);
        }
    }

    private void openInPlayStore(String link) {
        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
        playStoreIntent.setData(Uri.parse(link));
        // Pinning the package to the Play Store app makes resolveActivity return null when that
        // app is absent, which sends the link to openInBrowser instead.
        playStoreIntent.setPackage("com.android.vending");

        if (playStoreIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(playStoreIntent);
        }
        else {
            openInBrowser(link);
        }
    }

    private void populateMoreApps() {
        LayoutInflater inflater = getLayoutInflater();
        for (MoreAppsInstance appItem : moreApps) {
            // attachToRoot is false, so the card is attached exactly once, by addView at the end
            // of the loop.
            View newCardView = inflater.inflate(R.layout.more_apps_row, moreAppsContainer, false);

            TextView title = newCardView.findViewById(R.id.title);
            TextView description = newCardView.findViewById(R.id.description);
            TextView action = newCardView.findViewById(R.id.action);
            ImageView image = newCardView.findViewById(R.id.image);
            LinearLayout tap_here = newCardView.findViewById(R.id.tap_here);

            title.setText(appItem.getTitle());
            description.setText(appItem.getDescription());
            action.setText(R.string.tap_to_open);

            // Glide.with(this) ties the image load to this activity's lifecycle, so the request is
            // dropped if the activity is destroyed first.
            Glide.with(this)
                    .load(appItem.getImage())
                    .into(image);

            // Each listener captures its own appItem, so every card opens its own link.
            tap_here.setOnClickListener(view -> {
                openLink(appItem.getLink());
            });

            moreAppsContainer.addView(newCardView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.applyStatusBarStyle(this);
        setContentView(R.layout.activity_more_apps);

        View mainLayout = findViewById(R.id.parent);
        // Pads the root by the system bar insets so that content is not drawn under the status or
        // navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        try {
            // Same rule as the other list screens: the list is the last dashboard response's
            // "more_apps". Failures leave the list empty and no cards are added.
            String response = new DashboardCache(this).getCachedData();
            moreApps = MoreAppsInstance.fromJson(new JSONObject(response).getJSONObject("data").optJSONArray("more_apps"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // init runs last because it needs the views from setContentView and reads moreApps only
        // once, so entries assigned later would not appear.
        init();
    }

    public void openLink(String link) {
        if (link.startsWith("https://play.google.com/store/apps/details?id=") ||
                link.startsWith("market://details?id=")) {
            // URL or market URI with a package name detected
            openInPlayStore(link);
        }
        else if (isInstalledPackage(link)) {
            // App package name detected
            String playStoreUrl = "https://play.google.com/store/apps/details?id=" + link;
            openInPlayStore(playStoreUrl);
        }
        else {
            // Open the link in a web browser
            openInBrowser(link);
        }
    }
}
