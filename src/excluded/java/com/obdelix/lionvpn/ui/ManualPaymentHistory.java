/*
 * Shows the user's manual payment records as a list, each row giving method, transaction id,
 * message and status, with the status text green when approved and red when cancelled. Rows come
 * from the shared static list ApiBuilder.manualPurchaseHistoryInstances. When that list is empty
 * on create, the screen first passes the cached JSON array saved under
 * "processManualPaymentHistory" to ApiBuilder.processManualPaymentHistory. It then shows either
 * the list or a "no record" text, depending on whether the list is still empty. While resumed, the
 * activity registers itself with MainApplication as the current activity.
 */
package com.obdelix.lionvpn.ui;

import M6.N_2;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.helpers.ApiBuilder;
import com.obdelix.lionvpn.helpers.Helper;
import com.obdelix.lionvpn.helpers.JavaAESCipher;
import com.obdelix.lionvpn.models.ManualPurchaseHistoryInstance;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualPaymentHistory extends AppCompatActivity {

    ListView manual_payment_list;
    /**
     * Assigned in onCreate, and getObjectMain uses it on both its paths, so that method depends on
     * onCreate having run first.
     */
    Helper helper;
    TextView no_record;

    /**
     * Decrypts the fresh response, stores the decrypted text under key, and returns the object
     * nested under that same key. If any step fails, the decrypted text stored under key is read
     * back and parsed instead. Exceptions from that second path reach the caller.
     */
    public JSONObject getObjectMain(N_2 response, String key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject json;
        try{
            String details = JavaAESCipher.decrypt(response.g.K());
            // The text is stored before it is parsed. A response that decrypts but does not parse
            // therefore replaces the stored copy, the fallback parses that same text, and its
            // JSONException reaches the caller.
            helper.putString(key, details);
            json = new JSONObject(details).getJSONObject(key);
        }catch(Exception e){
            String d = helper.getString(key);
            json = new JSONObject(d).getJSONObject(key);
            e.printStackTrace();
        }
        return json;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this);
        helper.setTheme();
        setContentView(R.layout.activity_manual_payment_history);

        View mainLayout = findViewById(R.id.parent);
        ViewCompat.G(mainLayout, (view, insets) -> {
            Insets systemBars = insets.d(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);
            return insets;
        });

        TextView title = findViewById(R.id.toolbar_title);
        ImageView back = findViewById(R.id.back);
        FrameLayout back_area = findViewById(R.id.back_area);
        title.setText(helper.getTranslatedText("manual_payment_history", "Manual Payment Record"));

        // The arrow and the frame around it both call finish, returning to whichever activity
        // started this one.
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

        no_record = findViewById(R.id.no_record);
        manual_payment_list = findViewById(R.id.manual_payment_list);

        try {
            // Only an empty shared list triggers the cache read, so entries already loaded into
            // ApiBuilder in this process are shown as they are. A missing or malformed cached
            // string throws inside the try and is only printed.
            if(ApiBuilder.manualPurchaseHistoryInstances.isEmpty()){
                // fall back to the cached payment history
                String response = helper.getString("processManualPaymentHistory");
                ApiBuilder.processManualPaymentHistory(new JSONArray(response));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final HistoryAdapter historyAdapter = new HistoryAdapter();
        manual_payment_list.setAdapter(historyAdapter);
        no_record.setText(helper.getTranslatedText("no_record", "No records found."));
        // Checked after the cache attempt, so the list's state at this point picks the visible
        // view: empty shows no_record and hides the ListView, otherwise the reverse. Nothing here
        // runs again if the list changes later.
        if(ApiBuilder.manualPurchaseHistoryInstances.isEmpty()){
            manual_payment_list.setVisibility(View.GONE);
            no_record.setVisibility(View.VISIBLE);
        }else{
            manual_payment_list.setVisibility(View.VISIBLE);
            no_record.setVisibility(View.GONE);
        }
    }

    /**
     * Holds no copy of the data: count and rows are read from
     * ApiBuilder.manualPurchaseHistoryInstances at the moment the ListView asks for them.
     */
    public class HistoryAdapter extends BaseAdapter {

        private HistoryAdapter() {}

        @Override
        public int getCount() {
            return ApiBuilder.manualPurchaseHistoryInstances.size();
        }

        /**
         * Returns null, and id 0, for every position, because getView looks entries up by position
         * instead.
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
            // attachToRoot is false because the ListView attaches the returned row itself.
            View converView = getLayoutInflater().inflate(R.layout.manual_payment_history_list, parent, false);

            TextView method = converView.findViewById(R.id.method);
            TextView transaction = converView.findViewById(R.id.transaction);
            TextView status = converView.findViewById(R.id.status);
            TextView message = converView.findViewById(R.id.message);

            final ManualPurchaseHistoryInstance manualPurchaseHistoryInstance = ApiBuilder.manualPurchaseHistoryInstances.get(position);
            method.setText(manualPurchaseHistoryInstance.getMethod_name());
            transaction.setText(manualPurchaseHistoryInstance.getTransaction_id());
            message.setText(manualPurchaseHistoryInstance.getMessage());
            status.setText(manualPurchaseHistoryInstance.getStatus());
            // A new row is inflated on every call, so a colour set for one entry never carries
            // over to another. Statuses other than "approved" and "cancelled" keep the layout's
            // default colour.
            if(manualPurchaseHistoryInstance.getStatus().equals("approved")) {
                status.setTextColor(getResources().getColor(R.color.green));
            }else if(manualPurchaseHistoryInstance.getStatus().equals("cancelled")){
                status.setTextColor(getResources().getColor(R.color.red));
            }

            LinearLayout parent_ = converView.findViewById(R.id.parent);
            parent_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            return converView;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause and set again on resume, so MainApplication points at this screen only
        // while it is in the foreground. When another activity opens, this onPause runs before
        // that activity's onResume, so the clear does not wipe the newer registration.
        MainApplication.setCurrentActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication.setCurrentActivity(ManualPaymentHistory.this);
    }
}
