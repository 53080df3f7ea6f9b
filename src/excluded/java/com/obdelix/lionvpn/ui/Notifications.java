package com.obdelix.lionvpn.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.helpers.ApiBuilder;
import com.obdelix.lionvpn.helpers.Helper;
import com.obdelix.lionvpn.models.NotificationInstance;

import org.json.JSONArray;

public class Notifications extends AppCompatActivity {

    ListView notificationList;
    FrameLayout toolbar;
    Helper helper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this);
        helper.setTheme();
        setContentView(R.layout.activity_notifications);

        View mainLayout = findViewById(R.id.parent);
        ViewCompat.G(mainLayout, (view, insets) -> {
            Insets systemBars = insets.d(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);
            return insets;
        });

        TextView title = findViewById(R.id.toolbar_title);
        ImageView back = findViewById(R.id.back);
        FrameLayout back_area = findViewById(R.id.back_area);
        title.setText(helper.getTranslatedText("notifications", "Notifications"));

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

        try {
            // The stored copy is parsed only when the shared list is empty; a parse failure leaves
            // it empty. There is no empty-state view, so an empty list shows a blank screen.
            if(ApiBuilder.notificationInstances.isEmpty()){
                // fall back to the cached notifications
                String response = helper.getString("processAppNotifications");
                ApiBuilder.processAppNotifications(new JSONArray(response));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        notificationList = findViewById(R.id.notificationList);
        // The adapter reads ApiBuilder.notificationInstances directly on every getCount and
        // getView.
        final NotificationAdapter notificationAdapter = new NotificationAdapter();
        notificationList.setAdapter(notificationAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause and set on resume, so MainApplication refers to this screen only while
        // it is in the foreground.
        MainApplication.setCurrentActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication.setCurrentActivity(Notifications.this);
    }

    public class NotificationAdapter extends BaseAdapter {

        private NotificationAdapter() {}

        @Override
        public int getCount() {
            return ApiBuilder.notificationInstances.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated for every position and convertView is not reused.
            View converView = getLayoutInflater().inflate(R.layout.notification_list, parent, false);

            TextView title = converView.findViewById(R.id.title);
            TextView message = converView.findViewById(R.id.message);

            final NotificationInstance notificationInstance = ApiBuilder.notificationInstances.get(position);
            title.setText(notificationInstance.getTitle());
            message.setText(notificationInstance.getMessage());

            CoordinatorLayout parent_ = converView.findViewById(R.id.parent);
            // The link is opened with no check that an activity can handle it. Android throws
            // ActivityNotFoundException if none can, and a null link throws when parsed.
            parent_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri webpage = Uri.parse(notificationInstance.getLink());
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(intent);
                }
            });
            return converView;
        }
    }
}
