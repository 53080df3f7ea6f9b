package com.obdelix.lionvpn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.helpers.Helper;

public class AcceptPrivacyPolicy extends AppCompatActivity {

    Helper helper;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this);
        helper.setTheme();
        setContentView(R.layout.activity_accept_privacy_policy);



        ViewCompat.G(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.d(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);
            return insets;
        });


        // The flag is written as soon as this screen opens, so it is already true even if the user
        // leaves without pressing a button. Each button writes it again before leaving.
        helper.putBoolean("first_launch", true);
        TextView btn_accept = findViewById(R.id.btn_accept);
        TextView btn_premium = findViewById(R.id.btn_premium);
        ImageView btn_close = findViewById(R.id.btn_close);

        btn_premium.setOnClickListener(view -> {
            helper.putBoolean("first_launch", true);
            // Only this path adds the "premium" extra, and its value is the string "true", not a
            // boolean, so the receiver must read it as a string.
            startActivity(new Intent(AcceptPrivacyPolicy.this, Dashboard.class).putExtra("premium", "true"));
            // Finishing here keeps this screen off the back stack, so Back from Dashboard does not
            // return to it.
            finish();
        });
        btn_accept.setOnClickListener(view -> {
            helper.putBoolean("first_launch", true);
            startActivity(new Intent(AcceptPrivacyPolicy.this, Dashboard.class));
            finish();
        });
        btn_close.setOnClickListener(view -> {
            helper.putBoolean("first_launch", true);
            startActivity(new Intent(AcceptPrivacyPolicy.this, Dashboard.class));
            finish();
        });
    }
}
