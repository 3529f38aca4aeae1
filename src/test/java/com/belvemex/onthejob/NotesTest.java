/*
 * Exercises notes on a job: writing a note, recording a voice clip with it, and coming back to the
 * job and the job's note list. recordAnd is the shared step: it records, pauses, checks the clip
 * length label, then taps the button whose text it is given. One test checks that a saved note
 * shows on the job and in the note list, and that a cancelled second note leaves no database row
 * or voice files. The other starts the note screen by hand, so the record taps happen before the
 * recorder service has connected.
 */
package com.belvemex.onthejob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.belvemex.onthejob.view.etbRecorder;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Notes and voice notes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class NotesTest {
    Context ctx;

    @Before
    public void setUp() {
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** Records a voice note on the note screen, then taps the button with this text. */
    static void recordAnd(Activity note, String button) {
        note.findViewById(R.id.btnRecord).performClick();
        Screens.idle();
        // After the pause, the time label must read a position of 0:00 against a length of 0:03.
        note.findViewById(R.id.btnRecordPause).performClick();
        Screens.idle();
        assertEquals("0:00 / 0:03", ((TextView) note.findViewById(R.id.vTime)).getText().toString());
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively on any part of the text, and only the first
        // match is tapped.
        note.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Screens.idle();
    }

    @Test
    public void noteWithVoiceFromJobIsShownAndListed() throws Exception {
        // ACTION_INSERT opens the item strip for a new job.
        Activity job = Screens.start(AppUtils.getItemsStripIntent(ctx).setAction(Intent.ACTION_INSERT));
        EventsCalendarTest.sectionHeader(job, "Notes").performClick();
        Screens.idle();
        Activity note = Screens.follow(job);
        ((EditText) note.findViewById(R.id.etbDescription)).setText("Gutter is loose");
        recordAnd(note, "Done");
        assertSame(job, Screens.back(note));
        // In the job's pager, the note's text and its recording length appear together, separated
        // by a newline.
        assertTrue(Screens.texts(job.findViewById(R.id.pager)).contains("Gutter is loose\n0:00 / 0:03"));   // the text and its recording
        // queryLong returns 0 when no note with a voice clip exists, so the next check proves one
        // was saved against a job.
        long jobId = JobQueries.queryLong(JobQueries.getDatabase(ctx), "tbvNotesWithJobId", "tbntJobId", "tbntHasVoiceNotes = 1", 0L);
        assertTrue(jobId > 0);

        // the job's note list (as JobItemActivity.openNoteList opens it) lists it; a note added there and cancelled leaves nothing
        Activity list = Screens.start(new Intent(ctx, etbNoteList.class).putExtra("etb_extra_context", "etb_extra_context_job").putExtra("etb_extra_job_id", jobId));
        assertTrue(Screens.texts(list.findViewById(R.id.etbNoteList)).contains("Gutter is loose"));
        shadowOf(list).clickMenuItem(R.id.etbMenuAdd);
        note = Screens.follow(list);
        recordAnd(note, "Cancel");
        assertSame(list, Screens.back(note));
        // A single note row after the cancel means the cancelled note was never stored.
        assertEquals(1, JobQueries.getDatabase(ctx).rawQuery("SELECT _id FROM tbtNotes", null).getCount());
        // Voice files are looked up by note id: the saved note is 1 and the cancelled one would
        // have been 2.
        assertTrue(etbRecorder.hasFilesFor(etbNote.voiceNotesDir, 1L, ctx));
        assertFalse(etbRecorder.hasFilesFor(etbNote.voiceNotesDir, 2L, ctx));   // the cancelled note's
    }

    @Test
    public void recordTappedBeforeRecorderConnectsIsIgnored() throws Exception {
        Activity job = Screens.start(AppUtils.getItemsStripIntent(ctx).setAction(Intent.ACTION_INSERT));
        EventsCalendarTest.sectionHeader(job, "Notes").performClick();
        Screens.idle();
        // the note screen is up and record is tapped before the recorder service has connected
        ActivityController<etbNote> c = Robolectric.buildActivity(etbNote.class, shadowOf(job).getNextStartedActivityForResult().intent).create().start().postCreate(null).resume();
        c.get().findViewById(R.id.btnRecord).performClick();
        c.get().findViewById(R.id.btnRecordPause).performClick();   // drawn over it until the recorder is set up
        c.visible();   // the connection arrives
        // A pause button that is still invisible after the connection shows the early taps were
        // dropped; the next check shows a record tap now takes effect.
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.btnRecordPause).getVisibility());
        c.get().findViewById(R.id.btnRecord).performClick();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.btnRecordPause).getVisibility());
    }
}
