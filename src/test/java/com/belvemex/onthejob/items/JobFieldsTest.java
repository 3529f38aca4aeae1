/*
 * Exercises custom job-detail fields end to end. One test goes from the job screen to job
 * settings, the section list, the Manage section's fields and a new field editor, where it defines
 * a value-list field with two values. It then backs out through each screen, picks a value on a
 * job, and reopens the job to see the value stored. The other test inserts an owner's copy of the
 * job-details definition straight into tbtTables, then checks that loading the section for that
 * owner returns the copy and that any other owner gets the user's definition.
 */
package com.belvemex.onthejob.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.belvemex.onthejob.AppRun;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.HostParts;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.Screens;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A custom field added to the job details through the settings screens, then used on a job; whose fields a job shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // the whole edit form on one screen, as a user scrolls to it
public class JobFieldsTest {
    private Context ctx;

    @Before
    public void setUp() {
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** Types text into the value dialog on top and confirms it. */
    private static void enterValue(String text) {
        // Expects the latest dialog to be the value prompt: its text1 field takes the value, the
        // positive button confirms it, and idling lets the field screen refresh.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text1)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    /** The row of the field named prompt in the job's details editor. */
    private static ViewGroup fieldRow(Activity job, String prompt) {
        ViewGroup fields = job.findViewById(R.id.etbJobEditDetails);
        // Returns the first child whose text starts with the prompt, so a prompt that begins
        // another field's prompt would match whichever row comes first.
        for (int i = 0; i < fields.getChildCount(); i++)
            if (Screens.texts(fields.getChildAt(i)).startsWith(prompt)) return (ViewGroup) fields.getChildAt(i);
        // Failing here names the missing field, instead of a null pointer later.
        throw new AssertionError("no field " + prompt);
    }

    @Test
    public void listFieldAddedThroughTheScreensKeepsAJobsValue() throws Exception {
        Activity job = AppRun.followStarts(ctx, AppUtils.getItemsStripIntent(ctx).setAction(Intent.ACTION_INSERT), 3);
        shadowOf(job).clickMenuItem(R.id.etbMenuJobSettings);
        Activity sections = Screens.follow(job);
        ListView rows = sections.findViewById(R.id.navList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            Object entry = rows.getChildAt(i).getTag();
            // Each section row carries a NavEntry tag, and only the one named Manage has its
            // details button clicked.
            if (entry instanceof etbPrefsJobSections.NavEntry && "Manage".equals(((etbPrefsJobSections.NavEntry) entry).name))
                rows.getChildAt(i).findViewById(R.id.showDetails).performClick();
        }
        // The fields screen is opened from the latest intent recorded on the application's shadow.
        Activity fields = AppRun.followStarts(ctx, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 0);

        shadowOf(fields).clickMenuItem(1); // "Add field"
        Activity field = Screens.follow(fields);
        ((EditText) field.findViewById(R.id.fieldName)).setText("Roof type");
        ((Spinner) field.findViewById(R.id.fieldType)).setSelection(5); // Value list
        // Spinner selections are delivered through a posted callback, so the looper is idled
        // before values are added.
        Screens.idle();
        field.findViewById(R.id.add).performClick();
        enterValue("Flat");
        field.findViewById(R.id.add).performClick();
        enterValue("Pitched");
        field.findViewById(R.id.btnDone).performClick();
        // Closes the field editor, then the fields screen and the sections screen, ending back on
        // the job's form.
        Screens.back(field);
        fields.findViewById(R.id.btnDone).performClick();
        Screens.idle();
        sections.onBackPressed();
        Screens.back(sections);

        ((TextView) job.findViewById(R.id.etbJobItemDescription)).setText("Fix the roof");
        // A field row holds its prompt at child 0 and its value spinner at child 1.
        Spinner roofType = (Spinner) fieldRow(job, "Roof type").getChildAt(1);
        // Index 1 is the second value added, which the reopened job must show.
        roofType.setSelection(1); // Flat, Pitched
        job.findViewById(R.id.btnDone).performClick();
        Screens.idle();

        // Finds the saved job by its description; the result is 0 when no row matches.
        long jobId = JobQueries.queryLong(JobQueries.getDatabase(ctx), "tbtJobs", "_id", "tbjbDescription = 'Fix the roof'", 0);
        Activity again = AppRun.followStarts(ctx, new Intent(ctx, etbItemsStripJob.class).setAction(Intent.ACTION_EDIT)
                .putExtra("etb_extra_job_id", jobId), 3);
        String shown = Screens.texts(again.getWindow().getDecorView());
        // The reopened job shows the prompt with a colon and the chosen value on the next line.
        assertTrue(shown, shown.contains("Roof type:\nPitched"));
    }

    @Test
    public void aJobOwnersOwnFieldsComeBeforeTheUsersOnes() {
        // a synced job's owner brings its own definition of the job details
        JobQueries.getDatabase(ctx).execSQL("INSERT INTO tbtTables (tbtbTableName, tbtbTextValue, _syncOwnerContactId)"
                + " SELECT tbtbTableName, replace(tbtbTextValue, 'Stage', 'Phase'), ? FROM tbtTables WHERE tbtbTableName = ?",
                new Object[] {7, "CF.JobDetails"});
        // Owner 7 has its own row, copied from the user's with 'Stage' replaced by 'Phase', so its
        // first field reads Phase.
        assertEquals("Phase", etbPrefsJobSectionFields.loadSection(ctx, "JobDetails", 7L).getField(0).prompt);
        // Owner 9 has no row of its own and falls back to the user's definition, whose first
        // prompt is Stage.
        assertEquals("Stage", etbPrefsJobSectionFields.loadSection(ctx, "JobDetails", 9L).getField(0).prompt);
    }
}
