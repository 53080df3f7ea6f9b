/*
 * Keeps the user from reaching Dashboard until two permissions are granted: notifications (button
 * permission1) and VPN (button permission2). Each button starts a request through
 * PermissionHandler. The notification answer comes back in onRequestPermissionsResult and the VPN
 * answer in onActivityResult, and both handlers query the real permission state again rather than
 * reading the returned codes. A granted permission turns its button into a disabled "Approved"
 * button, and the continue button takes the same background once both are granted. Continue checks
 * both permissions again at the moment it is tapped.
 */
package com.obdelix.lionvpn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obdelix.lionvpn.helpers.Helper;
import com.obdelix.lionvpn.helpers.PermissionHandler;

public class Permission extends AppCompatActivity {

    TextView permission2, permission1;
    Helper helper;
    TextView continue_btn;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the VPN request code is handled here. The RESULT_OK branch and the other branch run
        // the same check, so whatever the user chose, the button shows what hasVpnPermission
        // reports afterwards.
        if (requestCode == PermissionHandler.REQUEST_VPN_PERMISSION) {
            if (resultCode == RESULT_OK) {
                if (PermissionHandler.hasVpnPermission(Permission.this)) {
                    permission2.setText("Approved");
                    // Disabling the button stops further taps from starting another VPN request.
                    permission2.setEnabled(false);
                    permission2.setBackgroundResource(R.drawable.permission_button_bg);

                    // The continue button changes look only when the notification grant is also
                    // present. This is styling only, since its click handler checks both
                    // permissions again.
                    if(PermissionHandler.hasNotificationPermission(Permission.this)) {
                        continue_btn.setBackgroundResource(R.drawable.permission_button_bg);
                    }
                }
            } else {
                if (PermissionHandler.hasVpnPermission(Permission.this)) {
                    permission2.setText("Approved");
                    permission2.setEnabled(false);
                    permission2.setBackgroundResource(R.drawable.permission_button_bg);

                    if(PermissionHandler.hasNotificationPermission(Permission.this)) {
                        continue_btn.setBackgroundResource(R.drawable.permission_button_bg);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is not read; the notification state is queried again instead, in the same
        // way as the VPN handler.
        if(requestCode == PermissionHandler.REQUEST_NOTIFICATION_PERMISSION){
            if (PermissionHandler.hasNotificationPermission(Permission.this)) {
                if (PermissionHandler.hasNotificationPermission(Permission.this)) {
                    permission1.setText("Approved");
                    permission1.setEnabled(false);
                    permission1.setBackgroundResource(R.drawable.permission_button_bg);

                    if(PermissionHandler.hasVpnPermission(Permission.this)) {
                        continue_btn.setBackgroundResource(R.drawable.permission_button_bg);
                    }
                }
            } else {
                if (PermissionHandler.hasNotificationPermission(Permission.this)) {
                    permission1.setText("Approved");
                    permission1.setEnabled(false);
                    permission1.setBackgroundResource(R.drawable.permission_button_bg);

                    if(PermissionHandler.hasVpnPermission(Permission.this)) {
                        continue_btn.setBackgroundResource(R.drawable.permission_button_bg);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this);
        helper.setTheme();
        setContentView(R.layout.activity_permission);

        View mainLayout = findViewById(R.id.parent);
        ViewCompat.G(mainLayout, (view, insets) -> {
            Insets systemBars = insets.d(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);
            return insets;
        });

        permission2 = findViewById(R.id.permission2);
        permission1 = findViewById(R.id.permission1);
        continue_btn = findViewById(R.id.continue_btn);

        // A permission that is already granted when the screen opens shows as approved from the
        // start. The continue button's background is changed only by the two result handlers.
        if (PermissionHandler.hasNotificationPermission(Permission.this)) {
            permission1.setText("Approved");
            permission1.setEnabled(false);
            permission1.setBackgroundResource(R.drawable.permission_button_bg);
        }
        if (PermissionHandler.hasVpnPermission(Permission.this)) {
            permission2.setText("Approved");
            permission2.setEnabled(false);
            permission2.setBackgroundResource(R.drawable.permission_button_bg);
        }

        permission1.setOnClickListener(view -> {
            PermissionHandler.requestNotificationPermission(Permission.this);
        });

        permission2.setOnClickListener(view -> {
            PermissionHandler.requestVpnPermission(Permission.this);
        });

        // Notification is checked before VPN, so with both missing the toast names the
        // notification permission. Either value of first_launch opens Dashboard and finishes this
        // activity, so Back does not return here.
        continue_btn.setOnClickListener(view -> {
            if(PermissionHandler.hasNotificationPermission(this)) {
                if(PermissionHandler.hasVpnPermission(this)) {
                    if (helper.getBoolean("first_launch")) {
                        startActivity(new Intent(Permission.this, Dashboard.class));
                        finish();
                    } else {
                        startActivity(new Intent(Permission.this, Dashboard.class));
                        finish();
                    }
                }
                else {
                    Toast.makeText(this, "Approve vpn permission first!", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(this, "Approve notification permission first!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
