/*
 * Binds the app identity screen's layout to typed fields. viewIdMap gives each view id a slot in
 * the array that mapBindings fills, and the second constructor casts those slots into the
 * superclass fields, wrapping the toolbar slot in a ToolbarBinding. No variables are bound, so the
 * dirty flag only tracks whether the rebind requested at construction has run.
 */
package com.obdelix.lionvpn.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obdelix.lionvpn.R;

public class ActivityAppIdentityBindingImpl extends ActivityAppIdentityBinding {

	/**
	 * Slot 0 is the root view, so ids start at 1; 15 ids plus the root give the 16 slots requested
	 * below.
	 */
	public static final SparseIntArray viewIdMap;

	static {
		viewIdMap = new SparseIntArray();
		viewIdMap.put(R.id.toolbar, 1);
		viewIdMap.put(R.id.option_default, 2);
		viewIdMap.put(R.id.check_default, 3);
		viewIdMap.put(R.id.option_calculator, 4);
		viewIdMap.put(R.id.check_calculator, 5);
		viewIdMap.put(R.id.option_applock, 6);
		viewIdMap.put(R.id.check_applock, 7);
		viewIdMap.put(R.id.option_calendar, 8);
		viewIdMap.put(R.id.check_calendar, 9);
		viewIdMap.put(R.id.option_clock, 10);
		viewIdMap.put(R.id.check_clock, 11);
		viewIdMap.put(R.id.option_documents, 12);
		viewIdMap.put(R.id.check_documents, 13);
		viewIdMap.put(R.id.option_note, 14);
		viewIdMap.put(R.id.check_note, 15);
	}
	public long mDirtyFlags = -1L;

	public ActivityAppIdentityBindingImpl(@Nullable DataBindingComponent bindingComponent,
			@NonNull View root) {

		this(bindingComponent, root,
				ViewDataBinding.mapBindings(bindingComponent, root, 16, null, viewIdMap));
	}

	public ActivityAppIdentityBindingImpl(DataBindingComponent bindingComponent, View root,
			Object[] bindings) {

		// Arguments follow the superclass constructor's parameter order, not slot order, so adding
		// a view means updating viewIdMap, the slot count and this list together.
		super(bindingComponent, root, 0, (ImageView) bindings[7], // check_applock
				(ImageView) bindings[5], // check_calculator
				(ImageView) bindings[9], // check_calendar
				(ImageView) bindings[11], // check_clock
				(ImageView) bindings[3], // check_default
				(ImageView) bindings[13], // check_documents
				(ImageView) bindings[15], // check_note
				(LinearLayout) bindings[0], // root
				(LinearLayout) bindings[6], // option_applock
				(LinearLayout) bindings[4], // option_calculator
				(LinearLayout) bindings[8], // option_calendar
				(LinearLayout) bindings[10], // option_clock
				(LinearLayout) bindings[2], // option_default
				(LinearLayout) bindings[12], // option_documents
				(LinearLayout) bindings[14], // option_note
				bindings[1] != null ? ToolbarBinding.bind((View) bindings[1]) // toolbar
						: null);
		this.rootContainer.setTag(null);
		setRootTag(root);
		markDirty();
	}

	public void markDirty() {
		synchronized (this) {
			mDirtyFlags = 1;
		}
		// requestRebind schedules executeBindings, which clears the flag set here.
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
			// Any nonzero flag, including the initial -1, reports a pending rebind.
			if (mDirtyFlags == 0) {
				return false;
			}
		}
		return true;
	}
}
