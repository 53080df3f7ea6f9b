/*
 * Shows a chat history where every row holds both a user bubble and a reply bubble, and binding
 * hides whichever one does not apply. A reply that is still pending shows three bouncing dots
 * instead of its text and time. An AnimatorSet kept on the holder drives the dots. The set is
 * started on bind and on attach, and it is cancelled on every rebind and on detach, so a row
 * animates only while it is on screen and still pending. The adapter keeps the list reference it
 * was given, so its owner must call the notify methods after changing that list.
 */
package com.obdelix.lionvpn.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.models.ChatMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ChatViewHolder> {

    /**
     * Raw list whose elements are cast to ChatMessage on bind; any other element type fails there
     * with a ClassCastException.
     */
    public final List messages;
    /**
     * One formatter is shared by all holders; the pattern gives 12-hour time, so 15:05 shows as
     * 3:05 PM, with the am/pm marker taken from the default locale.
     */
    public final SimpleDateFormat timeFormat;

    public ChatMessageAdapter(List messages) {
        this.messages = messages;
        this.timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_message, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        ChatMessage message = (ChatMessage) messages.get(position);
        holder.bindMessage(message);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ChatViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // A row shown again without a rebind restarts its dots if it still shows a pending reply.
        if (holder.typingAnimator == null
                && holder.aiMessageContainer.getVisibility() == View.VISIBLE
                && holder.loadingIndicator.getVisibility() == View.VISIBLE) {
            holder.startTypingAnimation();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ChatViewHolder holder) {
        // Stopping before the super call means a row scrolled off screen leaves no endless
        // animator running, and its dots return to rest.
        holder.stopTypingAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * The holder is an inner class, not a static one, so bindMessage can use the adapter's shared
     * timeFormat.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout userMessageContainer;
        public final TextView userMessageText;
        public final TextView userTimeText;

        public final LinearLayout aiMessageContainer;
        public final TextView aiMessageText;
        public final TextView aiTimeText;
        public final LinearLayout loadingIndicator;
        public final View typingDot1;
        public final View typingDot2;
        public final View typingDot3;

        /**
         * Non-null only while the dots animate. startTypingAnimation overwrites it without
         * cancelling, so callers stop it first (bindMessage) or check that it is null
         * (onViewAttachedToWindow).
         */
        public AnimatorSet typingAnimator;

        public ChatViewHolder(@NonNull View itemView) {
            super(itemView);
            userMessageContainer = itemView.findViewById(R.id.user_message_container);
            userMessageText = itemView.findViewById(R.id.tv_user_message);
            userTimeText = itemView.findViewById(R.id.tv_user_time);

            aiMessageContainer = itemView.findViewById(R.id.ai_message_container);
            aiMessageText = itemView.findViewById(R.id.tv_ai_message);
            aiTimeText = itemView.findViewById(R.id.tv_ai_time);
            loadingIndicator = itemView.findViewById(R.id.loading_indicator);
            typingDot1 = itemView.findViewById(R.id.typing_dot_1);
            typingDot2 = itemView.findViewById(R.id.typing_dot_2);
            typingDot3 = itemView.findViewById(R.id.typing_dot_3);
        }

        public void bindMessage(ChatMessage message) {
            // The time is formatted before branching, so a pending reply computes it but never
            // shows it.
            String time = timeFormat.format(new Date(message.getTimestamp()));

            // A recycled holder may still be animating from an earlier pending reply, so the dots
            // are stopped and reset before either branch sets visibility.
            stopTypingAnimation();

            if (message.isUser()) {
                userMessageContainer.setVisibility(View.VISIBLE);
                aiMessageContainer.setVisibility(View.GONE);

                userMessageText.setText(message.getContent());
                userTimeText.setText(time);
            } else {
                userMessageContainer.setVisibility(View.GONE);
                aiMessageContainer.setVisibility(View.VISIBLE);

                if (message.isPending()) {
                    aiMessageText.setVisibility(View.GONE);
                    loadingIndicator.setVisibility(View.VISIBLE);
                    aiTimeText.setVisibility(View.GONE);
                    startTypingAnimation();
                } else {
                    aiMessageText.setVisibility(View.VISIBLE);
                    aiMessageText.setText(message.getContent());
                    loadingIndicator.setVisibility(View.GONE);
                    aiTimeText.setVisibility(View.VISIBLE);
                    aiTimeText.setText(time);
                }
            }
        }

        /**
         * Dots missing from the layout (findViewById returned null) make this a no-op that leaves
         * typingAnimator null.
         */
        public final void startTypingAnimation() {
            if (typingDot1 == null || typingDot2 == null || typingDot3 == null) {
                return;
            }

            ObjectAnimator dot1Animator = createBounceAnimator(typingDot1, 0);
            // The delays of 0, 150 and 300 ms apply only before the first cycle. Every cycle lasts
            // 600 ms and repeats at once, so each dot keeps lagging the one before it by 150 ms,
            // which gives a rolling wave.
            ObjectAnimator dot2Animator = createBounceAnimator(typingDot2, 150);
            ObjectAnimator dot3Animator = createBounceAnimator(typingDot3, 300);

            typingAnimator = new AnimatorSet();
            typingAnimator.playTogether(dot1Animator, dot2Animator, dot3Animator);
            typingAnimator.start();
        }

        public final ObjectAnimator createBounceAnimator(View target, long delay) {
            // Each cycle moves the view 8 pixels up and back to its resting offset, easing in and
            // out.
            ObjectAnimator animator = ObjectAnimator.ofFloat(target, "translationY",
                    0f, -8f, 0f);
            animator.setDuration(600);
            animator.setStartDelay(delay);
            // Runs until cancelled, so stopTypingAnimation must be reached; rebind and detach both
            // reach it.
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setRepeatMode(ObjectAnimator.RESTART);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            return animator;
        }

        public final void stopTypingAnimation() {
            if (typingAnimator != null) {
                // Cancelling leaves each dot wherever it was mid-bounce, for example at -5, hence
                // the explicit reset to 0 below.
                typingAnimator.cancel();
                typingAnimator = null;
            }

            if (typingDot1 != null) typingDot1.setTranslationY(0);
            if (typingDot2 != null) typingDot2.setTranslationY(0);
            if (typingDot3 != null) typingDot3.setTranslationY(0);
        }
    }
}
