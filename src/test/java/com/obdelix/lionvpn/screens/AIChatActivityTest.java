/*
 * Drives AIChatActivity under Robolectric, with the chat service supplied by the TestApp.Stub
 * rule. A whitespace-only input is sent first and must only raise the chat_empty_message toast,
 * leaving messages empty. A real question is then sent, and the reply at index 1 is checked both
 * in the messages list and in its RecyclerView row.
 */
package com.obdelix.lionvpn.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.TextView;

import com.obdelix.lionvpn.TestApp;
import com.obdelix.lionvpn.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** AI chat: a sent message gets the stub chat service's answer; an empty one is refused. */
@RunWith(RobolectricTestRunner.class)
public class AIChatActivityTest {
    @Rule public final TestApp.Stub stub = new TestApp.Stub();

    @Test
    public void sentMessageGetsTheServiceAnswerAndEmptyIsRefused() {
        AIChatActivity chat = Robolectric.buildActivity(AIChatActivity.class).setup().get();
        EditText input = chat.findViewById(R.id.et_message);
        input.setText("   ");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals(chat.getString(R.string.chat_empty_message), ShadowToast.getTextOfLatestToast());
        assertEquals(0, chat.messages.size());

        input.setText("How do I change server?");
        chat.findViewById(R.id.btn_send).performClick();
        // Index 1 is the second entry the send adds. The await is given the same condition
        // asserted just below, so the asynchronous answer can arrive before the checks run.
        TestApp.await(() -> !chat.messages.get(1).isPending());

        assertFalse(chat.messages.get(1).isPending());
        String answer = "You asked: \"How do I change server?\" (question 1)";
        assertEquals(answer, chat.messages.get(1).getContent());
        // Measuring and laying out the list creates its view holders; without a layout pass,
        // findViewHolderForAdapterPosition(1) can return null.
        chat.rvMessages.measure(0, 0);
        chat.rvMessages.layout(0, 0, 1000, 2000);
        assertEquals(answer, ((TextView) chat.rvMessages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_ai_message)).getText().toString());
    }
}
