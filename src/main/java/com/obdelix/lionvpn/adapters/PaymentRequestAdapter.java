/*
 * Shows a list of payment requests, each row filled from PaymentRequest getters. A row has a
 * status line in upper case and white, a day count formatted through a string resource, an
 * optional amount block, a reformatted creation time and an optional note block. The optional
 * blocks collapse with View.GONE when they have no value, so a recycled row does not keep text
 * from an earlier request. formatDate turns a timestamp into a shorter readable form and falls
 * back to the raw string when it cannot parse it.
 */
package com.obdelix.lionvpn.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.models.PaymentRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PaymentRequestAdapter extends RecyclerView.Adapter<PaymentRequestAdapter.ViewHolder> {
    public List requests;

    public PaymentRequestAdapter(List requests) {
        this.requests = requests;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_payment_request, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Raw list cast; any element that is not a PaymentRequest fails here.
        PaymentRequest request = (PaymentRequest) requests.get(position);
        holder.transactionIdText.setText(request.getCurrency());
        // This value drives both the shown status and the pending check below, so it must be
        // non-null; toUpperCase follows the default locale.
        String status = request.getSuccessUrl();
        holder.statusText.setText(status.toUpperCase());
        // The color is set to white on every bind, whatever the status is.
        holder.statusText.setTextColor(holder.itemView.getContext().getColor(R.color.white));
        holder.methodNameText.setText(request.getCustomerEmail());
        // String resource formatted with the day count
        holder.daysText.setText(holder.itemView.getContext().getString(R.string.days_count, request.getAmountCents()));

        // The amount block appears only for a non-null, non-empty value; otherwise it is set to
        // GONE so that its space collapses.
        if (request.getPaymentMethod() != null && !request.getPaymentMethod().isEmpty()) {
            holder.amountContainer.setVisibility(View.VISIBLE);
            holder.amountText.setText(request.getPaymentMethod());
        } else {
            holder.amountContainer.setVisibility(View.GONE);
        }

        String formattedDate = formatDate(request.getClientSecret());
        holder.createdAtText.setText(formattedDate);

        // The note stays hidden while the status is pending in any letter case, such as "Pending"
        // or "PENDING". Otherwise it is hidden only when there is no note text.
        if (status.equalsIgnoreCase("pending") ||
                request.getCancelUrl() == null ||
                request.getCancelUrl().isEmpty()) {
            holder.adminNoteContainer.setVisibility(View.GONE);
        } else {
            holder.adminNoteContainer.setVisibility(View.VISIBLE);
            holder.adminNoteText.setText(request.getCancelUrl());
        }
    }

    @Override
    public int getItemCount() {
        return requests != null ? requests.size() : 0;
    }

    /**
     * Two formatters are built on each call: text in the form yyyy-MM-dd'T'HH:mm:ss is read in the
     * default time zone and written as MMM dd, yyyy HH:mm, with the month name from the default
     * locale. Parsing starts at the beginning and ignores trailing text, so fractional seconds or
     * a zone after the seconds are dropped, not rejected.
     */
    public final String formatDate(String dateString) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
            Date date = inputFormat.parse(dateString);
            return date != null ? outputFormat.format(date) : dateString;
        } catch (ParseException e) {
            e.printStackTrace();
            // Input that cannot be parsed is shown as received, and the bind carries on.
            return dateString;
        }
    }

    /**
     * Static holder that looks up each row's views once, when the row is inflated, so later binds
     * reuse them without searching the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView transactionIdText;
        public TextView statusText;
        public TextView methodNameText;
        public TextView daysText;
        public TextView amountText;
        public TextView createdAtText;
        public TextView adminNoteText;
        public LinearLayout amountContainer;
        public LinearLayout adminNoteContainer;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            transactionIdText = itemView.findViewById(R.id.tvTransactionId);
            statusText = itemView.findViewById(R.id.tvStatus);
            methodNameText = itemView.findViewById(R.id.tvMethodName);
            daysText = itemView.findViewById(R.id.tvDays);
            amountText = itemView.findViewById(R.id.tvAmount);
            createdAtText = itemView.findViewById(R.id.tvCreatedAt);
            adminNoteText = itemView.findViewById(R.id.tvAdminNote);
            amountContainer = itemView.findViewById(R.id.amountContainer);
            adminNoteContainer = itemView.findViewById(R.id.adminNoteContainer);
        }
    }
}
