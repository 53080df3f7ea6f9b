/*
 * Binds the settings screen's layout to typed fields. viewIdMap gives each of its 26 view ids a
 * slot in the array that mapBindings fills, and the second constructor casts those slots, in the
 * superclass's parameter order, into the switches, rows, labels and premium icons the superclass
 * holds. The toolbar slot is wrapped in a ToolbarBinding. setViewModel only stores the
 * GlobalViewModel and executeBindings writes nothing into the views, so the dirty flag only
 * records whether the rebind requested at construction has run.
 */
package com.obdelix.lionvpn.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;
import com.obdelix.lionvpn.views.CupertinoSwitchSmall;

public class ActivitySettingsBindingImpl extends ActivitySettingsBinding {

	/**
	 * Slot 0 is the root and the ids take slots 1 to 26, which is why mapBindings is asked for 27
	 * slots.
	 */
	public static final SparseIntArray viewIdMap;

	static {
		viewIdMap = new SparseIntArray();
		viewIdMap.put(R.id.toolbar, 1);
		viewIdMap.put(R.id.split_tunneling_switch, 2);
		viewIdMap.put(R.id.manage_apps_button, 3);
		viewIdMap.put(R.id.root_boost_network, 4);
		viewIdMap.put(R.id.txt_boost_network, 5);
		viewIdMap.put(R.id.premium_icon_optimize, 6);
		viewIdMap.put(R.id.txt_boost_network_description, 7);
		viewIdMap.put(R.id.boost_connection_switch, 8);
		viewIdMap.put(R.id.root_startup_connection, 9);
		viewIdMap.put(R.id.txt_startup_connection, 10);
		viewIdMap.put(R.id.premium_icon_startup, 11);
		viewIdMap.put(R.id.txt_startup_connection_description, 12);
		viewIdMap.put(R.id.startup_connection_switch, 13);
		viewIdMap.put(R.id.root_remember_server, 14);
		viewIdMap.put(R.id.txt_remember_server, 15);
		viewIdMap.put(R.id.premium_icon_remember, 16);
		viewIdMap.put(R.id.txt_remember_server_description, 17);
		viewIdMap.put(R.id.remember_server_switch, 18);
		viewIdMap.put(R.id.language_button, 19);
		viewIdMap.put(R.id.tv_current_language, 20);
		viewIdMap.put(R.id.app_identity_button, 21);
		viewIdMap.put(R.id.clear_cache_button, 22);
		viewIdMap.put(R.id.cache_size_text, 23);
		viewIdMap.put(R.id.clear_data_button, 24);
		viewIdMap.put(R.id.data_size_text, 25);
		viewIdMap.put(R.id.privacy_options_button, 26);
	}
	public long mDirtyFlags = -1L;

	public ActivitySettingsBindingImpl(@Nullable DataBindingComponent bindingComponent,
			@NonNull View root) {

		this(bindingComponent, root,
				ViewDataBinding.mapBindings(bindingComponent, root, 27, null, viewIdMap));
	}

	public ActivitySettingsBindingImpl(DataBindingComponent bindingComponent, View root,
			Object[] bindings) {

		// The slot chosen for each argument must match its id in viewIdMap; a wrong index casts
		// the wrong view and either throws ClassCastException or binds the wrong widget.
		super(bindingComponent, root, 0, (LinearLayout) bindings[21], // app_identity_button
				(CupertinoSwitchSmall) bindings[8], // boost_connection_switch
				(TextView) bindings[23], // cache_size_text
				(LinearLayout) bindings[22], // clear_cache_button
				(LinearLayout) bindings[24], // clear_data_button
				(TextView) bindings[25], // data_size_text
				(LinearLayout) bindings[19], // language_button
				(LinearLayout) bindings[0], // root
				(LinearLayout) bindings[3], // manage_apps_button
				(ImageView) bindings[6], // premium_icon_optimize
				(ImageView) bindings[16], // premium_icon_remember
				(ImageView) bindings[11], // premium_icon_startup
				(LinearLayout) bindings[26], // privacy_options_button
				(CupertinoSwitchSmall) bindings[18], // remember_server_switch
				(LinearLayout) bindings[4], // root_boost_network
				(LinearLayout) bindings[14], // root_remember_server
				(LinearLayout) bindings[9], // root_startup_connection
				(CupertinoSwitchSmall) bindings[2], // split_tunneling_switch
				(CupertinoSwitchSmall) bindings[13], // startup_connection_switch
				bindings[1] != null ? ToolbarBinding.bind((View) bindings[1]) // toolbar
						: null,
				(TextView) bindings[20], // tv_current_language
				(TextView) bindings[5], // txt_boost_network
				(TextView) bindings[7], // txt_boost_network_description
				(TextView) bindings[15], // txt_remember_server
				(TextView) bindings[17], // txt_remember_server_description
				(TextView) bindings[10], // txt_startup_connection
				(TextView) bindings[12]); // txt_startup_connection_description
		// Clears any tag on the root container before setRootTag associates this binding with
		// root.
		this.rootContainer.setTag(null);
		setRootTag(root);
		markDirty();
	}

	@Override
	public void setViewModel(@Nullable GlobalViewModel viewModel) {
		// Only stores the value; it neither marks the binding dirty nor requests a rebind, so this
		// call does not refresh any view.
		this.viewModel = viewModel;
	}

	public void markDirty() {
		synchronized (this) {
			// Any nonzero value means a rebind is pending; executeBindings resets it to 0.
			mDirtyFlags = 2;
		}
		requestRebind();
	}

	@Override
	public void executeBindings() {
		synchronized (this) {
			// No expressions are evaluated here, so a rebind just clears the pending state.
			mDirtyFlags = 0;
		}
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized (this) {
			if (mDirtyFlags == 0) {
				return false;
			}
		}
		return true;
	}
}
