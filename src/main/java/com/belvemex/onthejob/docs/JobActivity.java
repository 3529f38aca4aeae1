/*
 * Lets the user choose which sections of a job report to include, then builds the report as a PDF
 * in the background and opens or shares it. On each resume, refreshItems rebuilds one checkbox row
 * per section from JobReportData flags. The Open and Share buttons start a PdfTask, which shows a
 * progress dialog, runs generatePdf on a worker thread and then passes the file to
 * PdfUtils.openOrShare. generatePdf reads the checkboxes by row position, so it depends on the
 * order in which refreshItems adds rows. outputFile is shared between generatePdf and the task's
 * result step, and the activity finishes after every attempt.
 */
package com.belvemex.onthejob.docs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.BaseActivity;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.docs.pdf.DocumentWriter;
import com.belvemex.onthejob.docs.pdf.FooterPageEvent;
import com.belvemex.onthejob.docs.pdf.JobPdfSections;
import com.belvemex.onthejob.docs.pdf.JobReportData;
import com.belvemex.onthejob.docs.pdf.PdfUtils;
import com.belvemex.onthejob.etbCompany;
import com.lowagie.text.Chunk;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class JobActivity extends BaseActivity
{
    /**
     * Holds the activity itself so the anonymous listeners and the inner task can use it as a
     * Context.
     */
    private Context context;
    private Long ownerId;
    private Long jobId;

    private ViewGroup sectionsContainer;
    private View settingsView;
    private Button doneButton;
    private Button cancelButton;
    private Button middleButton;

    /**
     * Created in the task's onPreExecute, then dismissed and cleared in showResult.
     */
    ProgressDialog progressDialog;

    /**
     * Written by generatePdf on the worker thread and read by showResult afterwards; it is null
     * when PdfUtils.outputFile could not prepare the documents directory.
     */
    private File outputFile;
    private BaseFont baseFont;

    /**
     * The name is fixed, so each run writes over the previous report in the documents directory.
     */
    private String fileName = "Job.pdf";

    /**
     * Holds one entry per section row, in the same order as the children of sectionsContainer; the
     * checkbox listener scans it to find a row that depends on the clicked one.
     */
    ArrayList<ReportItem> items = new ArrayList<>();

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            Intent intent = new Intent(context, etbCompany.class);
            // REORDER_TO_FRONT brings an existing company screen forward instead of stacking a new
            // one, and SINGLE_TOP avoids a duplicate when it is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.etb_docs_job);

        // Both ids fall back to 0 when the launching intent lacks the extra, and that 0 is passed
        // unchanged to the report queries.
        ownerId = getIntent().getLongExtra("etb_extra_owner_id", 0L);
        jobId = getIntent().getLongExtra("etb_extra_job_id", 0L);

        sectionsContainer = findViewById(R.id.sectionsContainer);

        settingsView = findViewById(R.id.docsSettings);
        doneButton = findViewById(R.id.btnDone);
        middleButton = findViewById(R.id.btnMiddle);
        cancelButton = findViewById(R.id.btnCancel);

        settingsView.setOnClickListener(settingsClickListener);

        doneButton.setOnClickListener(openClickListener);
        middleButton.setOnClickListener(shareClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        doneButton.setText("Open");
        middleButton.setText("Share");
    }

    @Override public void onResume()
    {
        super.onResume();
        // Rows are rebuilt on every resume, so coming back from the company settings screen resets
        // every checkbox to its default for the current data.
        refreshItems();
    }

    private void refreshItems()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each flag says whether the job has data for that section, and it becomes the row's
        // default state.
        JobReportData.SectionFlags flags = JobReportData.loadSectionFlags(context, jobId);
        items.clear();
        items.add(new ReportItem("When", null, flags.hasEvents));
        items.add(new ReportItem("Schedule", null, flags.hasSchedule));
        items.add(new ReportItem("Job Notes", null, flags.hasNotes));
        items.add(new ReportItem("Job Item Notes", null, flags.hasTaskNotes));
        items.add(new ReportItem("Completed Reminders", null, flags.hasTasks));
        items.add(new ReportItem("Outstanding Reminders", null, flags.hasIncompleteTasks));
        items.add(new ReportItem("Job Prices", null, flags.hasCostItems));
        items.add(new ReportItem("Time & Mileage", null, flags.hasNumbers));
        // This is the only item with a key, and its key equals the label of the "Time & Mileage"
        // row, which makes this row depend on that row's checkbox.
        items.add(new ReportItem("Time & Mileage Prices", "Time & Mileage", flags.hasTimedNumbers));
        // The two picture rows are always treated as having data, so they start checked.
        items.add(new ReportItem("Show Pictures In-line", null, true));
        items.add(new ReportItem("Show Pictures at End", null, true));
        // Old rows are cleared first so that repeated resumes do not stack duplicate rows.
        sectionsContainer.removeAllViews();

        // for each item in list add a row with a checkbox to sectionsContainer
        for (ReportItem item :items) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.etb_docs_job_item, sectionsContainer, false);
            // The row is tagged with its item's key; rows without a key all get "item_null", and
            // only the keyed row is ever looked up by tag.
            view.setTag("item_" + item.key);
            ((TextView) view.findViewById(R.id.etbLine1Text)).setText(item.label);
            // A section with data hides its second text line and shows a checked box; a section
            // without data shows the second line and hides an unchecked box.
            view.findViewById(R.id.etbLine2Text).setVisibility(item.hidden? View.GONE : View.VISIBLE);

            CheckBox checkBox = view.findViewById(R.id.selected);
            // The plain tag holds the label, which the listener compares against item keys, while
            // the tag under R.id.selected remembers the state the user last chose for this box.
            checkBox.setTag(item.label);
            checkBox.setTag(R.id.selected, item.checked);
            checkBox.setChecked(item.checked);
            checkBox.setVisibility(item.checked? View.VISIBLE : View.GONE);

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // For example, clicking "Time & Mileage" matches the "Time & Mileage Prices"
                    // item, whose key is that label, so the prices row is updated; labels that no
                    // key matches only record their own state.
                    String key = (String) v.getTag();
                    boolean sel = ((CheckBox) v).isChecked();
                    v.setTag(R.id.selected, sel);
                    for (ReportItem itm :items) {
                        if (key.equals(itm.key)) {
                            // Toggle enabled status of labels
                            ViewGroup itemView = sectionsContainer.findViewWithTag("item_" + key);
                            // Unticking the parent greys out the dependent row's label and
                            // checkbox, and ticking it enables them again.
                            itemView.findViewById(R.id.etbLine1Text).setEnabled(sel);
                            CheckBox checkBox = itemView.findViewById(R.id.selected);
                            checkBox.setEnabled(sel);
                            // The dependent box is unchecked without touching its stored tag, so
                            // re-ticking the parent restores the dependent's earlier choice; a
                            // ticked prices box comes back ticked.
                            if (!sel) checkBox.setChecked(false);
                            else {
                                Boolean checked = (Boolean) checkBox.getTag(R.id.selected);
                                checkBox.setChecked(checked);
                            }
                        }
                    }
                }
            });

            sectionsContainer.addView(view);
        }
    }

    View.OnClickListener openClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Only Open checks for a viewer before generating, because Share hands the file to a
            // chooser instead.
            if (!PdfUtils.isPdfViewerInstalled(context)) AppUtils.showMessageDialog(context,
                "Cannot Open PDF",
                "Please install a PDF viewer, e.g. Adobe Acrobat Reader",
                null);
            else {
                // Action 1 opens the file; THREAD_POOL_EXECUTOR runs the task on the parallel pool
                // rather than the default serial executor.
                new PdfTask(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Action 2 shares the file; openOrShare treats any value other than 1 as share.
            new PdfTask(2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    private void generatePdf(Long ownerId, Long jobId)
    {
        JobPdfSections.ExportOptions options = new JobPdfSections.ExportOptions();
        // Each option is read from the row at a fixed position in the order refreshItems adds
        // them: row 0 "When" sets includeEvents, row 4 "Completed Reminders" sets includeLabels,
        // row 9 sets includeFiles and row 10 sets includePhotos. Adding, removing or reordering
        // items shifts this mapping.
        options.includeEvents = ((CheckBox) sectionsContainer.getChildAt(0).findViewById(R.id.selected)).isChecked();
        options.includeWorkSchedule = ((CheckBox) sectionsContainer.getChildAt(1).findViewById(R.id.selected)).isChecked();
        options.includeJobNotes = ((CheckBox) sectionsContainer.getChildAt(2).findViewById(R.id.selected)).isChecked();
        options.includeItemNotes = ((CheckBox) sectionsContainer.getChildAt(3).findViewById(R.id.selected)).isChecked();
        options.includeLabels = ((CheckBox) sectionsContainer.getChildAt(4).findViewById(R.id.selected)).isChecked();
        options.includeReminderDetails = ((CheckBox) sectionsContainer.getChildAt(5).findViewById(R.id.selected)).isChecked();
        options.includePrices = ((CheckBox) sectionsContainer.getChildAt(6).findViewById(R.id.selected)).isChecked();
        options.includeTimeSheet = ((CheckBox) sectionsContainer.getChildAt(7).findViewById(R.id.selected)).isChecked();
        options.includeTimeCosts = ((CheckBox) sectionsContainer.getChildAt(8).findViewById(R.id.selected)).isChecked();
        options.includeFiles = ((CheckBox) sectionsContainer.getChildAt(9).findViewById(R.id.selected)).isChecked();
        options.includePhotos = ((CheckBox) sectionsContainer.getChildAt(10).findViewById(R.id.selected)).isChecked();

        // When this returns null, the FileOutputStream below throws and the catch block handles
        // it.
        outputFile = PdfUtils.outputFile(context, fileName);
        try {
            JobReportData.JobHeader headDetails = JobReportData.loadCompany(context, ownerId);
            // The header data supplies the page size that DocumentWriter applies.
            DocumentWriter document = new DocumentWriter(context, headDetails);
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(outputFile));
            // The art box must be set before the first page ends, because FooterPageEvent reads it
            // there; it is built from the margins, so the document has to exist first.
            PdfUtils.addArtBox(writer, document);
            writer.setPageEvent(new FooterPageEvent(context));
            // Keeps images in the order they are added, rather than letting later text fill the
            // page ahead of an image that does not fit.
            writer.setStrictImageSequence(true);
            // The document must be open before any content is added.
            document.open();
            PdfContentByte content = writer.getDirectContent();
            baseFont = PdfUtils.createBoldFont();

            JobPdfSections.addTitleBlock(context, headDetails, writer, document, content, baseFont);
            document.add(Chunk.NEWLINE);

            // Collects the image groups returned by three of the sections, so that
            // addPicturesSection can place them together at the end.
            ArrayList<ArrayList<Image>> sections = new ArrayList<>();//photos

            // The order of these calls is the order in which the sections appear in the PDF.
            JobPdfSections.addJobSummary(context, document, jobId);
            JobPdfSections.addClientsLocationsSection(context, document, jobId);
            sections.addAll(JobPdfSections.addDescriptionSection(context, document, jobId, options));
            JobPdfSections.addScheduleSection(context, document, jobId, options);
            sections.addAll(JobPdfSections.addJobNotesSection(context, document, jobId, options));
            sections.addAll(JobPdfSections.addJobItemsSection(context, document, jobId, options));
            JobPdfSections.addItemNotesSection(context, document, jobId, options);
            JobPdfSections.addRemindersSection(context, document, jobId, options);
            JobPdfSections.addPricesSection(context, document, jobId, options);
            JobPdfSections.addTimeMileageSection(context, document, jobId, options);
            JobPdfSections.addPicturesSection(writer, document, sections, options);

            // Closing finishes writing the file; on an exception this is skipped.
            document.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Deleting the partial file makes the exists check in showResult fail, so nothing is
            // opened or shared.
            if (outputFile != null) outputFile.delete();
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //                     Inner classes
    ////////////////////////////////////////////////////////////////////////

    public static class ReportItem
    {
        /**
         * label is the displayed text, and key, when set, is the label of the row this one depends
         * on.
         */
        String label = null, key = null;
        boolean hidden = false;
        boolean checked = false;

        /**
         * h sets both hidden and checked, so a section with data starts both checked and with its
         * second line hidden.
         */
        ReportItem(String l, String k, boolean h) {
            label = l;
            key = k;
            hidden = h;
            checked = h; //default
        }
    }

    private class PdfTask extends AsyncTask
    {
        /**
         * 1 means open and any other value means share, as interpreted by PdfUtils.openOrShare.
         */
        private final int action;

        public PdfTask(int option) {
            this.action = option;
        }

        @Override protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Creating PDF..");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override protected Object doInBackground(Object[] params) {
            return generate(params);
        }

        /**
         * This returns true even when generatePdf failed, so showResult relies on the file
         * existing to detect success.
         */
        protected Boolean generate(Object... dummy) {
            generatePdf(ownerId, jobId);
            return true;
        }

        @Override protected void onPostExecute(Object result) {
            showResult((Boolean) result);
        }

        protected void showResult(Boolean success)
        {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The file is handed to openOrShare only when it was created and not deleted after a
            // failure.
            if (success && outputFile != null && outputFile.exists()) {
                try {
                    PdfUtils.openOrShare(context, outputFile, action);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The activity closes after every attempt, whether or not a file was produced.
            finish();
        }
    }
}
