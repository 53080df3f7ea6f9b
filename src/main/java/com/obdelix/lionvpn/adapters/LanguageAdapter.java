/*
 * Lists languages with a flag emoji and a round icon that marks the one whose code equals
 * selectedLanguageCode. Each bind attaches a click listener that passes the bound Language to the
 * OnLanguageSelectedListener. The adapter never changes the selection itself, so the mark moves
 * only when selectedLanguageCode is updated and the rows are rebound.
 */
package com.obdelix.lionvpn.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.utils.LanguageHelper.Language;

import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

    public final List languages;
    public final OnLanguageSelectedListener listener;
    /**
     * Compared by exact equals with each language's code; if it is null or matches no language,
     * every row shows the not-selected icon.
     */
    public String selectedLanguageCode;

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(Language language);
    }

    public LanguageAdapter(List languages, String selectedLanguageCode, OnLanguageSelectedListener listener) {
        this.languages = languages;
        this.selectedLanguageCode = selectedLanguageCode;
        this.listener = listener;
    }

    @NonNull
    @Override
    public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_language, parent, false);
        return new LanguageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
        // Raw list cast; any element that is not a Language fails here.
        Language language = (Language) languages.get(position);
        holder.bindLanguage(language);
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    public class LanguageViewHolder extends RecyclerView.ViewHolder {
        public final View itemRoot;
        public final TextView nameText;
        public final TextView flagText;
        public final ImageView selectedIcon;

        public LanguageViewHolder(@NonNull View itemView) {
            super(itemView);
            itemRoot = itemView.findViewById(R.id.language_item_root);
            nameText = itemView.findViewById(R.id.tv_language_name);
            flagText = itemView.findViewById(R.id.tv_language_flag);
            selectedIcon = itemView.findViewById(R.id.iv_selected);
        }

        public void bindLanguage(Language language) {
            nameText.setText(language.name);
            flagText.setText(getFlagEmoji(language.code));

            // Requires a non-null language.code; both this call and the switch in getFlagEmoji
            // throw a NullPointerException on null.
            if (language.code.equals(selectedLanguageCode)) {

                selectedIcon.setImageResource(R.drawable.ic_round_selected);
            } else {
                selectedIcon.setImageResource(R.drawable.ic_round_not_selected);
            }
            // The icon is visible on every row and only its image differs, so each bind sets the
            // state in full.
            selectedIcon.setVisibility(View.VISIBLE);

            // The listener is set on every bind so that the lambda captures this row's current
            // language, not one bound before the row was recycled.
            itemRoot.setOnClickListener(v -> onItemClicked(language, v));
        }

        public final void onItemClicked(Language language, View view) {
            // With no listener, a tap does nothing.
            if (LanguageAdapter.this.listener != null) {
                LanguageAdapter.this.listener.onLanguageSelected(language);
            }
        }

        /**
         * Matching is exact and case-sensitive: "en" gets a flag, while "EN" or "it" fall through
         * to the globe default.
         */
        public final String getFlagEmoji(String langCode) {
            switch (langCode) {
                case "en": return "🇺🇸";
                case "ar": return "🇸🇦";
                case "es": return "🇪🇸";
                case "fr": return "🇫🇷";
                case "de": return "🇩🇪";
                case "ru": return "🇷🇺";
                case "zh": return "🇨🇳";
                case "ja": return "🇯🇵";
                case "ko": return "🇰🇷";
                case "pt": return "🇵🇹";
                case "hi": return "🇮🇳";
                case "tr": return "🇹🇷";
                case "th": return "🇹🇭";
                case "vi": return "🇻🇳";
                case "id": return "🇮🇩";
                default: return "🌐";
            }
        }
    }
}
