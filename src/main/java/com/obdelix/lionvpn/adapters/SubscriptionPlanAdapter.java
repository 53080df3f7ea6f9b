/*
 * Shows billing products as selectable plan cards in a RecyclerView and, when a card is tapped,
 * highlights it and opens the order confirmation screen with that plan's details. setPlans swaps
 * the list and redraws every row. onBindViewHolder passes each product to its holder's bind, along
 * with whether its position equals selectedPosition. bind fills the card texts through
 * localizePeriod and localizeDuration and wires the click to onPlanClicked, which moves
 * selectedPosition, the one piece of state all holders share, before starting the next screen.
 */
package com.obdelix.lionvpn.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.models.GoogleBillingProduct;
import com.obdelix.lionvpn.screens.OrderConfirmation;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionPlanAdapter extends RecyclerView.Adapter<SubscriptionPlanAdapter.PlanViewHolder> {

	public List<GoogleBillingProduct> plans = new ArrayList<GoogleBillingProduct>();
	/**
	 * A value of -1 means nothing is selected. It holds a row index that setPlans does not reset,
	 * so after a new list arrives the card at the same index stays highlighted.
	 */
	public int selectedPosition = -1;

	@NonNull
	@Override
	public PlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

		// attachToRoot is false because the RecyclerView adds the row itself; the parent is still
		// passed so the layout's params resolve against it.
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_subscription_plan, parent, false);
		return new PlanViewHolder(view);
	}

	public void setPlans(List<GoogleBillingProduct> plans) {

		// A null list becomes empty so getItemCount returns 0; a non-null list is kept by
		// reference, so later changes to it show only after another notify call.
		this.plans = plans != null ? plans : new ArrayList<GoogleBillingProduct>();
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(@NonNull PlanViewHolder holder, int position) {

		GoogleBillingProduct plan = plans.get(position);
		// Only the row at selectedPosition is drawn selected; every other bind clears the selected
		// state a recycled card may still carry.
		holder.bind(plan, position == selectedPosition);
	}

	@Override
	public int getItemCount() {

		return plans.size();
	}

	public class PlanViewHolder extends RecyclerView.ViewHolder {

		public final LinearLayout cardView;
		public final TextView nameText;
		public final TextView descriptionText;
		public final TextView priceText;
		public final TextView recommendedTag;

		public PlanViewHolder(@NonNull View itemView) {

			super(itemView);
			cardView = itemView.findViewById(R.id.cardPlanItem);
			nameText = itemView.findViewById(R.id.tvPlanName);
			descriptionText = itemView.findViewById(R.id.tvPlanDescription);
			priceText = itemView.findViewById(R.id.tvPlanPrice);
			recommendedTag = itemView.findViewById(R.id.recommendedTag);

		}

		/**
		 * Each text is set only when both its view and the plan's value are non-null, so a null
		 * value leaves whatever a recycled card showed before.
		 */
		public void bind(GoogleBillingProduct plan, boolean isSelected) {

			// Set plan name
			if (nameText != null && plan.getTitle() != null) {
				nameText.setText(localizePeriod(itemView.getContext(), plan.getTitle()));
			}

			// Set duration description
			if (descriptionText != null && plan.getBillingPeriod() != null) {
				descriptionText
						.setText(localizeDuration(itemView.getContext(), plan.getBillingPeriod()));
			}

			// Set price
			if (priceText != null && plan.getPriceText() != null) {
				priceText.setText(plan.getPriceText());
			}

			// Show/hide recommended tag for yearly plans
			if (recommendedTag != null) {
				// This is a case-insensitive substring test: a title "Premium Yearly" shows the
				// tag, while "Annual" does not, though localizePeriod labels it yearly.
				boolean isYearly = plan.getTitle() != null && (plan.getTitle().toLowerCase()
						.contains("yearly") || plan.getTitle().toLowerCase().contains("year"));
				recommendedTag.setVisibility(isYearly ? View.VISIBLE : View.GONE);
			}

			// Set selection state
			if (cardView != null) {
				cardView.setSelected(isSelected);
				// The listener is replaced on every bind so it captures the plan this card now
				// shows.
				cardView.setOnClickListener(v -> onPlanClicked(plan, v));
			}
		}

		public final void onPlanClicked(GoogleBillingProduct plan, View view) {

			// Update selection
			int previousSelected = selectedPosition;
			// Both the old and new rows are rebound so the highlight moves: tapping row 2 while
			// row 0 was selected redraws row 0 unselected and row 2 selected.
			selectedPosition = getAdapterPosition();

			// Notify changes for highlighting
			if (previousSelected != -1) {
				notifyItemChanged(previousSelected);
			}
			notifyItemChanged(selectedPosition);

			// Pass data to OrderConfirmation activity
			Context context = view.getContext();

			Intent orderIntent = new Intent(context, OrderConfirmation.class);
			// The receiving screen must read these same keys. "product_sku" carries the product's
			// sku (kept in currencyCode) and "product_usd" its USD price (kept in priceAmount).
			orderIntent.putExtra("product_id", plan.getProductId());
			orderIntent.putExtra("product_name", plan.getTitle());
			orderIntent.putExtra("product_price", plan.getPriceText());
			orderIntent.putExtra("product_duration", plan.getBillingPeriod());
			orderIntent.putExtra("product_day_count", plan.getDurationDays());
			orderIntent.putExtra("product_sku", plan.getCurrencyCode());
			orderIntent.putExtra("product_usd", plan.getPriceAmount());
			orderIntent.putExtra("product_dollar_rate_ind", plan.dollarRateInd);
			orderIntent.putExtra("product_dollar_rate_bd", plan.dollarRateBd);

			// The screen opens on every tap, after the selection update, so the highlight is
			// already set when the user returns.
			context.startActivity(orderIntent);
		}
	}

	// Maps an English billing period name to its localized label
	public final String localizePeriod(Context context, String period) {

		// Runs case-insensitive substring checks in a fixed order, and the first match wins;
		// unmatched text comes back as given. For example, "Monthly Premium" gives
		// R.string.monthly and "Lifetime" stays "Lifetime".
		if (period == null)
			return "";
		String lower = period.toLowerCase();
		if (lower.contains("weekly") || lower.contains("week"))
			return context.getString(R.string.weekly);
		if (lower.contains("monthly") || lower.contains("month"))
			return context.getString(R.string.monthly);
		if (lower.contains("quarterly") || lower.contains("quarter"))
			return context.getString(R.string.quarterly);
		if (lower.contains("semesterly") || lower.contains("semester")
				|| lower.contains("6 month"))
			return context.getString(R.string.semesterly);
		if (lower.contains("yearly") || lower.contains("year") || lower.contains("annual"))
			return context.getString(R.string.yearly);
		return period;
	}

	// Maps an English duration text to its localized label
	public final String localizeDuration(Context context, String duration) {

		if (duration == null)
			return "";
		// Trimming and lowercasing apply only to matching: " 3 Months" matches "3 month" and gives
		// duration_3_months, while text with no match is returned untrimmed.
		String lower = duration.toLowerCase().trim();
		if (lower.equals("1 week") || lower.contains("1 week"))
			return context.getString(R.string.duration_1_week);
		if (lower.equals("1 month") || lower.contains("1 month"))
			return context.getString(R.string.duration_1_month);
		if (lower.equals("3 months") || lower.contains("3 month"))
			return context.getString(R.string.duration_3_months);
		if (lower.equals("6 months") || lower.contains("6 month"))
			return context.getString(R.string.duration_6_months);
		if (lower.equals("1 year") || lower.contains("1 year"))
			return context.getString(R.string.duration_1_year);
		return duration;
	}
}
