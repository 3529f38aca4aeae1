/*
 * Lets the user settle a sync conflict between server data and the data on this phone or tablet.
 * onCreate reads three intent extras and uses them only to build the message text. It then shows
 * two choices in a single-choice list and wires up the Continue and Cancel buttons. Continue reads
 * the list's checked position and passes the matching action to etbSyncService.startSyncAction,
 * then closes the screen. Keeping server data first needs a yes/no confirmation. The adapter
 * redraws each row's check mark from the list's checked position whenever a row is clicked.
 */
package com.belvemex.onthejob.sync;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.BaseListActivity;
import com.belvemex.onthejob.R;

import java.util.ArrayList;

public class etbSyncDbConflictDialog extends BaseListActivity {

    /**
     * The order here is what onContinueClick relies on: position 0 is keep-local and position 1 is
     * keep-server. Any checked position other than 1 is treated as keep-local.
     */
    private final ArrayList<ConflictOption> options = new ArrayList<ConflictOption>();
    private ConflictOptionAdapter adapter;
    private ListView optionList;
    private Context context;
    private LayoutInflater inflater;
    private Button continueButton;
    private Button cancelButton;
    /**
     * Together with the two counts below, this only shapes the explanation text. It does not
     * change which options are offered.
     */
    private boolean clientHasData;
    private int serverFileCount;
    private int missingFileCount;
    /**
     * Created along with the activity and used to post the one-time scroll reset from getView.
     */
    private Handler handler = new Handler();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.etb_sync_db_conflict_dialog);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        clientHasData = getIntent().getBooleanExtra("etb_extra_sync_client_has_data", false);
        serverFileCount = getIntent().getIntExtra("etb_extra_sync_server_file_count", 0);
        missingFileCount = getIntent().getIntExtra("etb_extra_sync_missing_file_count", 0);

        optionList = getListView();
        continueButton = (Button)findViewById(R.id.btnContinue);
        cancelButton = (Button)findViewById(R.id.btnCancel);
        // Rows cannot take focus, so a tap goes to the list itself and updates its checked
        // position.
        optionList.setItemsCanFocus(false);
        // In single-choice mode getCheckedItemPosition returns the one selected row, or -1 while
        // nothing is selected.
        optionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        TextView header = (TextView)findViewById(R.id.etbContinueHeader);
        // Wraps the layout's own header text in an underline tag, so the header shows underlined
        // without changing its wording.
        header.setText(Html.fromHtml("<u>" + header.getText() + "</u>"));
        TextView text = (TextView)findViewById(R.id.etbContinueText);
        String s = "";
        if (clientHasData) {
            s += "App data was found on both the server you sync with (SERVER data) and your phone/tablet (LOCAL data)\n\n";
        } else {
            s += "App data was found on the server you sync with (SERVER data), and just basic setup data was found on  your phone/tablet (LOCAL data)\n\n";
        }
        // The missing-files warning is added only when the count is positive. For example, 3
        // missing of 20 reads "However, 3 out of 20 files ... are missing".
        if (missingFileCount > 0) {
            s += "However, " + missingFileCount + " out of " + serverFileCount + " files (e.g. pictures) are missing from your SERVER data!\n\n";
        }
        s += "Choose which database you want to keep\n";
        text.setText(s);
        optionList.setOnItemClickListener(onOptionClick);
        continueButton.setOnClickListener(onContinueClick);
        cancelButton.setOnClickListener(onCancelClick);

        Toolbar toolbar = (Toolbar)findViewById(R.id.headerToolbar);
        toolbar.setTitle("4W Sync");

        // Must run before the adapter is attached, because getCount and getView read the options
        // list directly.
        addOptions();

        this.adapter = new ConflictOptionAdapter();
        setListAdapter(this.adapter);
    }

    private void addOptions() {
        options.add(new ConflictOption("Keep LOCAL Data","and delete server data"));
        options.add(new ConflictOption("Keep SERVER Data","and delete local data"));
    }

    private void showSelectionError() {
        AppUtils.showMessageDialog(this, "4W Sync Database Conflict", "Please select a conflict resultion option or Cancel Sync", null);
    }

    View.OnClickListener onContinueClick = new View.OnClickListener() {
        public void onClick(View view) {
            // -1 means no option has been picked yet, so an error is shown and the screen stays
            // open.
            if (optionList.getCheckedItemPosition() == -1) {
                showSelectionError();
            } else {
                if (optionList.getCheckedItemPosition() == 1) {
                    confirmKeepServer();
                } else {
                    // Keeping local data needs no confirmation; the action starts and the screen
                    // closes at once.
                    etbSyncService.startSyncAction(etbSyncDbConflictDialog.this.context, "etb_extra_sync_action_first_upload_keep_local");
                    finish();
                }
            }
        }
    };

    /**
     * Only the positive button starts the keep-server action and closes the screen. Any other
     * answer leaves this screen open so a different choice can be made.
     */
    private void confirmKeepServer() {
        AppUtils.showYesNoDialog(etbSyncDbConflictDialog.this, "Keep SERVER Data", "\nNOTE: This will overwrite all the local data on your phone/tablet.\n\nAre you sure?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == dialog.BUTTON_POSITIVE) {
                    etbSyncService.startSyncAction(etbSyncDbConflictDialog.this.context, "etb_extra_sync_action_first_upload_keep_server");
                    finish();
                }
            }
        });
    }

    View.OnClickListener onCancelClick = new View.OnClickListener() {
        public void onClick(View view) {
            finish();
        }
    };

    public class ConflictOptionAdapter extends BaseAdapter {
        /**
         * Makes sure the scroll reset is posted only once, on the first row drawn, and not on
         * every later redraw.
         */
        private boolean scrollPending = true;

        public int getCount() {
            return options.size();
        }

        public Object getItem(int i) {
            return getOption(i);
        }

        public ConflictOption getOption(int i) {
            return options.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View convertView, ViewGroup parent) {

            // on the first draw, scroll the outer view back to the top
            if (scrollPending) {
                // Posted so that it runs after the current layout pass. This brings the outer
                // scroll view back to the top once the list has been measured.
                handler.post(new Runnable() {
                    public void run() {
                        View v = findViewById(R.id.outerScrollView);
                        v.scrollTo(0, 0);
                    }
                });
                scrollPending = false;
            }

            // Recycled row views are reused and only inflated when there is none to reuse.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.etb_restore_item, parent, false);
            ConflictOption option = options.get(i);
            TextView t1 = (TextView)convertView.findViewById(android.R.id.text1);
            t1.setText(option.label);
            TextView t2 = (TextView)convertView.findViewById(android.R.id.text2);
            t2.setText(option.description);
            CheckedTextView c = (CheckedTextView)convertView.findViewById(R.id.checkMark);
            // The custom row's check mark is set by hand from the list's checked position. It only
            // changes when the rows are rebound.
            c.setChecked(optionList.getCheckedItemPosition() == i);
            return convertView;
        }
    }

    AdapterView.OnItemClickListener onOptionClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list has already recorded the clicked position by this point. Notifying the
            // adapter rebinds every row so the check marks follow the new selection.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Plain holder for the two lines of text that each row shows.
     */
    public class ConflictOption {
        public String label = null;
        public String description = null;

        public ConflictOption(String label, String description) {
            this.label = label;
            this.description = description;
        }
    }



}
