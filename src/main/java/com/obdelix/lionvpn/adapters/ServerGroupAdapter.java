/*
 * Renders a sectioned server list in a RecyclerView, where each element of items is cast to
 * ServerListItem and its view type picks a section header, a banner ad slot or an expandable
 * server group card. Each group card builds a new ServerListAdapter for its nested list on every
 * bind, passing the current selectedServerId and premium flag, so the setters that change those
 * values call notifyDataSetChanged to rebind. Favorite state lives in FavoritesManager, keyed by
 * group and serverType. Star taps toggle it there and then notify favoriteChangeListener, while
 * upgrade taps and server taps flow back through listeners the host sets.
 */
package com.obdelix.lionvpn.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.enums.ServerType;
import com.obdelix.lionvpn.models.Server;
import com.obdelix.lionvpn.models.ServerGroup;
import com.obdelix.lionvpn.models.ServerListItem;
import com.obdelix.lionvpn.utils.FavoritesManager;
import com.obdelix.lionvpn.utils.Helper;

import java.util.List;
import java.util.Locale;

public class ServerGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Must hold only ServerListItem objects, because getItemViewType and onBindViewHolder cast
     * every element and anything else throws ClassCastException; a null list simply shows zero
     * rows.
     */
    public List items;
    public OnServerClickListener serverClickListener;
    public OnFavoriteChangeListener favoriteChangeListener;
    public OnUpgradeClickListener upgradeClickListener;
    /**
     * Forms part of each favorite key, so the same group can be a favorite under one server type
     * and not under another.
     */
    public ServerType serverType = ServerType.V2RAY;
    public BannerAdBindListener bannerAdListener;
    /**
     * Passed into every child adapter to mark the selected row; null matches no row.
     */
    public String selectedServerId;
    /**
     * When true, premium rows are unlocked, premium groups can be favorited, and the upgrade
     * button in the premium section header is hidden.
     */
    public boolean premium;
    public ServerGroupAdapter(List items, OnServerClickListener serverClickListener) {
        this.items = items;
        this.serverClickListener = serverClickListener;
        this.selectedServerId = null;
        this.premium = false;
    }
    public void setBannerAdListener(BannerAdBindListener bannerAdListener) {
        this.bannerAdListener = bannerAdListener;
    }
    public void setFavoriteChangeListener (OnFavoriteChangeListener listener) {
        this.favoriteChangeListener = listener;
    }
    public void setPremium(boolean premium) {
        this.premium = premium;
        notifyDataSetChanged();
    }
    public void setSelectedServerId(String serverId) {
        this.selectedServerId = serverId;
        notifyDataSetChanged();
    }
    public void setUpgradeClickListener(OnUpgradeClickListener upgradeClickListener) {
        this.upgradeClickListener = upgradeClickListener;
    }
    public void setServerType(ServerType serverType) {
        // Unlike the other state setters this does not notify, so stars already on screen keep
        // their old state until the rows are next rebound.
        this.serverType = serverType;
    }
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
    @Override
    public int getItemViewType(int position) {
        // The value returned here is the viewType that onCreateViewHolder later receives, so each
        // item's getViewType must stay stable while it is on screen.
        return ((ServerListItem) items.get(position)).getViewType();
    }

    // View types: 0 = section header, 2 = banner ad, anything else = server group
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_section_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner_ad, parent, false);
            return new BannerAdViewHolder(v);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_server_group, parent, false);
            return new ServerGroupViewHolder(view);
        }
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The branch is chosen from the item's own view type, which matches the holder class
        // because the same value created the holder.
        ServerListItem item = (ServerListItem) items.get(position);
        
        if (item.getViewType() == 2) {
            BannerAdViewHolder ad = (BannerAdViewHolder) holder;
            // Let the listener attach and show an ad if available
            if (bannerAdListener != null) {
                bannerAdListener.onBind(ad.adContainer);
            }
        } else if (item.getViewType() == 0) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.titleView.setText(item.getLabel());
            
            // Show/hide upgrade button based on section and premium status
            if (item.getLabel().startsWith("Premium Servers") && !premium) {
                headerHolder.upgradeButton.setVisibility(View.VISIBLE);
                headerHolder.upgradeButton.setOnClickListener(v -> onUpgradeClick(v));
            } else {
                headerHolder.upgradeButton.setVisibility(View.GONE);
            }
            
            // Add margin between sections
            if (item.getLabel().startsWith("Premium Servers")) {
                // The density factor converts dp to pixels. At a density of 2.75 the premium
                // header gets 16 * 2.75 = 44 px of top padding, and other headers get (int)(4 *
                // 2.75) = 11 px.
                headerHolder.itemView.setPadding(
                    headerHolder.itemView.getPaddingLeft(),
                    (int) (16 * headerHolder.itemView.getContext().getResources().getDisplayMetrics().density),
                    headerHolder.itemView.getPaddingRight(),
                    headerHolder.itemView.getPaddingBottom()
                );
            } else {
                headerHolder.itemView.setPadding(
                    headerHolder.itemView.getPaddingLeft(),
                    (int) (4 * headerHolder.itemView.getContext().getResources().getDisplayMetrics().density),
                    headerHolder.itemView.getPaddingRight(),
                    headerHolder.itemView.getPaddingBottom()
                );
            }
            
        } else {
            ServerGroupViewHolder groupHolder = (ServerGroupViewHolder) holder;
            ServerGroup group = item.getGroup();

            // Set flag - handle special cases for Free Fire and BGMI
            String flagCode = group.getFlag();
            String countryName = group.getCountry();
            
            // For Free Fire and BGMI groups the country name is used as the flag key
            if (countryName != null && countryName.toLowerCase(Locale.US).contains("bgmi")) {
                flagCode = countryName;
            } else if (countryName != null && (countryName.toLowerCase(Locale.US).contains("free fire") || 
                                              countryName.toLowerCase(Locale.US).contains("freefire"))) {
                flagCode = countryName;
            }
            
            // A null or empty flag clears the image, so a recycled card does not keep the previous
            // group's flag.
            if (flagCode != null && !flagCode.isEmpty()) {
                Drawable drawable = Helper.getFlagDrawable(flagCode, groupHolder.itemView.getContext());
                groupHolder.flagView.setImageDrawable(drawable);
            } else {
                groupHolder.flagView.setImageDrawable(null);
            }
            // Set country name
            groupHolder.countryName.setText(group.getCountry());

            // Set server count
            int count = group.getServers().size();
            String countText;
            // Only a count of exactly 1 uses the singular string, so 0 and 2 or more both use the
            // plural one.
            if (count == 1) {
                countText = groupHolder.itemView.getContext().getString(R.string.server_count_single, count);
            } else {
                countText = groupHolder.itemView.getContext().getString(R.string.server_count_plural, count);
            }
            groupHolder.serverCount.setText(countText);

            // Favorite star logic
            FavoritesManager fav = FavoritesManager.getInstance(groupHolder.itemView.getContext());
            // The star is read from the store on every bind rather than kept in the holder, so it
            // always reflects the current serverType key.
            String key = FavoritesManager.buildFavoriteKey(group, serverType);
            boolean isFavorite = fav.isFavorite(key);
            groupHolder.favoriteIcon.setImageResource(isFavorite ? R.drawable.ic_star_filled : R.drawable.ic_star_outline);

            // Show premium icon for favorites that are premium
            boolean isPremiumFavorite = false;
            // Only the first server's mode decides whether the whole group counts as premium, and
            // an empty group never counts as premium.
            if (!group.getServers().isEmpty()) {
                String firstServerMode = group.getServers().get(0).getMode();
                isPremiumFavorite = firstServerMode != null && 
                    (firstServerMode.equalsIgnoreCase("pro") || firstServerMode.equalsIgnoreCase("premium"));
            }
            
            // Show premium icon only for premium favorites in the favorites section
            boolean isFavoritesSection = "Favorites".equals(item.getDisplayName());
            if (isPremiumFavorite && isFavoritesSection && groupHolder.premiumIcon != null) {
                groupHolder.premiumIcon.setVisibility(View.VISIBLE);
            } else if (groupHolder.premiumIcon != null) {
                groupHolder.premiumIcon.setVisibility(View.GONE);
            }

            // Handle favorite click
            final boolean premiumFavorite = isPremiumFavorite;
            groupHolder.favoriteIcon.setOnClickListener(v -> onFavoriteClick(group, fav, premiumFavorite, groupHolder, v));

            // A fresh child adapter is created on every bind, so its ping cache starts empty each
            // time and the ping values shown can change after a rebind.
            ServerListAdapter childAdapter = new ServerListAdapter(group.getServers(), this.serverClickListener, this.selectedServerId, this.premium);
            groupHolder.serverList.setLayoutManager(new LinearLayoutManager(groupHolder.itemView.getContext()));
            groupHolder.serverList.setAdapter(childAdapter);

           
            // Expansion state lives on the ServerGroup model rather than on the holder, so it
            // survives recycling and rebinding.
            boolean expanded = group.isExpanded();
            groupHolder.serverList.setVisibility(expanded ? View.VISIBLE : View.GONE);
            // A rotation of 180 degrees flips the arrow icon when the card is open.
            groupHolder.expandIcon.setRotation(expanded ? 180f : 0f);
            
            // Change background based on expansion state
            if (expanded) {
                groupHolder.rootLayout.setBackgroundResource(R.drawable.server_group_card_bg_expanded);
                groupHolder.rootLayout.setPadding(0, 8, 0, 8);
            } else {
                groupHolder.rootLayout.setBackgroundResource(R.drawable.server_group_card_bg);
                groupHolder.rootLayout.setPadding(0, 0, 0, 0);
            }
            
            // The position captured here is the one from this bind, and the click handler uses it
            // to refresh this row.
            groupHolder.headerLayout.setOnClickListener(v -> onGroupHeaderClick(group, position, v));
        }
    }

    public final void onGroupHeaderClick(ServerGroup group, int position, View v) {
        // Flipping the model flag and then calling notifyItemChanged rebinds only this row, which
        // reapplies the list visibility, arrow rotation and background from the new state.
        group.setExpanded(!group.isExpanded());
        notifyItemChanged(position);
    }

    public final void onUpgradeClick(View view) {
        if (upgradeClickListener != null) {
            upgradeClickListener.onUpgrade();
        }
    }

    public final void onFavoriteClick(ServerGroup group, FavoritesManager fav, boolean isFavProPremiumServer, ServerGroupViewHolder groupHolder, View v) {
        String key = FavoritesManager.buildFavoriteKey(group, serverType);
        // The favorite state is read again at click time instead of reusing the bound value,
        // because another row or screen may have changed it in the meantime.
        boolean isFav = fav.isFavorite(key);
        // Allow toggling if: already favorite, OR premium user, OR not a pro/premium server
        if (isFavProPremiumServer && !premium && !isFav) {
            // The early return leaves the store unchanged and skips the change listener.
            Toast.makeText(groupHolder.itemView.getContext(), "Please Upgrade to Premium!", Toast.LENGTH_SHORT).show();
            return;
        }
        // toggleFavorite returns the new state, which drives the icon directly without a rebind.
        boolean added = fav.toggleFavorite(key);
        groupHolder.favoriteIcon.setImageResource(added ? R.drawable.ic_star_filled : R.drawable.ic_star_outline);
        // Animate
        groupHolder.favoriteIcon.animate().scaleX(1.3f).scaleY(1.3f).setDuration(150).withEndAction(() ->
            groupHolder.favoriteIcon.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
        ).start();
        // This is called only after the store has been updated, so the host can rebuild lists such
        // as the favorites section from the new state.
        if (favoriteChangeListener != null) {
            favoriteChangeListener.onFavoriteChanged();
        }
    }
    
    // Interface for banner ad binding
    public interface BannerAdBindListener {
        /**
         * Called on every bind of a banner row, and the container may be a recycled one that
         * already holds an earlier ad.
         */
        void onBind(FrameLayout container);
    }
    
    public interface OnServerClickListener {
        void onServerClick(Server server);
    }
    
    public interface OnUpgradeClickListener {
        void onUpgrade();
    }

    public interface OnFavoriteChangeListener {
        void onFavoriteChanged();
    }

    /**
     * Looks up the group card's child views once, when the holder is created. premiumIcon is
     * null-checked during binding, so the card layout may leave it out.
     */
    public static class ServerGroupViewHolder extends RecyclerView.ViewHolder {
        public View rootLayout;
        public View headerLayout;
        public ImageView flagView, expandIcon, favoriteIcon, premiumIcon;
        public TextView countryName, serverCount;
        public RecyclerView serverList;

        public ServerGroupViewHolder(@NonNull View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.rootLayout);
            headerLayout = itemView.findViewById(R.id.headerLayout);
            flagView = itemView.findViewById(R.id.ivFlag);
            countryName = itemView.findViewById(R.id.tvCountryName);
            serverCount = itemView.findViewById(R.id.tvServerCount);
            premiumIcon = itemView.findViewById(R.id.ivPremium);
            favoriteIcon = itemView.findViewById(R.id.ivFavorite);
            expandIcon = itemView.findViewById(R.id.ivExpandIcon);
            serverList = itemView.findViewById(R.id.rvServers);
        }
    }

    /**
     * Holds the header title and the upgrade button that binding shows or hides.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public View upgradeButton;
        
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvSectionTitle);
            upgradeButton = itemView.findViewById(R.id.btnUpgrade);
        }
    }
    /**
     * Holds the FrameLayout that the banner listener fills with an ad.
     */
    public static class BannerAdViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout adContainer;
        public BannerAdViewHolder(@androidx.annotation.NonNull View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.bannerAdContainer);
        }
    }
}
