/*
 * Renders manual gateways as cards with a name, an access length and an icon, and forwards taps to
 * an OnGatewayClickListener. The icon is loaded from the gateway's link through Glide when the
 * link is accepted; otherwise a bundled drawable is used. A null list counts as empty.
 */
package com.obdelix.lionvpn.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.models.ManualGateway;
import com.obdelix.lionvpn.utils.Utils;

import java.util.List;

public class ManualGatewayAdapter extends RecyclerView.Adapter<ManualGatewayAdapter.ViewHolder> {

    /**
     * Raw, reassignable list; after replacing or changing it, the owner must call the notify
     * methods for the cards to update.
     */
    public List gateways;
    public OnGatewayClickListener clickListener;

    public interface OnGatewayClickListener {
        void onGatewayClick(ManualGateway gateway);
    }

    public ManualGatewayAdapter(List gateways, OnGatewayClickListener clickListener) {
        this.gateways = gateways;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_manual_gateway, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ManualGateway gateway = (ManualGateway) this.gateways.get(position);

        holder.nameText.setText(gateway.getName());
        // 30 days reads "30 days access".
        holder.daysText.setText(gateway.getDays() + " days access");

        // The image link is loaded as the icon, but only when it is non-empty and passes
        // Utils.isSafeHttpsUrl.
        if (gateway.getImageLink() != null && !gateway.getImageLink().isEmpty() && Utils.isSafeHttpsUrl(gateway.getImageLink())) {
            // The placeholder shows the bundled icon while the remote image loads, so the card
            // never appears without an icon.
            Glide.with(holder.itemView.getContext())
                    .load(gateway.getImageLink())
                    .placeholder(R.drawable.icon_subscription)
                    .into(holder.iconView);
        } else {
            // Setting the drawable directly also replaces any image that a recycled card showed
            // for an earlier gateway.
            holder.iconView.setImageResource(R.drawable.icon_subscription);
        }

        // Rebound each time so the lambda captures this row's gateway.
        holder.cardView.setOnClickListener(v -> onGatewayClicked(gateway, v));
    }

    @Override
    public int getItemCount() {
        // A null list yields 0 rows, so onBindViewHolder is never asked to read from it.
        return gateways != null ? gateways.size() : 0;
    }

    public final void onGatewayClicked(ManualGateway gateway, View view) {
        // Taps are ignored when no listener was given.
        if (clickListener != null) {
            clickListener.onGatewayClick(gateway);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout cardView;
        public ImageView iconView;
        public TextView nameText;
        public TextView daysText;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            iconView = itemView.findViewById(R.id.ivGatewayIcon);
            nameText = itemView.findViewById(R.id.tvGatewayName);
            daysText = itemView.findViewById(R.id.tvGatewayDays);
        }
    }
}
