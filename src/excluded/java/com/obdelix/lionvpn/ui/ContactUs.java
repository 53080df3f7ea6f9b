/*
 * Shows a contact screen with three tappable rows, a translated header and a banner slot filled
 * through Helper. One row starts an email through Helper and the other two open a web link through
 * openUrl. onCreate wires all of it once, and after that the click handlers are the only entry
 * points. Both header controls close the screen.
 */
package com.obdelix.lionvpn.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.helpers.Helper;

public class ContactUs extends AppCompatActivity {

    Helper helper;
    FrameLayout email_me, facebook_me, tele_me;




    LinearLayout ad_container;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this);
        // Helper's theme step runs before setContentView, so whatever it changes is in place when
        // the layout is inflated.
        helper.setTheme();
        setContentView(R.layout.activity_contact_us);


        // Pads the root view by the system-bar insets on each side and returns the insets
        // untouched, so the content sits clear of the status and navigation bars.
        ViewCompat.G(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.d(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);
            return insets;
        });


        TextView header_title = findViewById(R.id.header_title);
        ImageView header_back = findViewById(R.id.header_back);
        FrameLayout header_close = findViewById(R.id.header_close);

        header_title.setText(helper.getTranslatedText("contact_us", "Contact Us"));

        header_back.setOnClickListener(this::onBackClicked);
        header_close.setOnClickListener(this::onCloseClicked);



        email_me = findViewById(R.id.email_me);
        facebook_me = findViewById(R.id.facebook_me);
        tele_me = findViewById(R.id.tele_me);


        email_me.setOnClickListener(this::onEmailClicked);
        facebook_me.setOnClickListener(this::onFacebookClicked);
        tele_me.setOnClickListener(this::onTelegramClicked);


        ad_container = findViewById(R.id.ad_view_container);
        helper.loadBannerAndSetAd(ad_container, m0.f.i);



    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onCloseClicked(View view) {
        finish();
    }



    private void onEmailClicked(View v) {
        // Passes the demo_contact string and a text built from the device id and app name; a
        // device id of abc yields "abc from " followed by the app name.
        helper.sendEmail(getString(R.string.demo_contact), helper.getDeviceId() + " from " + getString(R.string.app_name));
    }
    private void onFacebookClicked(View v) {
        openUrl("https://t.me/example_channel");
    }

    private void onTelegramClicked(View v) {
        openUrl("https://t.me/example_channel");
    }
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starts the viewer directly when a handler resolves. Otherwise the start is still tried,
        // and a missing handler is swallowed, so a tap never crashes the screen.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Intent otherIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(otherIntent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
