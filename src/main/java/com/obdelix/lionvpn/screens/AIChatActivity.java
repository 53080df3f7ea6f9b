/*
 * Runs a support chat screen. Each send appends the user's message and a pending reply row to a
 * list that the adapter displays, then posts the non-pending history on a worker thread, with the
 * system prompt first when one is set. The worker's answer, or an error string, is written back
 * into that same pending row on the main thread, so the list itself changes only on the UI thread.
 */
package com.obdelix.lionvpn.screens;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.adapters.ChatMessageAdapter;
import com.obdelix.lionvpn.models.ChatMessage;
import com.obdelix.lionvpn.utils.Bridge;
import com.obdelix.lionvpn.utils.JWTUtil;
import com.obdelix.lionvpn.utils.LanguageHelper;
import com.obdelix.lionvpn.utils.StatusBarUtils;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** AI support chat: the conversation, led by the dashboard's system prompt, goes to the backend's /ai/chat; its reply replaces the typing row. */
public class AIChatActivity extends AppCompatActivity {

    /**
     * Shared app-wide view model; it supplies the system prompt, the device claims for the token
     * and the HTTP client.
     */
    public GlobalViewModel viewModel;
    /**
     * Backing list of the adapter. Rows are appended here and the adapter is then told about the
     * inserted range, so the two must stay in step.
     */
    public final List<ChatMessage> messages = new ArrayList<>();
    public ChatMessageAdapter adapter;
    public RecyclerView rvMessages;
    public EditText input;

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        StatusBarUtils.applyStatusBarStyle(this);
        setContentView(R.layout.activity_ai_chat);
        // The padding includes the keyboard (ime) inset, so the input row is pushed above the
        // on-screen keyboard instead of being hidden by it.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        viewModel = ((MainApplication) getApplication()).getViewModel(GlobalViewModel.class);
        adapter = new ChatMessageAdapter(messages);
        rvMessages = findViewById(R.id.rv_messages);
        rvMessages.setLayoutManager(new LinearLayoutManager(this));
        rvMessages.setAdapter(adapter);
        input = findViewById(R.id.et_message);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_send).setOnClickListener(v -> sendMessage());
    }

    @Override
    protected void onDestroy() {
        // Removing the rows detaches them, which stops the typing dots of a reply still pending.
        rvMessages.setAdapter(null);
        super.onDestroy();
    }

    public final void sendMessage() {
        String text = input.getText().toString().trim();
        // The text was trimmed above, so whitespace-only input counts as empty and shows a toast
        // without sending anything.
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.chat_empty_message, Toast.LENGTH_SHORT).show();
            return;
        }
        input.setText("");
        JSONArray history = new JSONArray();
        // The prompt is read at send time, so a changed prompt applies from the next message; a
        // null or empty prompt adds no system entry.
        String prompt = viewModel.observeAiSystemPrompt().getValue();
        try {
            if (prompt != null && !prompt.isEmpty()) history.put(new JSONObject().put("role", "system").put("content", prompt));
            messages.add(new ChatMessage("user", text));
            // The history is built after the user message is added but before the thinking row,
            // and pending rows are skipped, so an earlier reply still waiting is not sent as
            // content.
            for (ChatMessage m : messages)
                if (!m.isPending()) history.put(new JSONObject().put("role", m.getRole()).put("content", m.getContent()));
        } catch (Exception ignored) {
            // JSONObject.put only throws for non-finite numbers.
        }
        ChatMessage reply = ChatMessage.createThinking();
        messages.add(reply);
        // Two rows were just appended: the user message and the thinking row. With three older
        // messages the size is 5, so positions 3 and 4 are announced.
        adapter.notifyItemRangeInserted(messages.size() - 2, 2);
        rvMessages.scrollToPosition(messages.size() - 1);
        // The network call blocks, so it runs on a plain thread; the UI side does not touch the
        // history array after this point.
        new Thread(() -> {
            String answer = ask(history);
            runOnUiThread(() -> showReply(reply, answer));
        }).start();
    }

    /** The assistant's reply text, or null when the request fails. Runs off the main thread. */
    public final String ask(JSONArray history) {
        try {
            // The Bearer token carries the device info as claims and expires 300 seconds after it
            // is created.
            Request request = new Request.Builder()
                    .url(new Bridge().getAPIBaseURL() + "/ai/chat")
                    .post(RequestBody.create(new JSONObject().put("messages", history).toString(), MediaType.parse("application/json")))
                    .addHeader("Authorization", "Bearer " + new JWTUtil().createToken(viewModel.buildDeviceInfo(), 300))
                    .build();
            try (Response response = viewModel.getHttpClient().newCall(request).execute()) {
                JSONObject json = new JSONObject(response.body().string());
                // A missing or false success flag gives null, as does any exception here,
                // including a missing data or reply field; showReply turns null into the error
                // text.
                return json.optBoolean("success") ? json.getJSONObject("data").getString("reply") : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Updates the pending row in place rather than adding a new one; indexOf locates it in the
     * list and the adapter redraws just that position.
     */
    public final void showReply(ChatMessage reply, String answer) {
        reply.setContent(answer != null ? answer : getString(R.string.chat_error));
        reply.setPending(false);
        reply.setTimestamp(System.currentTimeMillis());
        adapter.notifyItemChanged(messages.indexOf(reply));
    }
}
