/*
 * Drives the job screen's export and report menu items against one seeded job with one item, and
 * checks the files that reach the share chooser. setUp creates the job through JobQueries, writes
 * an item row straight into tbtJobItems, then opens the job screen as an edit of that job. Each
 * test taps a menu item and confirms its dialog or options screen. It then waits in shared() for
 * the background task to start the chooser. The CSV test reads the first shared file and the PDF
 * test extracts the text of page one.
 */
package com.belvemex.onthejob.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import com.belvemex.onthejob.AppRun;
import com.belvemex.onthejob.HostParts;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.Screens;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The job's CSV export and the job's PDF report, from the job screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class JobReportsTest {
    private Context ctx;
    private Activity job;

    @Before
    public void setUp() throws Exception {
        HostParts.install();
        ctx = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = JobQueries.getDatabase(ctx);
        // A job saved with zero ids and only a description; its jobId keys the item row built
        // below.
        long jobId = JobQueries.saveJob(ctx, db, 0L, 0L, 0L, "Fix the roof").jobId;
        ContentValues v = new ContentValues();
        v.put("tbjiJobId", jobId);
        v.put("tbjiSeqNum", 100);
        v.put("tbjiIndentation", 1);
        v.put("tbjiItemType", 4);
        v.put("tbjiDescription", "Roof tiles, red");
        // Quantities and money are stored as scaled integers: the CSV test expects 20000 to print
        // as 2.00, 900000 as 90.00 and 1500000 as 150.00, so each is divided by 10000.
        v.put("tbjiUnits", 20000);
        v.put("tbjiCostTotal", 900000);
        v.put("tbjiChargeTotal", 1500000);
        db.insert("tbtJobItems", null, v);
        // The screen is opened as an edit of the seeded job, which it finds through the
        // etb_extra_job_id extra.
        job = AppRun.followStarts(ctx, new Intent(ctx, etbItemsStripJob.class).setAction(Intent.ACTION_EDIT)
                .putExtra("etb_extra_job_id", jobId), 3);
    }

    /** Waits for the background task to hand its file to the share chooser; returns the files. */
    private List<Uri> shared() throws Exception {
        // Polls up to 200 times with 25 ms sleeps, about five seconds in all, idling the main
        // looper so the task's posted result can start the chooser. The first started activity
        // seen is taken to be the chooser.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(25);
            Screens.idle();
            Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (chooser != null)
                return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        throw new AssertionError("nothing shared");
    }

    @Test
    public void csvExportHoldsTheItemsWithTheirPrices() throws Exception {
        shadowOf(job).clickMenuItem(R.id.etbMenuExport);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<Uri> files = shared();

        // Three files are shared; only the first, the finance CSV, is read.
        assertEquals(3, files.size());
        List<String> finance = Files.readAllLines(Paths.get(files.get(0).getPath()));
        assertEquals("Client,Description,Workers,Labels,Quantity,Cost,Sell,Profit", finance.get(0));
        // The third line is the item. Its description is quoted because it holds a comma, and
        // Client, Workers and Labels are empty. Profit 60.00 is sell 150.00 minus cost 90.00.
        assertEquals(",\"Roof tiles, red\",,,2.00,90.00,150.00,60.00", finance.get(2));
    }

    @Test
    public void pdfReportReadsBackWithTheJobAndItsItems() throws Exception {
        shadowOf(job).clickMenuItem(R.id.etbMenuPdf);
        // The PDF item opens an options screen first; its middle button starts the report.
        Activity options = AppRun.followStarts(ctx, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 1);
        options.findViewById(R.id.btnMiddle).performClick();
        List<Uri> files = shared();

        PdfReader pdf = new PdfReader(files.get(0).getPath());
        // Only page one is read, which must hold the job name, the Job Items heading and the item.
        String text = new PdfTextExtractor(pdf).getTextFromPage(1);
        assertTrue(text, text.contains("Fix the roof") && text.contains("Job Items") && text.contains("Roof tiles, red"));
    }
}
