/*
 * Declares the split tunneling screen's views and its GlobalViewModel variable as fields that a
 * subclass fills once through the constructor, leaving setViewModel abstract for the subclass to
 * implement.
 */
package com.obdelix.lionvpn.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

public abstract class ActivitySplitTunnelingBinding extends PlainDataBinding {

	// variable
	public GlobalViewModel viewModel;
	// views
	@NonNull
	public final LinearLayout blockAllContainer;
	@NonNull
	public final TextView emptyStateText;
	@NonNull
	public final LinearLayout filterOptionsCard;
	@NonNull
	public final Spinner filterSpinner;
	@Nullable
	public final LottieAnimationView loadingAnimation;
	@NonNull
	public final LinearLayout rootContainer;
	@NonNull
	public final SwitchCompat switchBlockAll;
	@NonNull
	public final SwitchCompat switchUnblockAll;
	@NonNull
	public final ListView tunnelingAppsList;
	@NonNull
	public final LinearLayout unblockAllContainer;

	public ActivitySplitTunnelingBinding(@Nullable Object bindingComponent,
			@Nullable View root, int localFieldCount, @NonNull LinearLayout blockAllContainer,
			@NonNull TextView emptyStateText,
			@NonNull LinearLayout filterOptionsCard, @NonNull Spinner filterSpinner,
			@Nullable LottieAnimationView loadingAnimation, @NonNull LinearLayout rootContainer,
			@NonNull SwitchCompat switchBlockAll, @NonNull SwitchCompat switchUnblockAll,
			@NonNull ListView tunnelingAppsList, @NonNull LinearLayout unblockAllContainer) {

		super(bindingComponent, root, localFieldCount);
		this.blockAllContainer = blockAllContainer;
		this.emptyStateText = emptyStateText;
		this.filterOptionsCard = filterOptionsCard;
		this.filterSpinner = filterSpinner;
		this.loadingAnimation = loadingAnimation;
		this.rootContainer = rootContainer;
		this.switchBlockAll = switchBlockAll;
		this.switchUnblockAll = switchUnblockAll;
		this.tunnelingAppsList = tunnelingAppsList;
		this.unblockAllContainer = unblockAllContainer;
	}

	/**
	 * Implemented by the subclass; the value itself lives in the viewModel field above.
	 */
	public abstract void setViewModel(@Nullable GlobalViewModel viewModel);
}
