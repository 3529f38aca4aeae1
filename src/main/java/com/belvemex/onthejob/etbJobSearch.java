package com.belvemex.onthejob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvemex.onthejob.items.etbContactActivity;
import com.belvemex.onthejob.items.etbItemsStripJobItem;
import com.belvemex.onthejob.schema.CheckListText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class etbJobSearch extends AssigneeBaseActivity {
    private ListView listView;
    private Context context;
    private LayoutInflater inflater;
    private JobSearchAdapter adapter;
    private SQLiteDatabase database = null;

    /** Results for this search. */
    private final ArrayList<SearchResult> results = new ArrayList<>();

    /** Results built by the background search, shown when the search ends. */
    private ArrayList<SearchResult> found = new ArrayList<>();

    private volatile String previousToken = "", searchToken = "";
    private boolean searching = false;

    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.etb_job_search);

        context = this;
        inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);

        if(savedInstanceState != null)
            searchToken = savedInstanceState.getString("mSearchToken");

        Toolbar toolbar = findViewById(R.id.headerToolbar);
        toolbar.setLogo(R.drawable.tower);
        EditText edtSearch = toolbar.findViewById(R.id.etbFormHeaderSearchBox);
        edtSearch.setVisibility(View.VISIBLE);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                startSearch(s.toString());
            }
        });

        TextView txt = findViewById(R.id.etbEmptyText);
        txt.setText(Html.fromHtml("<p>Enter text to search in job description, notes, reminders, contacts and user custom fields." +
                "</p><p>You can enter words, parts of words, one or many." +
                "</p>"));

        listView = findViewById(android.R.id.list);
        listView.setOnItemClickListener(itemClickListener);

        database = JobQueries.getDatabase(context);

        adapter = new JobSearchAdapter();
        setListAdapter(adapter);
    }
    @Override
    public void onResume() {
        super.onResume();
        refreshSearch();
        previousToken = "";
        startSearch(searchToken);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putString("mPrevSearchToken", previousToken);

        // current token is restored in onCreate
        savedInstanceState.putString("mSearchToken", searchToken);

        super.onSaveInstanceState(savedInstanceState);
    }

    private void refreshSearch() {
        etbApplication.setShutdownCallback(new com.belvemex.onthejob.etbApplication.ShutdownCallback() {
            @Override
            public void onRelease() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            previousToken = "";
                            startSearch(searchToken);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void startSearch(String searchToken) {
        synchronized(results) {
            this.searchToken = searchToken;
            if(!searching) {
                searching = true;
                new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Searches a selection of tables using the instance searchToken field, and previous search in previousToken.
     * @return true if another search should be initiated (because search token has changed)
     */
    private boolean performSearch() {
        if(TextUtils.isEmpty(searchToken)) {
            // Clear list view and return false to end the search
            found = new ArrayList<>();
            previousToken = searchToken;
            return false;
        }

        String strSearch = searchToken.trim();
        if(strSearch.equals(previousToken))
            return false;

        List<String> words = tokenize(strSearch);
        if(words.size() == 0) {
            // Clear list view; search again only if the token changed meanwhile
            found = new ArrayList<>();
            previousToken = strSearch;
            return !strSearch.equals(searchToken.trim());
        }

        found = new ArrayList<>();

        Cursor cursor = null;
        for(SearchSource ss : searchSources) {
            StringBuilder sbSQL = new StringBuilder(500).append(ss.sql)
                    .append(buildWhereClause(words, "text"))
                    .append(" ORDER BY dateChanged DESC LIMIT 10");

            try {
                cursor = database.rawQuery(sbSQL.toString(), null);

                while(cursor.moveToNext() && strSearch.equals(searchToken.trim())) {
                    // highlight method breaks text into words, and builds a list of words and tags to format keywords
                    // in bold. Return shortens the text
                    String highlighted = highlight(cursor.getString(cursor.getColumnIndex("text")), words);

                    found.add(new SearchResult(highlighted,
                            cursor.getString(cursor.getColumnIndex("extra1")),
                            cursor.getString(cursor.getColumnIndex("tableName")),
                            cursor.getLong(cursor.getColumnIndex("_id")),
                            cursor.getLong(cursor.getColumnIndex("jobId")),
                            cursor.getInt(cursor.getColumnIndex("priority"))));
                }
            }
            finally {
                if(cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
        previousToken = strSearch;
        return !strSearch.equals(searchToken.trim());
    }

    public static List<String> tokenize(String str) {
        List<String> words = new ArrayList<>();
        boolean goodWord = false;
        if(str != null) {
            String[] split = str.split(" ");
            for (int i = 0; i < split.length; i++) {
                String word = split[i].trim();
                words.add(word);
                if(word.length() >= 2)
                    goodWord = true;
            }
        }

        if(!goodWord)
            words.clear();

        return words;
    }

    /**
     * Builds SQL 'where' clause from a list of words.
     * @param words Words, should have at least one item with length >= 2.
     * @param sqlField Field that must contain every word
     * @return SQL
     */
    public static String buildWhereClause(List<String> words, String sqlField) {
        StringBuilder sbSql = new StringBuilder(500).append(" WHERE");
        for(int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            if(i > 0)
                sbSql.append(" AND");
            sbSql.append(" " + sqlField + " LIKE '%" +
                    word.replace("\\", "\\\\").replace("'", "''")
                    .replace("%", "\\%").replace("_", "\\_")
                    + "%' ESCAPE '\\'");
        }

        return sbSql.toString();
    }

    /**
     * Breaks up text to find words, builds new text with tags around keywords, to display key words bold. Adds
     * some text before and after matching words.
     * @return The highlighted text in html
     */
    public static String highlight(String text, List<String> words) {
        return highlightOrDefault(text, words, null);
    }

    /**
     * Returns highlighted text, see highlight method for details. If there are no matches, and
     * the defaultText parameter is not null, returns the HTML-escaped default text.
     */
    public static String highlightOrDefault(String text, List<String> words, String defaultText) {
        if(text == null || words == null || words.size() == 0)
            return text == null ? null : TextUtils.htmlEncode(text).replace("[\u0001\u2328-\uffef]", "\n");

        StringBuilder sbNoOnePt = new StringBuilder();
        boolean found = false;

        // If the text holds pairs of U+FFFF markers, only the parts between them are used
        int pos = text.indexOf((char) (0xffff));
        while(pos >= 0) {
            int start = pos + 1;
            int end = text.indexOf((char) (0xffff), start);
            if(end > pos) {
                sbNoOnePt.append(text.substring(start, end));
                found = true;
                pos = text.indexOf((char) (0xffff), end + 1);
            } else {
                // unpaired marker, nothing more to extract
                break;
            }
        }

        if(found)
            text = sbNoOnePt.toString();

        StringBuilder sbMatches = new StringBuilder(100);
        String[] lines = text.split("[\u0001\u2328-\uffef]");
        for(int i = 0; i < lines.length; i++) {
            boolean lastLine = i == lines.length - 1;
            String line = lines[i];

            // Skip empty lines or delimiters
            if(line.trim().length() == 0)
                continue;

            String[] tokens = line.split("[ \t\n\u000b\f\r]");
            boolean[] added = new boolean[tokens.length];
            int lastAdded = 0;
            boolean lineHasMatch = false;

            // Section #2: Find words matching terms. Make them bold. Flag line has a match
            for(int t = 0; t < tokens.length; t++) {
                String lowerToken = tokens[t];
                int length = lowerToken.length();

                // skip blank tokens
                if(lowerToken.trim().length() == 0)
                    continue;

                // Find matches, flag matched character ranges
                boolean[] highlight = new boolean[length];
                boolean tokenHasMatch = false;
                for(String word : words) {
                    pos = 0;
                    while(pos != length) {
                        pos = lowerToken.toLowerCase(Locale.US).indexOf(word.toLowerCase(Locale.US), pos);
                        if(pos < 0)
                            break;

                        // set flags for this range
                        for(int i2 = 0; i2 < word.length(); i2++)
                            highlight[pos + i2] = true;

                        tokenHasMatch = true;
                        pos = pos + 1;
                    }
                }

                if(!tokenHasMatch)
                    continue;

                // Wrap highlighted portions with markup. htmlEncode all portions
                String markup = "";
                int from = 0;
                while(true) {
                    int p = from;
                    while(p < length) {
                        if(highlight[p])
                            break;
                        p++;
                    }

                    // No, or no more matches
                    if(p >= length) {
                        // add any remaining text not yet added
                        if (from < length)
                            markup += TextUtils.htmlEncode(lowerToken.substring(from, length));
                        break;
                    }

                    // remember match position
                    int matchPos = p;
                    while(p < length) {
                        if(!highlight[p])
                            break;
                        p++;
                    }
                    int lastChar = p;

                    // Add any text until start of the match position
                    if(matchPos > from)
                        markup += TextUtils.htmlEncode(lowerToken.substring(from, matchPos));

                    markup += "<font color = '#000000'><b>" + TextUtils.htmlEncode(lowerToken.substring(matchPos, lastChar)) + "</b></font>";
                    from = lastChar;
                }

                tokens[t] = markup;
                lineHasMatch = true;

                // Mark tokens to add before and after
                for(int n2 = t - 4; n2 <= t + 4; n2++) {
                    if(n2 >= 0 && n2 < tokens.length) {
                        added[n2] = true;
                        if(n2 > lastAdded)
                            lastAdded = n2;
                    }
                }

            } // ... each token

            if(!lineHasMatch)
                continue;

            // Compute whether on last line should add 4 words at end
            if(lastLine && lastAdded > 0) {
                for(int w = 0; w < 4; w++) {
                    int anotherWord = lastAdded + w + 1;
                    if(anotherWord < tokens.length)
                        added[anotherWord] = true;
                }
            }

            if(sbMatches.length() > 0)
                sbMatches.append(" -- ");

            if(!added[0])
                sbMatches.append("...");

            // Section #3: Add text, wrapped in bold markup identified in last stage
            boolean skipping = false, previousIncluded = false;
            for(int n = 0; n < tokens.length; n++) {

                // Skip words that aren't required
                if(!added[n]) {
                    if(previousIncluded)
                        skipping = true;
                    previousIncluded = false;
                    continue;
                }

                // This token is required for output
                if(skipping)
                    sbMatches.append(" ... ");

                skipping = false;

                if(previousIncluded)
                    sbMatches.append(" ");
                sbMatches.append(CheckListText.toDisplayText(tokens[n]));
                previousIncluded = true;
            }

            if(!added[tokens.length - 1])
                sbMatches.append("...");
        }

        String txt = sbMatches.toString();
        if(txt.length() > 0) {
            return txt;
        }

        if(defaultText != null) {
            String s = TextUtils.htmlEncode(defaultText);
            return s.replace("[\u0001\u2328-\uffef]", "\n");
        }

        return "";
    }

    // Tables searched, each with the query selecting its searchable text
    private static List<SearchSource> searchSources = new ArrayList<>();
    static {
        // Search tbtJobItems on job description, title, who and tags; the first item (SeqNum = 0) stands for the job
        searchSources.add(new SearchSource("tbtJobItems",
                "SELECT CASE WHEN tbjiSeqNum = 0 THEN 'tbtJobs' ELSE 'tbtJobItems' END AS tableName, CASE WHEN tbjiSeqNum = 0 THEN tbjiJobId ELSE _id END AS _id" +
                        ", tbjiRecDateChanged AS dateChanged" +
                        ", tbjiJobId AS jobId" +
                        ", ifnull(tbjiDescription, '') || X'01' || ifnull(tbjiTitle, '') || X'01' || ifnull(tbjiWho, '') || X'01' || ifnull(tbjiTags, '') AS text" +
                        ", null AS extra1, CASE WHEN tbjiSeqNum = 0 THEN 0 ELSE 1 END AS priority " +
                        "FROM tbtJobItems"));

        // Search tbtNotes on note text
        searchSources.add(new SearchSource("tbtNotes",
                "SELECT _id, 'tbtNotes' AS tableName, tbntRecDateChanged AS dateChanged, 0 AS jobId, ifnull(tbntTextNote, '') AS text" +
                        ", null AS extra1, 3 AS priority FROM tbtNotes"));

        // Search tbtTasks on description, notes, who and tags
        searchSources.add(new SearchSource("tbtTasks",
                "SELECT _id, 'tbtTasks' AS tableName, tbtsRecDateChanged AS dateChanged" +
                        ",tbtsJobId AS jobId" +
                        ", ifnull(tbtsDescription, '') || X'01' || ifnull(tbtsNotes, '') || X'01' || ifnull(tbtsWho, '') || X'01' || ifnull(tbtsTags, '') AS text" +
                        ",tbtsType AS extra1, 4 AS priority FROM tbtTasks"));

        // Search tbtContacts on display name
        searchSources.add(new SearchSource("tbtContacts",
                "SELECT _id, 'tbtContacts' AS tableName, tbcnRecDateChanged AS dateChanged, 0 AS jobId, ifnull(tbcnAndroidDisplayName, '') AS text" +
                        ", null AS extra1, 5 AS priority FROM tbtContacts"));
    }

    private class SearchTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object[] params) {
            return runSearch(params);
        }
        @Override
        protected void onPostExecute(Boolean run) {
            onSearchDone(run);
        }
        protected Boolean runSearch(Object... params) {
            return performSearch();
        }
        protected void onSearchDone(Boolean again) {
            synchronized(results) {
                if(again == true) {
                    new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    results.clear();
                    results.addAll(found);
                    adapter.notifyDataSetChanged();
                    searching = false;
                }
            }
        }
    }

    public class JobSearchAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getResult(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public int getCount() {
            return results.size();
        }
        public SearchResult getResult(int position) {
            return results.get(position);
        }
        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            if(view == null) {
                view = inflater.inflate(R.layout.etb_job_search_item, parent, false);
            }
            SearchResult result = results.get(pos);

            // view.setTag will be used in launching intent to edit object shown in this row
            view.setTag(result);

            ImageView image = view.findViewById(R.id.imgJobStatus);

            if(result.tableName.equals("tbtJobs"))
                image.setImageResource(R.drawable.lorry);
            else if(result.tableName.equals("tbtJobItems"))
                image.setImageResource(R.drawable.lorry_flatbed);
            else if(result.tableName.equals("tbtLocations"))
                image.setImageResource(R.drawable.map);
            else if(result.tableName.equals("tbtNotes"))
                image.setImageResource(R.drawable.note);
            else if (result.tableName.equals("tbtTasks")) {
                if("100".equals(result.extra1))
                    image.setImageResource(R.drawable.note);
                else
                    image.setImageResource(R.drawable.task_blue);
            }
            else if(result.tableName.equals("tbtContacts"))
                image.setImageResource(R.drawable.group);


            TextView tv = view.findViewById(R.id.text);

            tv.setText(Html.fromHtml(result.text), TextView.BufferType.SPANNABLE);

            return view;
        }
    }

    private static class SearchSource {
        String name, sql;
        SearchSource(String name, String sql) {
            this.name = name;
            this.sql = sql;
        }
    }

    private static class SearchResult implements Comparable {
        String text, extra1, tableName;
        long id, jobId;
        int priority;

        @Override
        public int compareTo(Object t) {
            return this.comparePriority((SearchResult) t);
        }

        SearchResult(String text, String extra1, String tableName, long id, long jobId, int priority) {
            this.text = text;
            this.extra1 = extra1;
            this.tableName = tableName;
            this.id = id;
            this.jobId = jobId;
            this.priority = priority;
        }

        public int comparePriority(SearchResult that) {
            return Integer.valueOf(this.priority).compareTo(Integer.valueOf(that.priority));
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SearchResult result = (SearchResult) view.getTag();
            Intent intent = null;
            if(result.tableName.equals("tbtJobs")) {
                intent = AppUtils.getItemsStripIntent(context);
                intent.setAction(Intent.ACTION_EDIT);
                intent.putExtra("etb_extra_job_id", result.id);
                intent.putExtra("etb_extra_context", "etb_extra_context_job");
            }
            else if(result.tableName.equals("tbtJobItems")) {
                intent = new Intent(context, etbItemsStripJobItem.class);
                intent.setAction(Intent.ACTION_EDIT);
                intent.putExtra("etb_extra_context", "etb_extra_context_job_item");
                intent.putExtra("etb_extra_job_id", result.jobId);
                intent.putExtra("etb_extra_job_item_id", result.id);
            }
            else if(result.tableName.equals("tbtTasks")) {
                intent = new Intent(context, etbTask.class);
                intent.putExtra("etb_extra_task_id", result.id);
                intent.putExtra("etb_extra_task_type", Integer.parseInt(result.extra1));
            }
            else if(result.tableName.equals("tbtNotes")) {
                String where = "_id = " + result.id;
                long jobId = JobQueries.queryLong(database, "tbvNotesWithJobId", "tbntJobId", where, 0L);
                intent = new Intent(context, etbNote.class);
                intent.setAction(Intent.ACTION_EDIT);
                intent.putExtra("etb_extra_note_id", result.id);
                intent.putExtra("etb_extra_job_id", jobId);
            }
            else if(result.tableName.equals("tbtContacts")) {
                intent = new Intent(context, etbContactActivity.class);
                intent.setAction(Intent.ACTION_EDIT);
                intent.putExtra("etb_extra_contact_id", result.id);
            }

            if(intent == null)
                return;

            AppUtils.launchActivity((Activity) context, intent);
        }
    };

}
