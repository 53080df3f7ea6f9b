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

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.helpers.ApiBuilder;
import com.obdelix.lionvpn.helpers.Helper;
import com.obdelix.lionvpn.models.MoreAppsInstance;

import org.json.JSONArray;

public class MoreApps extends AppCompatActivity {

    private LinearLayout moreAppsContainer;

    private Helper helper;

    LinearLayout ad_container;

    /**
     * Must run after helper is created and setContentView has been called. It ends by adding one
     * card per entry to the container.
     */
    private void init(){

        moreAppsContainer = findViewById(R.id.container);
        TextView main_title = findViewById(R.id.title);
        TextView txt_more_apps_description = findViewById(R.id.txt_more_apps_description);
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        ImageView back = findViewById(R.id.back);
        FrameLayout back_area = findViewById(R.id.back_area);

        main_title.setText(helper.getTranslatedText("txt_more_apps_title", "More Apps From Us"));
        txt_more_apps_description.setText(helper.getTranslatedText("txt_more_apps_description", "Explore more apps from us, try them our, share your feedback, help us make the app best!"));
        toolbar_title.setText(helper.getTranslatedText("more_apps", "More Apps"));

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
     * True only for a package installed on this device. Any lookup failure, including not found,
     * gives false.
     */
    private boolean isValidPackageName(String packageName) {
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
        // Cards are appended and the container is never cleared. This is safe only because init
        // runs once per onCreate.
        for (MoreAppsInstance appItem : ApiBuilder.moreAppsInstances) {
            View newCardView = inflater.inflate(R.layout.more_apps_row, moreAppsContainer, false);

            TextView title = newCardView.findViewById(R.id.title);
            TextView description = newCardView.findViewById(R.id.description);
            TextView action = newCardView.findViewById(R.id.action);
            ImageView image = newCardView.findViewById(R.id.image);
            LinearLayout tap_here = newCardView.findViewById(R.id.tap_here);

            title.setText(appItem.getTitle());
            description.setText(appItem.getDescription());
            action.setText(helper.getTranslatedText("tap_to_open", "Tap to Install"));

            h5.n_2.d()
                    .e(appItem.getImage())
                    .a(image);

            // Each lambda captures its own appItem, so every card opens its own link.
            tap_here.setOnClickListener(view -> {
                openLink(appItem.getLink());
            });

            moreAppsContainer.addView(newCardView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this);
        helper.setTheme();
        setContentView(R.layout.activity_more_apps);

        View mainLayout = findViewById(R.id.parent);
        ViewCompat.G(mainLayout, (view, insets) -> {
            Insets systemBars = insets.d(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);
            return insets;
        });

        try {
            // Same rule as the other list screens: the stored copy is parsed only when the shared
            // list is empty. Failures leave the list empty and no cards are added.
            if(ApiBuilder.moreAppsInstances.isEmpty()){
                // fall back to the cached app list
                String response = helper.getString("processMoreApps");
                ApiBuilder.processMoreApps(new JSONArray(response));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainApplication.setCurrentActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication.setCurrentActivity(MoreApps.this);
    }

    public void openLink(String link) {
        if (link.startsWith("https://play.google.com/store/apps/details?id=") ||
                link.startsWith("market://details?id=")) {
            // URL or market URI with a package name detected
            openInPlayStore(link);
        }
        else if (isValidPackageName(link)) {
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
