/*
 * Binds the split tunneling screen's layout. viewIdMap assigns ten view ids to slots 1 to 10 after
 * the root at 0, and the second constructor casts those slots into the superclass fields. The
 * toolbar slot is wrapped in a ToolbarBinding kept in this class because the superclass
 * constructor has no toolbar parameter. No expressions are bound, so the dirty flag only marks
 * whether a requested rebind has run.
 */
package com.obdelix.lionvpn.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

public class ActivitySplitTunnelingBindingImpl extends ActivitySplitTunnelingBinding {

	public static final SparseIntArray viewIdMap;

	static {
		viewIdMap = new SparseIntArray();
		viewIdMap.put(R.id.toolbar, 1);
		viewIdMap.put(R.id.filter_options_card, 2);
		viewIdMap.put(R.id.block_all_container, 3);
		viewIdMap.put(R.id.switch_block_all, 4);
		viewIdMap.put(R.id.unblock_all_container, 5);
		viewIdMap.put(R.id.switch_unblock_all, 6);
		viewIdMap.put(R.id.filter_spinner, 7);
		viewIdMap.put(R.id.tunneling_apps_list, 8);
		viewIdMap.put(R.id.empty_state_text, 9);
		viewIdMap.put(R.id.loading_animation_split, 10);
	}
	@Nullable
	public final ToolbarBinding toolbar;
	public long mDirtyFlags = -1L;

	public ActivitySplitTunnelingBindingImpl(@Nullable DataBindingComponent bindingComponent,
			@NonNull View root) {

		this(bindingComponent, root,
				ViewDataBinding.mapBindings(bindingComponent, root, 11, null, viewIdMap));
	}

	public ActivitySplitTunnelingBindingImpl(DataBindingComponent bindingComponent, View root,
			Object[] bindings) {

		super(bindingComponent, root, 0, (LinearLayout) bindings[3], // block_all_container
				(TextView) bindings[9], // empty_state_text
				(LinearLayout) bindings[2], // filter_options_card
				(Spinner) bindings[7], // filter_spinner
				(LottieAnimationView) bindings[10], // loading_animation_split
				(LinearLayout) bindings[0], // root
				(SwitchCompat) bindings[4], // switch_block_all
				(SwitchCompat) bindings[6], // switch_unblock_all
				(ListView) bindings[8], // tunneling_apps_list
				(LinearLayout) bindings[5] // unblock_all_container
		);
		this.rootContainer.setTag(null);
		// ToolbarBinding.bind throws if the toolbar lacks any required child, so a partial toolbar
		// fails construction rather than leaving this field null.
		toolbar = bindings[1] != null ? ToolbarBinding.bind((View) bindings[1])
				: null;
		setRootTag(root);
		markDirty();
	}

	@Override
	public void setViewModel(@Nullable GlobalViewModel viewModel) {
		// Stores the model only; no rebind is requested.
		this.viewModel = viewModel;
	}

	public void markDirty() {
		synchronized (this) {
			mDirtyFlags = 2;
		}
		// Schedules executeBindings, which resets the flag to 0.
		requestRebind();
	}

	@Override
	public void executeBindings() {
		synchronized (this) {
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
