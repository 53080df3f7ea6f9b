package com.obdelix.lionvpn.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import com.obdelix.lionvpn.models.PaymentRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** A manual-payment history row bound from a PaymentRequest into item_payment_request (days text via pinned id 2131886307). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PaymentRequestAdapterTest {
    @Test
    public void bindsApprovedThenPendingRequestIntoTheSameRow() {
        PaymentRequestAdapter adapter = new PaymentRequestAdapter(Arrays.asList(
                new PaymentRequest("7", "bKash", "01700000000", "TX42", null, "4.50", 30,
                        "approved", "Checked by admin", "2026-03-05T14:30:00Z", ""),
                new PaymentRequest("8", "Nagad", "", "TX43", null, "", 7, "Pending", "ignored", "not a date", "")));
        PaymentRequestAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);

        adapter.onBindViewHolder(row, 0);
        assertEquals("TX42", row.transactionIdText.getText().toString());
        assertEquals("APPROVED", row.statusText.getText().toString());
        assertEquals("bKash", row.methodNameText.getText().toString());
        assertEquals("30 days", row.daysText.getText().toString());
        assertEquals("4.50", row.amountText.getText().toString());
        assertEquals(View.VISIBLE, row.amountContainer.getVisibility());
        assertEquals("Mar 05, 2026 14:30", row.createdAtText.getText().toString());
        assertEquals("Checked by admin", row.adminNoteText.getText().toString());
        assertEquals(View.VISIBLE, row.adminNoteContainer.getVisibility());

        adapter.onBindViewHolder(row, 1);
        assertEquals("PENDING", row.statusText.getText().toString());
        assertEquals("7 days", row.daysText.getText().toString());
        assertEquals(View.GONE, row.amountContainer.getVisibility());
        assertEquals("not a date", row.createdAtText.getText().toString());
        assertEquals(View.GONE, row.adminNoteContainer.getVisibility());
    }
}
