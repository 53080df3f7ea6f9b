/*
 * Wraps the toolbar layout's views in final fields. bind looks up each of the thirteen required
 * children under a given root and builds the binding only when every one is found; otherwise it
 * throws a NullPointerException naming the first missing id. getRoot returns the root, which bind
 * casts to RelativeLayout. The binding Impl classes call bind on their toolbar slot and keep the
 * result.
 */
package com.obdelix.lionvpn.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class ToolbarBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootView;

    @NonNull
    public final ImageView btnBack;

    @NonNull
    public final ImageView btnCloseSearch;

    @NonNull
    public final ImageView btnFilter;

    @NonNull
    public final ImageView btnMenu;

    @NonNull
    public final ImageView btnPremium;

    @NonNull
    public final ImageView btnRefreshAlways;

    @NonNull
    public final ImageView btnSearch;

    @NonNull
    public final ImageView btnSupport;

    @NonNull
    public final ProgressBar progressRefreshAlways;

    @NonNull
    public final LinearLayout rightIconsContainer;

    @NonNull
    public final FrameLayout toolbarSearchContainer;

    @NonNull
    public final EditText toolbarSearchInput;

    @NonNull
    public final TextView toolbarTitle;

    /**
     * Stores the views as given with no null checks; bind is the path that ensures they are all
     * present.
     */
    public ToolbarBinding(@NonNull RelativeLayout rootView, @NonNull ImageView btnBack,
            @NonNull ImageView btnCloseSearch, @NonNull ImageView btnFilter,
            @NonNull ImageView btnMenu, @NonNull ImageView btnPremium,
            @NonNull ImageView btnRefreshAlways, @NonNull ImageView btnSearch,
            @NonNull ImageView btnSupport, @NonNull ProgressBar progressRefreshAlways,
            @NonNull LinearLayout rightIconsContainer,
            @NonNull FrameLayout toolbarSearchContainer, @NonNull EditText toolbarSearchInput,
            @NonNull TextView toolbarTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnCloseSearch = btnCloseSearch;
        this.btnFilter = btnFilter;
        this.btnMenu = btnMenu;
        this.btnPremium = btnPremium;
        this.btnRefreshAlways = btnRefreshAlways;
        this.btnSearch = btnSearch;
        this.btnSupport = btnSupport;
        this.progressRefreshAlways = progressRefreshAlways;
        this.rightIconsContainer = rightIconsContainer;
        this.toolbarSearchContainer = toolbarSearchContainer;
        this.toolbarSearchInput = toolbarSearchInput;
        this.toolbarTitle = toolbarTitle;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Lookups run in a fixed order and stop at the first absent view, so only that one id is
     * reported even if others are missing too.
     */
    @NonNull
    public static ToolbarBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so after a break it names exactly the view that
        // was not found.
        int id;
        // Breaking out of this labeled block skips the return and falls through to the error path
        // below.
        missingId: {
            id = R.id.btn_back;
            // ViewBindings.findChildViewById searches below rootView, not rootView itself, and
            // returns null when no view has the id.
            ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btn_close_search;
            ImageView btnCloseSearch = ViewBindings.findChildViewById(rootView, id);
            if (btnCloseSearch == null) {
                break missingId;
            }

            id = R.id.btn_filter;
            ImageView btnFilter = ViewBindings.findChildViewById(rootView, id);
            if (btnFilter == null) {
                break missingId;
            }

            id = R.id.btn_menu;
            ImageView btnMenu = ViewBindings.findChildViewById(rootView, id);
            if (btnMenu == null) {
                break missingId;
            }

            id = R.id.btn_premium;
            ImageView btnPremium = ViewBindings.findChildViewById(rootView, id);
            if (btnPremium == null) {
                break missingId;
            }

            id = R.id.btnRefreshAlways;
            ImageView btnRefreshAlways = ViewBindings.findChildViewById(rootView, id);
            if (btnRefreshAlways == null) {
                break missingId;
            }

            id = R.id.btn_search;
            ImageView btnSearch = ViewBindings.findChildViewById(rootView, id);
            if (btnSearch == null) {
                break missingId;
            }

            id = R.id.btn_support;
            ImageView btnSupport = ViewBindings.findChildViewById(rootView, id);
            if (btnSupport == null) {
                break missingId;
            }

            id = R.id.progressRefreshAlways;
            ProgressBar progressRefreshAlways = ViewBindings.findChildViewById(rootView, id);
            if (progressRefreshAlways == null) {
                break missingId;
            }

            id = R.id.right_icons_container;
            LinearLayout rightIconsContainer = ViewBindings.findChildViewById(rootView, id);
            if (rightIconsContainer == null) {
                break missingId;
            }

            id = R.id.toolbar_search_container;
            FrameLayout toolbarSearchContainer = ViewBindings.findChildViewById(rootView, id);
            if (toolbarSearchContainer == null) {
                break missingId;
            }

            id = R.id.toolbar_search_input;
            EditText toolbarSearchInput = ViewBindings.findChildViewById(rootView, id);
            if (toolbarSearchInput == null) {
                break missingId;
            }

            id = R.id.toolbar_title;
            TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (toolbarTitle == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root passed in is not a RelativeLayout,
            // even when every child was found.
            return new ToolbarBinding((RelativeLayout) rootView, btnBack, btnCloseSearch, btnFilter,
                    btnMenu, btnPremium, btnRefreshAlways, btnSearch, btnSupport,
                    progressRefreshAlways, rightIconsContainer, toolbarSearchContainer,
                    toolbarSearchInput, toolbarTitle);
        }
        // getResourceName gives the package:type/entry form, so a missing btn_filter yields a
        // message ending in ":id/btn_filter".
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here means a caller never receives a partly filled binding; the Impl classes
        // guard only against an absent toolbar view, not an incomplete one.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
