/*
 * Binds one group's servers as rows inside a ServerGroupAdapter card. Each row shows the name, an
 * optional mode chip, a ping value, and an icon that shows a lock, a selected mark or an
 * unselected mark. The ping is drawn once per server id from the server's own min and max range
 * and is then kept in pingCache. selectedId and premium are fixed at construction, and the parent
 * creates a new instance on each bind to pass updated values. Row taps forward the server to the
 * parent's shared click listener.
 */
package com.obdelix.lionvpn.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.models.Server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ViewHolder> {

    public List servers;
    public ServerGroupAdapter.OnServerClickListener clickListener;
    public String selectedId;
    /**
     * Maps a server id to its ping for the life of this adapter instance, so scrolling and
     * rebinding rows keeps the same value.
     */
    public Map pingCache = new HashMap<>();
    public boolean premium;

    public ServerListAdapter(List servers, ServerGroupAdapter.OnServerClickListener clickListener, String selectedId, boolean premium) {
        this.servers = servers;
        this.clickListener = clickListener;
        this.selectedId = selectedId;
        this.premium = premium;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Server s = (Server) servers.get(position);
        // Set city name
        holder.cityName.setText(s.getName());
        // Set mode/protocol chip
        if (!"hydra".equals(s.getMode() != null ? s.getMode().toLowerCase() : "") && s.getLocation() != null && !s.getLocation().isEmpty()) {
            // Uppercasing makes the background check below case-insensitive; for example
            // "vmess-ws" becomes "VMESS-WS" and gets the vmess background.
            String locationText = s.getLocation().toUpperCase();
            holder.locationChip.setText(locationText);
            holder.locationChip.setVisibility(View.VISIBLE);
            
            // Set different background based on location text
            if (locationText.contains("VMESS") || locationText.contains("TCP")) {
                // VMESS/TCP background
                holder.locationChip.setBackgroundResource(R.drawable.chip_background_vmess);
            } else {
                // Default gradient background for other modes
                holder.locationChip.setBackgroundResource(R.drawable.chip_background_gradient);
            }
        } else {
            holder.locationChip.setVisibility(View.GONE);
        }
        // Set mocked ping
        int ping = getPing(s);
        // For example, a ping of 87 is shown as "87ms".
        holder.pingText.setText(ping + "ms");
        // Resolve the ping color (the result is not applied)
        if (ping < 50) ContextCompat.getColor(holder.itemView.getContext(), R.color.green);
        else if (ping < 150) ContextCompat.getColor(holder.itemView.getContext(), R.color.orange);
        else ContextCompat.getColor(holder.itemView.getContext(), R.color.red);

        // Pro and premium modes count as premium servers
        boolean isPremium = false;
        if (s.getMode() != null && (s.getMode().equalsIgnoreCase("pro") || s.getMode().equalsIgnoreCase("premium"))) {
            isPremium = true;
        }
        holder.signalIcon.setImageResource(R.drawable.ic_signal_full);
        // Show lock for premium servers, else selection state
        if (isPremium && !premium) {
            holder.checkmark.setImageResource(R.drawable.icon_locked);
        } else if (s.getId() != null && s.getId().equals(selectedId)) {
            holder.checkmark.setImageResource(R.drawable.ic_round_selected);
        } else {
            holder.checkmark.setImageResource(R.drawable.ic_round_not_selected);
        }
        // Click listener for the whole row
        holder.root.setOnClickListener(v -> onServerClick(s, v));
    }

    public final void onServerClick(Server s, View v) {
        if (clickListener != null) {
            clickListener.onServerClick(s);
        }
    }

    @Override
    public int getItemCount() {
        return servers != null ? servers.size() : 0;
    }

    public final int getPing(Server s) {
        // HashMap accepts a null key, so all servers with a null id share one cached ping.
        String key = s.getId();
        if (!pingCache.containsKey(key)) {
            // parseInt throws NumberFormatException for null or non-numeric strings. max must be
            // at least min, because otherwise nextInt gets a bound of zero or less and throws
            // IllegalArgumentException.
            int min = Integer.parseInt(s.getPingMin());
            int max = Integer.parseInt(s.getPingMax());
            // nextInt(max - min + 1) gives a value from 0 to max - min, so shifting it by min
            // makes the range inclusive at both ends. For example, min 40 and max 120 gives
            // nextInt(81), which returns 0 to 80 and becomes 40 to 120.
            int rand = new Random().nextInt(max - min + 1) + min;
            pingCache.put(key, rand);
        }
        return (Integer) pingCache.get(key);
    }

    // ViewHolder for a server row
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout root;
        public TextView cityName, locationChip, pingText;
        public ImageView signalIcon, checkmark;

        @SuppressLint("WrongViewCast")
        public ViewHolder(View v) {
            super(v);
            // The row layout's root view must itself be a LinearLayout, otherwise this cast throws
            // ClassCastException.
            root = (LinearLayout) v;
            cityName = v.findViewById(R.id.tvCityName);
            locationChip = v.findViewById(R.id.tvLocationChip);
            pingText = v.findViewById(R.id.tvPing);
            signalIcon = v.findViewById(R.id.ivSignal);
            checkmark = v.findViewById(R.id.ivCheckmark);
        }
    }
}
