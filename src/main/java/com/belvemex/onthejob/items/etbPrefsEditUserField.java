/*
 * Edits one custom field's name and type and, for value-list fields, its ordered list of value
 * options, then hands the edited field back to the caller as an activity result. onCreate reads
 * the field and section name from the launching intent, or starts a new field when none is passed,
 * and fills the name box, type spinner and value list. Type changes go through canChangeType,
 * which may query stored data via hasFieldData. Row buttons edit customField.values in place
 * through the shared adapter. Done and back both call finishWithResult before finishing, and the
 * delete path adds a deleted flag after one or two confirmations.
 */
package com.belvemex.onthejob.items;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.BaseActivity;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.FlurryLogger;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.util.ReflectDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class etbPrefsEditUserField extends BaseActivity {

    private final static Boolean DEBUG = false;

    private Context context;
    private LayoutInflater inflater;

    /**
     * Field being edited; every listener changes it in place, and it is returned whole in the
     * result intent.
     */
    private com.belvemex.onthejob.items.CustomField customField;
    /**
     * True when the intent carried no field; canChangeType then allows any type change.
     */
    private boolean isNewField;
    /**
     * Section the field belongs to; it is the tbcdCustomName filter in hasFieldData and selects
     * the JobItemDetails row icons in getView.
     */
    private String sectionName;

    private View valuesContainer;
    private EditText nameEdit;
    private Spinner typeSpinner;
    protected ListView listView;

    /**
     * Null whenever the field is not a value list; refreshValueList replaces it on each type
     * change.
     */
    private etbPrefsEditUserField.ValueListAdapter adapter;

    View.OnClickListener moveUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked arrow's row is two parents up, where getView stored the option as the
            // row tag, so the item layout must keep that nesting.
            com.belvemex.onthejob.items.ValueOption option = ((com.belvemex.onthejob.items.ValueOption)((View) v.getParent().getParent()).getTag());
            // option.order is used directly as a list index, so orders must match list positions 0
            // to size-1.
            int position = option.order;

            // Swaps with the row above: with order 3, the option at index 2 gets order 3 and this
            // one gets 2. Collections.sort then reorders the list by ValueOption's natural
            // ordering so the swap shows up in the list.
            customField.values.get(--position).order = position + 1;
            option.order = position;

            Collections.sort(customField.values);
            adapter.notifyDataSetChanged();
        }
    };

    View.OnClickListener moveDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            com.belvemex.onthejob.items.ValueOption option = ((com.belvemex.onthejob.items.ValueOption)((View) v.getParent().getParent()).getTag());
            int position = option.order;

            // Mirror of moveUp: with order 1, the option at index 2 gets order 1 and this one gets
            // 2. getView gives the last row no down listener, so index+1 stays in range.
            customField.values.get(++position).order = position - 1;
            option.order = position;

            Collections.sort(customField.values);
            adapter.notifyDataSetChanged();
        }
    };

    View.OnClickListener visibleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            com.belvemex.onthejob.items.ValueOption option = ((com.belvemex.onthejob.items.ValueOption)((View) v.getParent().getParent()).getTag());
            // The checkbox state is written straight into the option, and it reaches the caller
            // only when a result is set.
            if (option != null) {
                option.visible = ((CheckBox)v).isChecked();
            }
        }
    };

    View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The edit target carries the option as its own tag rather than through the row.
            com.belvemex.onthejob.items.ValueOption option = (com.belvemex.onthejob.items.ValueOption)v.getTag();

            if (option != null) {
                // Passes order as the list index for showValueDialog, under the same
                // order-equals-index rule.
                showValueDialog(option.order);
            }
        }
    };

    /**
     * Integer type codes from R.array.field_types_values, in the same order as the spinner labels,
     * so a spinner position maps to a type code by index.
     */
    ArrayList<Integer> typeValues;
    /**
     * Spinner position of the type currently in effect; the spinner falls back to it when a change
     * is refused.
     */
    private int selectedTypeIndex;
    private AdapterView.OnItemSelectedListener typeSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Selecting the already-active position does nothing. This also absorbs the callback
            // fired by setSelection in onCreate and in the refused branch below, so reverting
            // cannot loop.
            if (position != selectedTypeIndex) {
                if (canChangeType(position)) {
                    // The type is stored at once so refreshValueList shows or hides the value list
                    // for the new type.
                    customField.type = typeValues.get(position);
                    refreshValueList();
                    selectedTypeIndex = position;

                } else {
                    // Reverts the spinner; canChangeType has already shown a message explaining
                    // why.
                    typeSpinner.setSelection(selectedTypeIndex);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Another interface callback
        }
    };

    private Button doneButton;
    View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Copies name and type into customField and sets RESULT_OK before finishing.
            finishWithResult(false);
            finish();
        }
    };

    private Button cancelButton;
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishes with no result set, so the caller gets the default cancelled result and the
            // edits are dropped.
            finish();
        }
    };

    View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // -1 marks a new value for showValueDialog.
            showValueDialog(-1);
        }
    };

    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmDelete();
        }
    };

    View.OnClickListener helpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ReflectDialogFragment dialogFragment = new ReflectDialogFragment();
            // The fragment is given this activity and the method name "createDialog", and that
            // method builds the help dialog.
            dialogFragment.showDialog(getSupportFragmentManager(), etbPrefsEditUserField.this, "createDialog");

            Map<String, String> flurryParams = new HashMap<>();
            flurryParams.put("Location", etbPrefsEditUserField.class.getSimpleName());
            FlurryLogger.logEventWithParams("HELP", flurryParams);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;

        setContentView(R.layout.etb_prefs_edit_user_field);

        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Intent intent = getIntent();

        sectionName = intent.getStringExtra("etb_extra_custom_name");

        // A missing extra means a new field: a fresh CustomField is used, and isNewField lifts the
        // type-change rules.
        customField = (com.belvemex.onthejob.items.CustomField)intent.getSerializableExtra("etb_extra_custom_field");
        isNewField = false;

        if (customField == null) {
            customField = new com.belvemex.onthejob.items.CustomField();
            isNewField = true;
        }

        if (DEBUG) Log.e("etbPrefsEditUserField", "mSectionName: " + sectionName + "   mIsNewField: " + isNewField + "   mCustomField.prompt: " + customField.prompt + "   mCustomField.id: " + customField.id);

        valuesContainer = this.findViewById(R.id.fieldValuesContainer);
        nameEdit = (EditText)this.findViewById(R.id.fieldName);
        typeSpinner = (Spinner)this.findViewById(R.id.fieldType);
        listView = (ListView)this.findViewById(R.id.navList);
        doneButton = (Button)this.findViewById(R.id.btnDone);
        cancelButton = (Button)this.findViewById(R.id.btnCancel);
        View deleteButton = this.findViewById(R.id.delete);

        typeSpinner.setOnItemSelectedListener(this.typeSelectedListener);
        doneButton.setOnClickListener(this.doneListener);
        cancelButton.setOnClickListener(this.cancelListener);
        this.findViewById(R.id.add).setOnClickListener(addListener);
        this.findViewById(R.id.help).setOnClickListener(helpListener);
        deleteButton.setOnClickListener(this.deleteListener);

        // Delete is offered only for ids of 10000 and above, the same bound canChangeType uses for
        // user-added fields.
        deleteButton.setVisibility(customField.id >= 10000 ? View.VISIBLE : View.GONE);


        ((TextView)this.findViewById(R.id.title)).setText(customField.prompt != null ? customField.prompt : "New Field");

        nameEdit.setText(customField.prompt);

        // Type values, in the same order as the labels shown in the spinner.
        int[] typeValArray = this.getResources().getIntArray(R.array.field_types_values);
        typeValues = new ArrayList<Integer>(typeValArray.length);
        for (int val : typeValArray) {
            typeValues.add(val);
        }

        //Get the string array
        ArrayAdapter<CharSequence> ad =
                ArrayAdapter.createFromResource(this, R.array.field_types_labels, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        typeSpinner.setAdapter(ad);
        // indexOf gives -1 when the stored type code is not in the resource array.
        selectedTypeIndex = typeValues.indexOf(customField.type);
        typeSpinner.setSelection(selectedTypeIndex);

        // Shows or hides the value list for the initial type.
        refreshValueList();
    }

    @Override
    public void onPause() {
        super.onPause();

        this.isFinishing();
    }

    @Override
    public void onBackPressed() {
        // Back saves the current edits as RESULT_OK, the same as Done and unlike Cancel.
        finishWithResult(false);
        super.onBackPressed();
    }

    private void refreshValueList() {
        // The type is compared with FieldType ordinals, so the codes in field_types_values must
        // match those ordinals.
        if (customField.type == com.belvemex.onthejob.items.FieldType.VALUE_LIST.ordinal()) {
            // Creates the list when absent so the adapter's getCount and the add path have a list
            // to use.
            if (customField.values == null)
                customField.values = new ArrayList<com.belvemex.onthejob.items.ValueOption>();

            adapter = new etbPrefsEditUserField.ValueListAdapter();
            listView.setAdapter(adapter);

            valuesContainer.setVisibility(View.VISIBLE);
        } else {
            adapter = null;
            listView.setAdapter(null);

            // INVISIBLE rather than GONE keeps the container's space in the layout.
            valuesContainer.setVisibility(View.INVISIBLE);
        }
    }

    private AlertDialog dialog;

    /**
     * position is an index into customField.values, or negative to add a value. The dialog is kept
     * in the dialog field so the button listener can reach its text box.
     */
    protected void showValueDialog(final int position) {

        final int newPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Read from the stored dialog, which is the one opened last.
                View view = etbPrefsEditUserField.this.dialog.findViewById(R.id.text1);

                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    String text = ((EditText) view).getText().toString();

                    if (newPosition < 0) {
                        com.belvemex.onthejob.items.ValueOption option = new com.belvemex.onthejob.items.ValueOption();

                        // New values take the field's next id, and the counter is bumped so each
                        // added value gets a distinct id. Their order equals the current size,
                        // which places them last, e.g. order 3 in a list of three.
                        option.id = customField.nextValueId;
                        ++customField.nextValueId;
                        option.order = customField.values.size();

                        option.label = text;
                        option.visible = true;

                        customField.values.add(option);

                        FlurryLogger.logEvent("CustomFields VALUE_CREATED");

                    } else {
                        customField.values.get(newPosition).label = text;

                        FlurryLogger.logEvent("CustomFields VALUE_EDITED");
                    }

                    adapter.notifyDataSetChanged();
                }

                // Runs whatever button was pressed, so the keyboard is hidden however the dialog
                // closes.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            }
        };

        String title = newPosition < 0 ? "New Value" : "Edit Value";
        // Editing pre-fills the current label; a new value starts with null text.
        String text = newPosition < 0 ? null : customField.values.get(newPosition).label;
        dialog = AppUtils.showEditTextDialog(context, title, text, listener);
    }

    // Returns true if the field type can be changed, otherwise false.
    private boolean canChangeType(int newTypeIndex) {
        boolean canChange = false;

        // Rules checked in order: a new field may take any type, the swaps below are allowed on
        // any field, and other changes need an id of 10000 or more and no stored data.
        if (isNewField) {
            canChange = true;

        } else {
            int oldType = typeValues.get(selectedTypeIndex);
            int newType = typeValues.get(newTypeIndex);

            // These four swaps are allowed whether or not the field has data and whatever its id.
            if (oldType == com.belvemex.onthejob.items.FieldType.NUMBER.ordinal() && newType == com.belvemex.onthejob.items.FieldType.MONEY.ordinal() ||
                    oldType == com.belvemex.onthejob.items.FieldType.MONEY.ordinal() && newType == com.belvemex.onthejob.items.FieldType.NUMBER.ordinal() ||
                    oldType == com.belvemex.onthejob.items.FieldType.DATE.ordinal() && newType == com.belvemex.onthejob.items.FieldType.DATE_TIME.ordinal() ||
                    oldType == com.belvemex.onthejob.items.FieldType.DATE_TIME.ordinal() && newType == com.belvemex.onthejob.items.FieldType.DATE.ordinal()) {
                canChange = true;
            }
            else {
                if (DEBUG) Log.i("etbPrefsEditUserField", "mSectionName: " + sectionName + "   mIsNewField: " + isNewField + "   mCustomField.prompt: " + customField.prompt + "   mCustomField.id: " + customField.id);

                // The message treats ids below 10000 as built-in fields, so every other change is
                // refused for them without querying data.
                if (customField.id < 10000) {
                    AppUtils.showMessageDialog(context, "Change Field Type", "Field type cannot be changed. Type can be changed for user-added fields only.", null);

                } else {
                    if (hasFieldData()) {
                        AppUtils.showMessageDialog(context, "Change Field Type", "Field has data. Field type cannot be changed.", null);

                    } else {
                        canChange = true;
                    }
                }
            }
        }

        return canChange;
    }

    /**
     * Returns true when at least one stored row for this section holds a non-null value in this
     * field's column.
     */
    private boolean hasFieldData() {
        SQLiteDatabase db = JobQueries.getDatabase(context);

        Cursor cursor = null;
        boolean hasData = false;

        try {
            // The column name is built from the field id, e.g. id 10005 checks column F10005; only
            // the section name is a bound argument.
            String where = "tbcdOwnerId = 0 AND tbcdCustomName = ? AND F" + customField.id + " IS NOT NULL";

            // The limit of "1" stops after the first match, because only existence matters.
            cursor = db.query(
                    "tbtCustomData",
                    null,
                    where,
                    new String[] { String.valueOf(sectionName) },
                    null,
                    null,
                    null,
                    "1");

            if (cursor.getCount() > 0) {
                hasData = true;
            }
        }
        catch (Exception e) {

        } finally {
            // The cursor is closed whether or not the query succeeded, and any exception leaves
            // hasData false.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return hasData;
    }

    /**
     * First confirmation; a yes leads to confirmDeleteWithData, which asks a second time only when
     * data is found.
     */
    protected void confirmDelete() {
        String title = "Delete Field";
        String message = "Are you sure?";

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    confirmDeleteWithData();
                }
            }
        };

        AppUtils.showYesNoDialog(context, title, message, listener);
    }

    protected void confirmDeleteWithData() {
        String title = "Delete Field";
        String message;

        // With no stored data, the field is deleted right after the first yes.
        if (!hasFieldData()) {
            deleteField();
        } else {
            message = "Data was found for this field.\n\nAre you sure?";

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        deleteField();
                    }
                }
            };

            AppUtils.showYesNoDialog(context, title, message, listener);
        }
    }

    protected void deleteField() {
        // Skips copying name and type and marks the result with the deleted flag.
        finishWithResult(true);
        finish();
    }

    public void finishWithResult(boolean isDelete) {

        // Delete results carry the field as it arrived, while save results first take the current
        // name and spinner type.
        if (!isDelete) {
            customField.prompt = nameEdit.getText().toString();
            customField.type = typeValues.get(typeSpinner.getSelectedItemPosition());
        }

        Intent intent = new Intent();
        intent.putExtra("etb_extra_custom_field", customField);
        if (isDelete)
            intent.putExtra("etb_extra_custom_field_deleted", true);

        // Every path through here sets RESULT_OK with the field under etb_extra_custom_field; only
        // a delete also adds etb_extra_custom_field_deleted.
        this.setResult(RESULT_OK, intent);
    }

    @Keep
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.preferences_job_field_title);
        builder.setMessage(R.string.preferences_job_field_summary);
        builder.setPositiveButton("OK", null);
        return builder.create();
    }

    /**
     * Reads customField.values directly, so calling notifyDataSetChanged after list edits is
     * enough to redraw.
     */
    public class ValueListAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getValueOption(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every icon, listener and tag below is reset for each position
            // rather than set only when needed.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.etb_prefs_edit_user_field_item, parent, false);

            com.belvemex.onthejob.items.ValueOption option = customField.values.get(position);

            // null clears any icon left on a recycled row.
            Drawable flagDrawable = null;
            boolean isJobItemDetail = "JobItemDetails".equals(sectionName);
            // Only in the JobItemDetails section: field 0 option 2 gets a tinted checkbox icon,
            // and field 4 options 1 and 2 get flag icons in two priority colours.
            if (isJobItemDetail) {
                if (0 == customField.id) {
                    if (2 == option.id) {
                        flagDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_checkbox_marked_outline_grey600_18dp, null);
                        // mutate gives this drawable its own state, so the tint does not carry
                        // over to other uses of the same resource.
                        flagDrawable.mutate().setColorFilter(ContextCompat.getColor(context, R.color.etbColorBlueLight), PorterDuff.Mode.SRC_ATOP);
                    }
                } else if (4 == customField.id) {
                    if (1 == option.id) {
                        flagDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_flag_grey600_18dp, null);
                        flagDrawable.mutate().setColorFilter(ContextCompat.getColor(context, R.color.etbFlagPriorityHigh), PorterDuff.Mode.SRC_ATOP);
                    } else if (2 == option.id) {
                        flagDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_flag_grey600_18dp, null);
                        flagDrawable.mutate().setColorFilter(ContextCompat.getColor(context, R.color.etbFlagPriorityTop), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }

            TextView title = ((TextView)convertView.findViewById(R.id.title));
            title.setCompoundDrawablesWithIntrinsicBounds(flagDrawable, null, null, null);
            title.setText(option.label);

            View descriptionContainer = convertView.findViewById(R.id.descriptionContainer);
            descriptionContainer.setOnClickListener(editListener);
            descriptionContainer.setTag(option);

            ImageView moveUp = (ImageView)convertView.findViewById(R.id.itemMoveUp);
            // The first row gets a disabled up arrow with no listener, so moveUpListener never
            // runs for order 0.
            if (position > 0) {
                moveUp.setImageResource(R.drawable.move_up);
                moveUp.setOnClickListener(moveUpListener);
            } else {
                moveUp.setImageResource(R.drawable.move_up_disabled);
                moveUp.setOnClickListener(null);
            }

            ImageView moveDown = (ImageView)convertView.findViewById(R.id.itemMoveDown);
            // The last row likewise gets no down listener, which keeps moveDownListener's index+1
            // in range.
            if (position < customField.values.size() - 1) {
                moveDown.setImageResource(R.drawable.move_down);
                moveDown.setOnClickListener(moveDownListener);
            } else {
                moveDown.setImageResource(R.drawable.move_down_disabled);
                moveDown.setOnClickListener(null);
            }

            CheckBox visible = (CheckBox)convertView.findViewById(R.id.visible);
            visible.setChecked(option.visible);
            visible.setOnClickListener(visibleListener);

            View edit = convertView.findViewById(R.id.edit);
            edit.setOnClickListener(editListener);
            edit.setTag(option);

            // Row tag read by the arrow and checkbox listeners through getParent().getParent().
            convertView.setTag(option);

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public int getCount() {
            return customField.values.size();
        }

        public com.belvemex.onthejob.items.ValueOption getValueOption(int position) {
            return customField.values.get(position);
        }
    }
}
