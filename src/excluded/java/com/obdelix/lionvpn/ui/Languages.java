/*
 * Lists the available languages with a flag and a selected-state radio icon, filters them as the
 * user types, and hands a tapped language to Helper. onCreate first makes sure the shared
 * ApiBuilder.languagesInstances list is populated, falling back to cached JSON. It then copies
 * that list into originalList, which the search filter reads. The adapter starts from the shared
 * list but displays its own filteredItems copy, which the filter replaces before notifying the
 * ListView. Text changes and the keyboard search action both feed the same filter.
 */
package com.obdelix.lionvpn.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.helpers.ApiBuilder;
import com.obdelix.lionvpn.helpers.Helper;
import com.obdelix.lionvpn.models.LanguagesInstance;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Languages extends AppCompatActivity {

    ListView language_list;
    EditText search;
    Helper helper;
    private final ArrayList<LanguagesInstance> originalList = new ArrayList<>();
    private final ArrayList<LanguagesInstance> filteredList = new ArrayList<>();
    LanguageAdapter languageAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper = new Helper(this);
        helper.setTheme();
        setContentView(R.layout.activity_languages);



        ViewCompat.G(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.d(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);
            return insets;
        });




        TextView header_title = findViewById(R.id.header_title);
        ImageView header_back = findViewById(R.id.header_back);
        FrameLayout header_close = findViewById(R.id.header_close);

        header_title.setText(helper.getTranslatedText("languages", "Languages"));
        header_back.setOnClickListener(view -> finish());
        header_close.setOnClickListener(view -> finish());

        try {
            // Refills from the cache only when the shared list is empty. An absent or malformed
            // cache throws, the trace is printed, and the screen shows an empty list. This must
            // run before originalList is copied below, or the filter would have nothing to search.
            if (ApiBuilder.languagesInstances.isEmpty()) {
                String cachedLanguages = helper.getString("processLanguages");
                JSONArray jsonObject = new JSONArray(cachedLanguages);
                ApiBuilder.processLanguages(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        language_list = findViewById(R.id.listView);
        search = findViewById(R.id.searchView);




        search.setHint(helper.getTranslatedText("search_languages", "Search Language"));


        // This snapshot is taken once, so later changes to the shared list are not seen by the
        // filter, which searches originalList in every case.
        originalList.addAll(ApiBuilder.languagesInstances);
        filteredList.addAll(originalList);
        languageAdapter = new LanguageAdapter(ApiBuilder.languagesInstances);
        language_list.setAdapter(languageAdapter);


        // TextWatcher for real-time filtering
        search.setOnEditorActionListener(this::onSearchSubmitted);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Filters on every keystroke, so the keyboard's search action only repeats the
                // query already applied.
                languageAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

    }

    /**
     * Handles only IME_ACTION_SEARCH and returns true to mark it consumed; any other action
     * returns false so the default handling runs.
     */
    private boolean onSearchSubmitted(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Call the filter method on search action
            String query = search.getText().toString();
            languageAdapter.getFilter().filter(query);
            return true;
        }
        return false;
    }

    // Adapter to display items in ListView
    public class LanguageAdapter extends BaseAdapter {
        private final ArrayList<LanguagesInstance> items;
        private final ArrayList<LanguagesInstance> filteredItems;

        /**
         * Copies the given list into filteredItems, so filtering can clear and refill it without
         * touching the shared source list.
         */
        public LanguageAdapter(ArrayList<LanguagesInstance> items) {
            this.items = items;
            this.filteredItems = new ArrayList<>(items);
        }

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions in the current filtered view, so the same language gets a
            // different id after the query changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view; recycled rows are fully rebound
            // below.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.item_language, parent, false);
            }

            FrameLayout itemView = convertView.findViewById(R.id.main);
            TextView textView = convertView.findViewById(R.id.tv_language_name);
            CircleImageView imageView = convertView.findViewById(R.id.iv_flag_icon);
            ImageView imageView2 = convertView.findViewById(R.id.iv_check_icon);

            LanguagesInstance currentItem = filteredItems.get(position);


            textView.setText(currentItem.getName());
            imageView.setImageDrawable(helper.getFlagDrawable(currentItem.getFlag()));
            // The row whose name equals Helper's current language name gets radio_on_icon, and
            // every other row gets radio_off_icon.
            if (helper.getLanguageName().equals(currentItem.getName())) {
                imageView2.setImageDrawable(ResourcesCompat.c(getResources(), R.drawable.radio_on_icon, getTheme()));
            } else {
                imageView2.setImageDrawable(ResourcesCompat.c(getResources(), R.drawable.radio_off_icon, getTheme()));
            }

            // The listener is set on every bind, so a recycled row never keeps the previous item
            // as its click target.
            itemView.setOnClickListener(v -> onItemClicked(currentItem));

            return convertView;
        }

        private void onItemClicked(LanguagesInstance languagesInstance) {
            helper.setLanguage(languagesInstance.getName(), languagesInstance.getJson());
        }

        private Filter filter;

        /**
         * Creates the Filter lazily on first use and reuses that one instance for all later
         * queries.
         */
        public Filter getFilter() {
            if (filter == null) filter = new Filter() {
                @Override
                public FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    List<LanguagesInstance> filteredData = new ArrayList<>();

                    // A null or empty query restores the whole original list. Otherwise the query
                    // is lowercased, trimmed and matched as a substring of each lowercased name,
                    // so "  EN" becomes "en" and would match English and French.
                    if (charSequence == null || charSequence.length() == 0) {
                        filteredData.addAll(originalList);
                    } else {
                        // Convert query string to lowercase for case-insensitive search
                        String filterPattern = charSequence.toString().toLowerCase().trim();
                        for (LanguagesInstance item : originalList) {
                            if (item.getName().toLowerCase().contains(filterPattern)) {
                                filteredData.add(item);
                            }
                        }
                    }

                    results.values = filteredData;
                    results.count = filteredData.size();
                    return results;
                }

                @Override
                public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Android runs performFiltering on a worker thread and publishResults on the
                    // main thread, so filteredItems is only changed here, on the thread where the
                    // ListView reads it.
                    filteredItems.clear();
                    filteredItems.addAll((List<LanguagesInstance>) filterResults.values);
                    notifyDataSetChanged();
                }
            };
            return filter;
        }
    }


}
