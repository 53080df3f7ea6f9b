/*
 * Lists notifications taken from the "notifications" array of the cached dashboard response. Each
 * row shows a title and a message, and tapping it opens the notification's link with an
 * ACTION_VIEW intent. onCreate wires the toolbar, fills the notifications field once, then
 * attaches NotificationAdapter, which builds each row from that field by position.
 */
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

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.cache.DashboardCache;
import com.obdelix.lionvpn.models.NotificationInstance;
import com.obdelix.lionvpn.utils.StatusBarUtils;

import org.json.JSONObject;

import java.util.ArrayList;

public class Notifications extends AppCompatActivity {

    ListView notificationList;
    FrameLayout toolbar;
    /**
     * Read by the adapter on every call. Replacing it after setAdapter would need
     * notifyDataSetChanged before the ListView redraws.
     */
    ArrayList<NotificationInstance> notifications = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.applyStatusBarStyle(this);
        setContentView(R.layout.activity_notifications);

        // Pads the root by the system bar insets so that the toolbar and the list stay clear of
        // the status and navigation bars.
        View mainLayout = findViewById(R.id.parent);
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        TextView title = findViewById(R.id.toolbar_title);
        ImageView back = findViewById(R.id.back);
        FrameLayout back_area = findViewById(R.id.back_area);
        title.setText(R.string.notifications);

        // The back arrow and the frame around it both finish the activity.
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
            // The list is the last dashboard response's "notifications"; a parse failure leaves it
            // empty. There is no empty-state view, so an empty list shows a blank screen.
            String response = new DashboardCache(this).getCachedData();
            notifications = NotificationInstance.fromJson(new JSONObject(response).getJSONObject("data").optJSONArray("notifications"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        notificationList = findViewById(R.id.notificationList);
        // The adapter reads notifications directly on every getCount and getView.
        final NotificationAdapter notificationAdapter = new NotificationAdapter();
        notificationList.setAdapter(notificationAdapter);
    }

    public class NotificationAdapter extends BaseAdapter {

        private NotificationAdapter() {}

        @Override
        public int getCount() {
            return notifications.size();
        }

        /**
         * No item objects or ids are exposed; getView looks entries up in notifications by
         * position.
         */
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
            // A new row is inflated on each call. The ListView attaches it, not this method, so
            // attachToRoot is false.
            View rowView = getLayoutInflater().inflate(R.layout.notification_list, parent, false);

            TextView title = rowView.findViewById(R.id.title);
            TextView message = rowView.findViewById(R.id.message);

            // Declared final so that the click listener below captures this row's entry, and each
            // row opens its own notification's link.
            final NotificationInstance notificationInstance = notifications.get(position);
            title.setText(notificationInstance.getTitle());
            message.setText(notificationInstance.getMessage());

            CoordinatorLayout rowRoot = rowView.findViewById(R.id.parent);
            // The link is opened with no check that an activity can handle it. If none can, or
            // the link is missing, the tap is ignored.
            rowRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Uri.parse accepts any string, so the scheme in the link decides which
                        // app, if any, receives the intent; a web link, for example, goes to a
                        // browser.
                        Uri webpage = Uri.parse(notificationInstance.getLink());
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return rowView;
        }
    }
}
