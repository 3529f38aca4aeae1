/*
 * Company/account picker that appears only when more than one company is listed. It preselects the
 * stored default owner, reveals a checkbox once a different owner is picked, and can save that
 * owner as the new default if the box is ticked. Until the list has been set up, getOwnerId
 * returns 0 and saveSelectedOwner does nothing.
 */
package com.belvemex.onthejob.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;

import java.util.List;

public class EtbSelectCompanyView extends FrameLayout {
    private Context context;
    private List<JobQueries.CompanyEntry> companies;
    private LayoutInflater inflater;
    private Spinner companySpinner;
    private ViewGroup checkBoxContainer;
    private CheckBox checkBox;
    private boolean hasCompanies;
    private long originalOwnerId;
    private long selectedOwnerId;
    private boolean initialized = false;

    private String logTag = "EtbSelectCompanyView";

    public EtbSelectCompanyView(Context context) {
        super(context);
        initCompanyList(context);
    }

    /**
     * This constructor does not call initCompanyList, so a view built through it keeps
     * hasCompanies false and reports owner 0.
     */
    public EtbSelectCompanyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initCompanyList(Context context) {
        if (!initialized) {
            this.context = context;
            companies = JobQueries.listCompanies(context);

            // With zero or one company there is nothing to choose: the view is removed from layout
            // and nothing is inflated, so hasCompanies stays false.
            if (companies.size() <= 1) {
                setVisibility(View.GONE);
                return;
            }

            hasCompanies = true;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.etb_select_company_view, this);

            // Both ids start at the stored default, so the checkbox stays hidden until the user
            // picks another owner.
            originalOwnerId = AppUtils.getDefaultOwnerId(context);
            selectedOwnerId = originalOwnerId;
            companySpinner= (Spinner)findViewById(R.id.companyListSpinner);
            checkBoxContainer= (ViewGroup)findViewById(R.id.checkBoxContainer);
            checkBox = (CheckBox)findViewById(R.id.checkBox);
            ((TextView)findViewById(R.id.companyListPrompt)).setText("New client company/account");

            AppUtils.populateSpinner(context, companySpinner, companies, originalOwnerId, "Company/Account");
            companySpinner.setOnItemSelectedListener(itemSelectedListener);

            initialized = true;
        }
    }

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner position indexes straight into companies, so the spinner's items must be
            // in the same order as that list.
            selectedOwnerId = companies.get(position).ownerId;
            checkBoxContainer.setVisibility(selectedOwnerId == originalOwnerId ? GONE : VISIBLE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public void saveSelectedOwner() {
        // Writes the new default only when the user picked an owner other than the original and
        // ticked the box; otherwise the stored default is left as it is.
        if (hasCompanies && selectedOwnerId != originalOwnerId && checkBox.isChecked()) {
            AppUtils.setDefaultOwnerId(context, selectedOwnerId);
        }
    }

    /**
     * Returns 0 when the picker is hidden or was never set up.
     */
    public long getOwnerId() {
        return(hasCompanies ? selectedOwnerId : 0L);
    }
}
