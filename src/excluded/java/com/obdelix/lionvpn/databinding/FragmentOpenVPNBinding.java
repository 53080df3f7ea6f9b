/*
 * Binds the layout R.layout.fragment_open_v_p_n. inflate builds the tree and passes its root to
 * bind, which requires two children, a ListView and an EditText, and throws naming the first one
 * that is missing. The result holds those two views and the LinearLayout root, all of them final.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class FragmentOpenVPNBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ListView openvpnList;

    @NonNull
    public final EditText search;

    private FragmentOpenVPNBinding(@NonNull LinearLayout rootView, @NonNull ListView openvpnList,
            @NonNull EditText search) {
        this.rootView = rootView;
        this.openvpnList = openvpnList;
        this.search = search;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentOpenVPNBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentOpenVPNBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attaching is done by addView afterwards, so bind gets the layout's root and not the
        // parent; parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_open_v_p_n, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentOpenVPNBinding bind(@NonNull View rootView) {
        // Each required child is looked up in turn; the first missing one is reported by its ID.
        int id;
        missingId: {
            id = R.id.openvpnList;
            // The lookup order decides which ID is reported: if both views are missing, the
            // message names openvpnList.
            ListView openvpnList = ViewBindings.findChildViewById(rootView, id);
            if (openvpnList == null) {
                break missingId;
            }

            id = R.id.search;
            EditText search = ViewBindings.findChildViewById(rootView, id);
            if (search == null) {
                break missingId;
            }

            // Throws ClassCastException if the layout's root is not a LinearLayout.
            return new FragmentOpenVPNBinding((LinearLayout) rootView, openvpnList, search);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
