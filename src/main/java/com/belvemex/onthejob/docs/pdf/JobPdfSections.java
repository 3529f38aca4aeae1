package com.belvemex.onthejob.docs.pdf;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belvemex.onthejob.R;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.dashboard.etbDashTasks;
import com.belvemex.onthejob.CurrencyFormat;
import com.belvemex.onthejob.util.TimeDuration;
import com.lowagie.text.aa;
import com.lowagie.text.ab;
import com.lowagie.text.b.ao;
import com.lowagie.text.b.bx;
import com.lowagie.text.b.ca;
import com.lowagie.text.b.dd;
import com.lowagie.text.g;
import com.lowagie.text.j;
import com.lowagie.text.k;
import com.lowagie.text.s;

import java.util.ArrayList;

/**
 * Every section method reads its rows through JobReportData and appends one block to pdfDoc. Only
 * exception type k is caught: its stack trace is printed, that section is left out, and later
 * sections still run.
 */
public class JobPdfSections {


    /**
     * Flags chosen for one export. Files and photos default to on and everything else to off.
     * Sections whose flag is false add nothing and return early.
     */
    public static class ExportOptions {
        public boolean includeEvents = false;
        public boolean includeWorkSchedule = false;
        public boolean includeJobNotes = false;
        public boolean includeItemNotes = false;
        public boolean includeLabels = false;
        public boolean includeReminderDetails = false;
        public boolean includePrices = false;
        public boolean includeTimeSheet = false;
        public boolean includeTimeCosts = false;
        public boolean includeFiles = true;
        public boolean includePhotos = true;
    }

    // ---------------------------------------------------
    // Logo/name Title Section
    // ---------------------------------------------------

    public static void addTitleBlock(Context context,
                                     JobReportData.JobHeader jobHeader, dd pdfWriter, j pdfDoc, ao pdfCb,
                                     com.lowagie.text.b.c pdfCs) {
        try {

            // Null name or details become "" so split and string joins below cannot throw.
            // Splitting "" yields one empty line, which keeps the loops harmless.
            if (jobHeader.name == null) jobHeader.name = "";
            if (jobHeader.details == null) jobHeader.details = "";

            // w ends as the largest f() value over every line of the right-hand text. The name
            // lines count only when a logo takes the left cell, because without a logo the name
            // goes on the left instead.
            float w = 0;
            if (jobHeader.logo != null ) {
                String[] qamaposti = jobHeader.name.split("\n");
                for (int i = 0; i < qamaposti.length; i++) {
                    g pchunk = new g(qamaposti[i], PdfUtils.subtitleFont);
                    if (w < pchunk.f()) w = pchunk.f();
                }
            }

            String[] qamaposti = jobHeader.details.split("\n");
            for (int i = 0; i < qamaposti.length; i++) {
                g pchunk = new g(qamaposti[i], PdfUtils.smallFont);
                if (w < pchunk.f()) w = pchunk.f();
            }
            ab s = pdfWriter.b("art");
            bx pcell = new bx();
            // Padding from an empty cell's f() and h(), plus 4, is added so the right column is
            // wider than its longest line. For example, a widest line of 150 with both values at 2
            // gives w = 158.
            final float addition = pcell.f() + pcell.h() + 4;
            w = w + addition;
            ca pltbl = new ca(2);
            pltbl.b(100f);
            // Second weight is w. First is whatever remains of s.e(), so the left cell gets the
            // rest of the width.
            pltbl.a(new float[]{s.e() - w, w});
            pltbl.g().f(0); // hide lines

            aa filsi = new aa();

            // Without a logo the left cell holds the name in titleFont, and the right cell holds
            // only the details. With a logo the name moves to the right, in subtitleFont, above
            // the details.
            if (jobHeader.logo == null) {
                pcell = new bx(new aa(new g(jobHeader.name, PdfUtils.titleFont)));
                pcell.f(0);
                pltbl.a(pcell);
            } else {
                pcell = new bx(jobHeader.logo, false);
                pcell.f(0);
                pltbl.a(pcell);

                // g.a is appended after the name so the details that follow start on their own
                // line.
                filsi.add(new g(jobHeader.name + g.a, PdfUtils.subtitleFont));
            }


            filsi.add(new g(jobHeader.details, PdfUtils.smallFont));

            pcell = new bx(filsi);
            pcell.f(0);
            pcell.a(0f, 1.35f);

            pltbl.a(pcell);
            pdfDoc.a(pltbl);


        } catch (k de) {
            de.printStackTrace();
        }
    }

    // ---------------------------------------------------
    // Synopsis of this job - name, etc.
    // ---------------------------------------------------

    public static void addJobSummary(Context context, j pdfDoc, Long jobId) {
        try {
            // SYNOPSIS
            ca pltbl = new ca(3);
            pltbl.c(30f);
            pltbl.b(100f);
            // Three equal weights. Each label/value pair is added by addLabelValue across this row
            // layout.
            pltbl.a(new float[]{1, 1, 1});
            pltbl.b(1);
            JobReportData.JobDetails jobDetails = JobReportData.getJobDetails(context, jobId);
            final JobReportData.JobDetails jd = jobDetails;

            PdfUtils.addTitle("Job Summary", pltbl, 1, 3);

            // labels and values are parallel lists, so values needs at least as many entries as
            // labels.
            for (int i = 0; i < jd.labels.size(); i++) {
                PdfUtils.addLabelValue(pltbl, jd.labels.get(i) + ":", jd.values.get(i), true);
            }

            pltbl.E();
            pdfDoc.a(pltbl);

        } catch (k de) {
            de.printStackTrace();
        }
    }

    // ---------------------------------------------------
    // Job Description
    // ---------------------------------------------------

    public static ArrayList<ArrayList<s>> addDescriptionSection(Context context,
                                                                 j pdfDoc, Long jobId, ExportOptions options) {
        ArrayList<ArrayList<s>> fileSections = new ArrayList<>();
        try {
            // DESCRIPTION
            ca pltbl = new ca(1);
            pltbl.c(30f);
            pltbl.b(100f);

            pltbl.a(new float[]{1});
            pltbl.b(1);

            JobReportData.JobDescription jobDescription = JobReportData.getJobDescription(context, jobId);

            final JobReportData.JobDescription jd = jobDescription;

            PdfUtils.addHeading("Job Description", pltbl, 1);

            // When files and photos are both off, no file lookup runs and jfiles stays null.
            // needstop is then false, so addFiles is never reached with null.
            final ArrayList<s> jfiles;
            final boolean needstop;
            if (!options.includeFiles && !options.includePhotos) {
                jfiles = null;
                needstop = false;
            } else {
                jfiles = JobReportData.getJobFiles(context, jobId, options);
                // needstop follows includeFiles only. With photos on and files off, files are
                // still collected into fileSections for the pictures section but are not listed
                // under the description.
                needstop = options.includeFiles && jfiles.size() > 0;
                if (jfiles.size() > 0) {
                    fileSections.add(jfiles);
                }
            }
            // only list files if option for files is enabled.

            PdfUtils.addTextCell(TextUtils.isEmpty(jd.description) ? "(No job description)" : jd.description, pltbl, needstop);

            if (needstop) {
                PdfUtils.addFiles(pltbl, jfiles);
            }

            pdfDoc.a(pltbl);
        } catch (k de) {
            de.printStackTrace();
        }
        // Empty when there are no files or the option is off. The caller passes this to
        // addPicturesSection.
        return fileSections;
    }

    // ---------------------------------------------------
    // Clients and Locations
    // ---------------------------------------------------

    public static void addClientsLocationsSection(Context context, j pdfDoc, Long jobId) {
        try {
            // CONTACTS AND LOCATIONS
            ca pltbl = new ca(2);
            pltbl.c(30f);
            pltbl.b(100f);

            // Weights 1 and 2 give locations twice the width of clients. The two headings are
            // added first, then the two list cells, in the same order, so each list sits under its
            // heading.
            pltbl.a(new float[]{1, 2});
            pltbl.b(1);

            JobReportData.ContactsSummary cs =
                    JobReportData.getContacts(context, jobId);
            JobReportData.LocationsSummary ls =
                    JobReportData.getLocations(context, jobId);

            final JobReportData.ContactsSummary contr = cs;
            // Plural only when there is more than one. A count of zero reads as the singular
            // "Client".
            PdfUtils.addHeading("Client" +
                    (contr.contactCount > 1 ? "s" : ""), pltbl, 1);

            final JobReportData.LocationsSummary locr = ls;
            PdfUtils.addHeading("Location" +
                    (locr.locationCount > 1 ? "s" : ""), pltbl, 1);
            PdfUtils.addListCell(pltbl, contr.contactNames);
            PdfUtils.addListCell(pltbl, locr.locations);
            pdfDoc.a(pltbl);

        } catch (k de) {
            de.printStackTrace();
        }
    }

    // ---------------------------------------------------
    // Schedule
    // ---------------------------------------------------

    public static void addScheduleSection(Context context,
                                          j pdfDoc, Long jobId, ExportOptions options) {
        try {

            ca pltbl;

            // CALENDAR
            if (options.includeEvents) {

                JobReportData.EventsReport eventsReport = JobReportData.getEvents(context, jobId);

                pltbl = new ca(3);
                pltbl.c(30f);
                pltbl.b(100f);
                // Three cells are added per entry, in the order of the three column headers, so
                // every entry fills exactly one row.
                pltbl.a(new float[]{4, 2.5f, 4});
                pltbl.b(2); // 2 - header rows

                PdfUtils.addTitle("When", pltbl, 1, 3);
                PdfUtils.addColumnHeader("Date and Time", pltbl, 1, PdfUtils.valueFont);
                PdfUtils.addColumnHeader("Repeats", pltbl, 1, PdfUtils.valueFont);
                PdfUtils.addColumnHeader("Event Description", pltbl, 1, PdfUtils.valueFont);

                for (int i = 0; i < eventsReport.entries.size(); i++) {
                    PdfUtils.addCell(eventsReport.entries.get(i).title, pltbl);
                    PdfUtils.addCell(eventsReport.entries.get(i).location, pltbl);
                    PdfUtils.addCell(eventsReport.entries.get(i).timing, pltbl);
                }
                pdfDoc.a(pltbl);
            }

            // WORK SCHEDULE
            if (options.includeWorkSchedule) {

                JobReportData.EventsReport scheduleReport = JobReportData.getWorkSchedule(context, jobId);


                final JobReportData.EventsReport report = scheduleReport;

                // Column list grows with the optional fields. The middle entry, 6, is always
                // present. Header cells and row cells below must be added in this same order:
                // description, date and time, who.
                ArrayList<Float> freports = new ArrayList<>();
                if (report.hasDescription)
                    freports.add(4f); // wide description
                freports.add(6f);
                if (report.hasWho)
                    freports.add(2f); // who/scheduler

                pltbl = new ca(freports.size());
                // Value is halved when the events block has just been written above it.
                pltbl.c(options.includeEvents ? 15f : 30f);
                pltbl.b(100f);

                float[] ffreports = new float[freports.size()];
                for (int i = 0; i < ffreports.length; i++) {
                    ffreports[i] = freports.get(i);
                }

                pltbl.a(ffreports);
                // With only the date column there are no column headers, so only the title row
                // counts as a header.
                pltbl.b(ffreports.length > 1 ? 2 : 1); // 2 - header rows

                PdfUtils.addTitle("Work Schedule", pltbl, 1, freports.size());
                if (freports.size() > 1) {
                    if (report.hasDescription)
                        PdfUtils.addColumnHeader("Description", pltbl, 1, PdfUtils.valueFont);
                    PdfUtils.addColumnHeader("Date and Time", pltbl, 1, PdfUtils.valueFont);
                    if (report.hasWho)
                        PdfUtils.addColumnHeader("Who", pltbl, 1, PdfUtils.valueFont);
                }

                for (int i = 0; i < report.entries.size(); i++) {
                    JobReportData.EventEntry re = report.entries.get(i);
                    if (report.hasDescription) {
                        // Top-level entries are labelled "Job schedule" instead of their own
                        // description.
                        String wide = re.isTopLevel ? "Job schedule" : re.description;
                        // truncate long descriptions
                        if (wide != null && wide.length() > 40)
                            wide = wide.substring(0, 37) + "...";

                        PdfUtils.addCell(wide, pltbl);
                    }

                    PdfUtils.addCell(re.timing, pltbl);
                    if (report.hasWho) {
                        // Comma-separated names are stacked one per line. A null who becomes an
                        // empty cell.
                        PdfUtils.addCell(AppUtils.valueOrDefault(re.who, "").
                                replace(", ", "\n"), pltbl);
                    }
                }
                pdfDoc.a(pltbl);

            }
        } catch (k de) {
            de.printStackTrace();
        }
    }

    // ---------------------------------------------------
    // Job Notes
    // ---------------------------------------------------

    public static ArrayList<ArrayList<s>> addJobNotesSection(Context context,
                                                             j pdfDoc, Long jobId, ExportOptions options) {
        ArrayList<ArrayList<s>> fileSections = new ArrayList<>();
        // Nothing is written and an empty list is returned when job notes are off. In that case
        // note files are not collected for the pictures section either.
        if (!options.includeJobNotes)
            return fileSections;

        JobReportData.NotesReport notesReport = JobReportData.getJobNotes(context, jobId);
        try {
            ca pltbl = new ca(2);
            pltbl.c(30f);
            pltbl.b(100f);
            pltbl.a(new float[]{1.3f, 5});
            pltbl.b(2); // 2 - header rows

            PdfUtils.addTitle("Job Notes", pltbl, 1, 2);
            PdfUtils.addColumnHeader("Created", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addColumnHeader("Note", pltbl, 1, PdfUtils.valueFont);
            // ifiles is overwritten for each note. It is read only in the same pass that assigned
            // it, because displayfiles is true only after a fresh lookup.
            ArrayList<s> ifiles = null;
            for (int i = 0; i < notesReport.notes.size(); i++) {
                JobReportData.NoteEntry ne = notesReport.notes.get(i);
                boolean displayfiles;

                if (!options.includeFiles && !options.includePhotos)
                    displayfiles = false;
                else {
                    ifiles = JobReportData.getNoteFiles(context,
                            ne.id, options);

                    // Files are listed under a note only when includeFiles is on. Photo-only
                    // exports still add the note's files to fileSections.
                    displayfiles = options.includeFiles && ifiles.size() > 0;

                    if (ifiles.size() > 0)
                        fileSections.add(ifiles);
                }
                // The created cell and the note cell both receive displayfiles, so they match the
                // files row added below them.
                PdfUtils.addAlignedCell(ne.createdText, pltbl, 1, displayfiles);
                PdfUtils.addTextCell(ne.text, pltbl, displayfiles);

                if (displayfiles) {
                    PdfUtils.addFiles(pltbl, ifiles);
                }
            }
            pdfDoc.a(pltbl);
        } catch (k de) {
            de.printStackTrace();
        }
        return fileSections;
    }

    // ---------------------------------------------------
    // Reminders
    // ---------------------------------------------------

    public static void addRemindersSection(Context context,
                                           j pdfDoc, Long jobId, ExportOptions options) {
        // Priority labels are read before the early return. te.priority must be a valid index into
        // this array; 0 or less shows no label.
        String[] priority = context.getResources().getStringArray(R.array.priority_labels);

        if (!options.includeLabels && !options.includeReminderDetails)
            return;

        ca pltbl;
        final JobReportData.TasksReport treport =
                JobReportData.getTasks(context, jobId,
                        options.includeLabels, options.includeReminderDetails);

        // This setting decides whether the priority column comes before the due column. The weight
        // arrays, header order and cell order below all swap together.
        final boolean reversedates = etbDashTasks.isPriorityFirst(context);

        try {
            pltbl = new ca(treport.hasWho ? 6 : 5);
            pltbl.c(30f);
            pltbl.b(100f);
            pltbl.b(2); // 2 - header rows

            ArrayList<Float> freports = new ArrayList<>();
            freports.add(1f);

            // Six weights with the who column and five without. These must agree with the column
            // count in the constructor and with the titles span.
            if (treport.hasWho)
                pltbl.a(reversedates ? new float[]{1, 2, 7, 13, 5, 5} :
                        new float[]{1, 7, 2, 13, 5, 5});
            else pltbl.a(reversedates ? new float[]{1, 2, 7, 17, 6} :
                    new float[]{1, 7, 2, 17, 6});

            PdfUtils.addTitle("Reminders", pltbl, 1, treport.hasWho ? 6 : 5);

            // The "3" header and the "3" on completed rows use different fonts.
            PdfUtils.addColumnHeader("3", pltbl, 1, PdfUtils.footerFont);
            PdfUtils.addColumnHeader(reversedates ? "Prio" : "Due", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addColumnHeader(reversedates ? "Due" : "Prio", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addColumnHeader("Description", pltbl, 1, PdfUtils.valueFont);
            if (treport.hasWho) PdfUtils.addColumnHeader("Who", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addColumnHeader("Labels", pltbl, 1, PdfUtils.valueFont);


            for (int i = 0; i < treport.tasks.size(); i++) {
                JobReportData.TaskEntry te = treport.tasks.get(i);

                PdfUtils.addValueCellWithFont(te.completed ? "3" : "", pltbl, 1, PdfUtils.headerFont);
                // Only positive priorities are looked up. A priority of 0 shows an empty cell.
                String priostr = te.priority > 0 ?
                        priority[te.priority] : "";

                if (reversedates) {
                    PdfUtils.addValueCell(priostr, pltbl, 1);
                    PdfUtils.addValueCell(te.dueText, pltbl, 1);
                } else {
                    PdfUtils.addValueCell(te.dueText, pltbl, 1);
                    PdfUtils.addValueCell(priostr, pltbl, 1);
                }

                String title = "";
                // Top-level tasks and untitled tasks get no title prefix. Other titles over 40
                // characters are cut to 37 plus "..." and then followed by g.a.
                if (!te.isTopLevel &&
                        !TextUtils.isEmpty(te.title)) {
                    title = te.title;

                    // truncate long titles
                    if (title != null && title.length() > 40) {

                        title = title.substring(0, 37) + "...";
                    }
                    title += g.a;
                }

                // Description cell is the optional title, then the text or a placeholder, then the
                // notes after g.a when there are any.
                PdfUtils.addCell(title +
                        (TextUtils.isEmpty(te.text) ? "(No Reminder description)" : te.text) +
                        (TextUtils.isEmpty(te.notes) ? "" :
                                g.a + te.notes), pltbl);

                if (treport.hasWho) {
                    PdfUtils.addCell(AppUtils.valueOrDefault(te.who, "").
                            replace(", ", "\n"), pltbl);
                }

                PdfUtils.addCell(AppUtils.valueOrDefault(te.tags, "").
                        replace(", ", "\n"), pltbl);
            }
            pdfDoc.a(pltbl);

        } catch (k de) {
            de.printStackTrace();
        }
    }

    // ---------------------------------------------------
    // Job Prices
    // ---------------------------------------------------

    public static void addPricesSection(Context context, j pdfDoc, Long jobId, ExportOptions options) {
        if (!options.includePrices)
            return;

        JobReportData.CostSummary costAndProfit = JobReportData.getCostSummary(context, jobId);

        // The section is skipped entirely when there are no cost rows, so no empty table is
        // written.
        if (!costAndProfit.hasRows)
            return;

        try {
            ca pltbl;
                // COSTS

                pltbl = new ca(5);
                pltbl.c(30f);
                pltbl.b(100f);
            pltbl.a(new float[]{2, 1, 2, 2, 2});
            pltbl.b(2); // 2 - header rows

            PdfUtils.addTitle("Job Prices", pltbl, 1, 5);
            PdfUtils.addColumnHeader("Type", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addColumnHeader("Qty", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addColumnHeader("Cost", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addColumnHeader("Sell", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addColumnHeader("Profit", pltbl, 1, PdfUtils.valueFont);

            long totalCost = 0;
            long totalSell = 0;

            // Per-line profit is charge minus cost. For example, cost 1000 and charge 1500 show a
            // profit of 500. Both totals add up every line.
            for (int i = 0; i < costAndProfit.costLines.size(); i++) {
                JobReportData.CostLine line = costAndProfit.costLines.get(i);

                PdfUtils.addValueCell(AppUtils.itemTypeLabel(line.type), pltbl, 0);
                PdfUtils.addValueCell(CurrencyFormat.format(line.units), pltbl, 1);
                PdfUtils.addValueCell(CurrencyFormat.format(line.costTotal), pltbl, 2);
                PdfUtils.addValueCell(CurrencyFormat.format(line.chargeTotal), pltbl, 2);
                PdfUtils.addValueCell(CurrencyFormat.format(line.chargeTotal - line.costTotal), pltbl, 2);
                totalCost += line.costTotal;
                totalSell += line.chargeTotal;
            }

            // Totals appear only when there are at least two lines. The blank cell plus a label
            // cell spanning 2 fill the Type and Qty columns, so the totals line up under Cost,
            // Sell and Profit.
            if (costAndProfit.costLines.size() > 1) {
                PdfUtils.addSpannedCell("", pltbl, 1, PdfUtils.valueFont, 1, false);
                PdfUtils.addSpannedCell("Totals:   ", pltbl, 2, PdfUtils.valueFont, 1, false);

                PdfUtils.addValueCellWithFont(CurrencyFormat.format(totalCost), pltbl, 2, PdfUtils.smallBoldFont);
                PdfUtils.addValueCellWithFont(CurrencyFormat.format(totalSell), pltbl, 2, PdfUtils.smallBoldFont);
                PdfUtils.addValueCellWithFont(CurrencyFormat.format(totalSell - totalCost), pltbl, 2, PdfUtils.smallBoldFont);
            }

            pdfDoc.a(pltbl);

        } catch (k de) {
            de.printStackTrace();
        }
    }

    // ---------------------------------------------------
    // Job Items Cost and Profit
    // ---------------------------------------------------

    public static ArrayList<ArrayList<s>> addJobItemsSection(Context context, j pdfDoc, Long jobId, ExportOptions options) {
        ArrayList<ArrayList<s>> fileSections = new ArrayList<>();

        // Nothing is written and an empty list is returned when the job has no items.
        JobReportData.JobItemsReport report = JobReportData.getJobItems(context, jobId);

        if (!report.hasItems)
            return fileSections;

        // This changes showPrices on the report object itself, so every later check in this method
        // follows the option.
        if (!options.includePrices) report.showPrices = false; // don't show prices

        ca pltbl;

        try {

            // Column order is type, one column per field name, optional qty, description (7),
            // optional who and labels, then three price columns. Headers and cells below follow
            // the same order.
            ArrayList<Float> freports =  new ArrayList<>();
            freports.add(2f); // item type

            for (int i = 0; i < report.fieldNames.size(); i++) {
                freports.add(2.5f);
            }

            if (report.hasUnits) freports.add(1.5f);
            freports.add(7f);
            if (report.hasWho) freports.add(2.5f);
            if (report.hasTags) freports.add(2.5f);
            if (report.showPrices) {
                freports.add(2.25f);
                freports.add(2.25f);
                freports.add(2.25f);
            }

            pltbl = new ca(freports.size());
            pltbl.c(30f);
            pltbl.b(100f);

            float[] ffreports = new float[freports.size()];
            for (int i = 0; i < ffreports.length; i++) {
                ffreports[i] = freports.get(i);
            }
            pltbl.a(ffreports);
            pltbl.b(2); // 2 - header rows

            PdfUtils.addTitle("Job Items", pltbl, 1, freports.size());
            PdfUtils.addColumnHeader("Type", pltbl, 1, PdfUtils.valueFont);

            for (String gfields : report.fieldNames) {
                PdfUtils.addColumnHeader(gfields, pltbl, 1, PdfUtils.valueFont);
            }

            if (report.hasUnits)
                PdfUtils.addColumnHeader("Qty", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addColumnHeader("Description", pltbl, 1, PdfUtils.valueFont);

            if (report.hasWho)
                PdfUtils.addColumnHeader("Who", pltbl, 1, PdfUtils.valueFont);
            if (report.hasTags)
                PdfUtils.addColumnHeader("Labels", pltbl, 1, PdfUtils.valueFont);
            if (report.showPrices) {
                PdfUtils.addColumnHeader("Cost", pltbl, 1, PdfUtils.valueFont);
                PdfUtils.addColumnHeader("Sell", pltbl, 1, PdfUtils.valueFont);
                PdfUtils.addColumnHeader("Profit", pltbl, 1, PdfUtils.valueFont);
            }

            long totalCost = 0;
            long totalProfit = 0;
            long totalSell = totalProfit;

            ArrayList<s> ifiles = null;
            for (int i = 0; i < report.items.size(); i++) {

                JobReportData.JobItem item = report.items.get(i);

                boolean displayfiles;
                // Top-level items are shown only when prices are shown and the item has a non-zero
                // cost or charge. They never carry files, who or labels.
                if (item.isTopLevel) {
                    // a top-level item is listed only when it carries a price
                    if (!report.showPrices ||
                            (item.costTotal == 0 && item.chargeTotal == 0))
                        continue;
                    if (item.description != null &&
                            item.description.length() > 40) {
                        item.description = item.description.substring(0, 37) + "...";
                    }

                    item.tags = null;
                    item.who = null;
                    displayfiles = false;
                } else if (!options.includeFiles && !options.includePhotos) {
                    displayfiles = false;
                } else {
                    ifiles = JobReportData.getItemFiles(context,
                            item.id, options);

                    // As with notes, files are listed only with includeFiles on, but photo-only
                    // exports still collect them for the pictures section.
                    displayfiles = options.includeFiles && ifiles.size() > 0;
                    if (ifiles.size() > 0)
                        fileSections.add(ifiles);
                }

                PdfUtils.addAlignedCell(AppUtils.itemTypeLabel(item.type), pltbl, 0, displayfiles);

                // One cell per field name. Items with fewer values get empty cells so the row
                // stays aligned with the header.
                for (int f = 0; f < report.fieldNames.size(); f++) {
                    if (f < item.values.size())
                        PdfUtils.addAlignedCell(item.values.get(f), pltbl, 1, displayfiles);
                    else PdfUtils.addAlignedCell("", pltbl, 1, displayfiles);
                }

                if (report.hasUnits)
                    PdfUtils.addAlignedCell(item.units == 0 ? "" : CurrencyFormat.format(item.units), pltbl, 1, displayfiles);

                if (TextUtils.isEmpty(item.description))
                    item.description = "(No description. Multi media/file only.)";

                // Type 2 items are shown in bold and all other types in the regular small font.
                bx pcell = new bx(new aa(
                        new g(item.description, item.type != 2 ? PdfUtils.smallFont :
                                PdfUtils.smallBoldFont)));
                // indent by nesting level, at most 10 steps
                long ind = item.indentation - 1;
                if (ind < 0) ind = 0;
                if (ind > 10) ind = 10;

                pcell.a(pcell.g() + ind * 6);
                if (displayfiles)
                    pcell.p(0.1f);

                pltbl.a(pcell);

                if (report.hasWho) {

                    // The who column is filled only for type 3 items. Other types get an empty
                    // cell.
                    if (item.type != 3)
                        item.who = "";
                    PdfUtils.addTextCell(AppUtils.valueOrDefault(item.who, "").
                            replace(", ", "\n"), pltbl, displayfiles);
                }

                if (report.hasTags) {

                    PdfUtils.addTextCell(AppUtils.valueOrDefault(item.tags, "").
                            replace(", ", "\n"), pltbl, displayfiles);
                }

                if (report.showPrices) {
                    PdfUtils.addAlignedCell(CurrencyFormat.format(item.costTotal), pltbl, 2, displayfiles);
                    PdfUtils.addAlignedCell(CurrencyFormat.format(item.chargeTotal), pltbl, 2, displayfiles);
                    PdfUtils.addAlignedCell(CurrencyFormat.format(item.chargeTotal - item.costTotal), pltbl, 2, displayfiles);

                    totalCost += item.costTotal;
                    totalProfit += item.chargeTotal;
                }

                if (displayfiles) {
                    PdfUtils.addFiles(pltbl, ifiles);
                }
            }

            if (report.showPrices && report.items.size() > 1) {
                // Label spans every column except the last three, so the three totals line up
                // under Cost, Sell and Profit.
                PdfUtils.addSpannedCell("Totals:", pltbl, 2, PdfUtils.valueFont, freports.size() - 3, false);

                totalSell = totalProfit - totalCost;
                PdfUtils.addValueCellWithFont(CurrencyFormat.format(totalCost), pltbl, 2, PdfUtils.smallBoldFont);
                PdfUtils.addValueCellWithFont(CurrencyFormat.format(totalProfit), pltbl, 2, PdfUtils.smallBoldFont);
                PdfUtils.addValueCellWithFont(CurrencyFormat.format(totalSell), pltbl, 2, PdfUtils.smallBoldFont);
            }

            pdfDoc.a(pltbl);

        } catch (k de) {
            de.printStackTrace();
        }
        return fileSections;
    }

    // ---------------------------------------------------
    // Itemized Notes
    // ---------------------------------------------------

    public static void addItemNotesSection(Context context,
                                           j pdfDoc, Long jobId, ExportOptions options) {
        if (!options.includeItemNotes)
            return;

        JobReportData.TaskNotesReport itemReport = JobReportData.getItemNotes(context, jobId);

        try {

            ca pltbl = new ca(3);
            pltbl.c(30f);
            pltbl.b(100f);
            // Narrow first column holds the completion mark. Its "o" header matches the "o" used
            // for not-completed rows.
            pltbl.a(new float[]{0.2f,1.3f,5});
            pltbl.b(2); // 2 - header rows
            PdfUtils.addTitle("Job Item Notes", pltbl, 1, 3);

            PdfUtils.addColumnHeader("o", pltbl, 1, PdfUtils.footerFont);
            PdfUtils.addColumnHeader("Created", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addColumnHeader("Note", pltbl, 1, PdfUtils.valueFont);

            for (int i = 0; i < itemReport.notes.size(); i++) {

                JobReportData.TaskNote note =
                        itemReport.notes.get(i);

                // completed 1 shows "3", completed 0 shows "o", and any other value leaves the
                // cell empty.
                PdfUtils.addValueCellWithFont(note.completed == 1 ? "3" : note.completed == 0 ? "o" : "", pltbl, 1, PdfUtils.headerFont);
                PdfUtils.addValueCell(note.dateText, pltbl, 1);
                String title = "";
                if (!TextUtils.isEmpty(note.title)) {
                    // Titles over 120 characters are cut to 117 plus "...", making 120 in total.
                    title = note.title.length() > 120 ?
                            note.title.substring(0, 117) + "..." :
                            note.title;
                    title += g.a;
                }
                PdfUtils.addCell(title +
                        note.text, pltbl);
            }
            pdfDoc.a(pltbl);

        } catch (k de) {
            de.printStackTrace();
        }
    }

    // ---------------------------------------------------
    // Time & Mileage
    // ---------------------------------------------------

    public static void addTimeMileageSection(Context context, j pdfDoc, Long jobId, ExportOptions options) {

        if (!options.includeTimeSheet)
            return;

        String munit;

        JobReportData.NumbersReport timeNumbers =
                JobReportData.getTimeAndMileage(context, jobId);

        // showCosts is cleared on the report object itself when time costs are off. Columns, cells
        // and totals all follow this flag.
        if (!options.includeTimeCosts)
            timeNumbers.showCosts = false;

        ca pltbl;

        final JobReportData.NumbersReport treport = timeNumbers;
        munit = AppUtils.mileageUnit(context);
        try {

            ArrayList<Float> freports =  new ArrayList<>();

            // Column order is date, description, optional who/vehicle, optional from and to, time,
            // mileage when both are present, then three cost columns. Description loses 1.7 of
            // width when time and mileage both take a column.
            freports.add(2.9f);

            freports.add(7f -
                    ((treport.hasTime && treport.hasMileage) ? 1.7f : 0f));

            if (treport.hasWho || treport.hasVehicle)
                freports.add(3.3f);
            if (treport.showFromTo) {
                freports.add(2.3f);
                freports.add(2.3f);
            }

            // When only one of time or mileage is present it gets 2.2 as the single value column.
            // When both are present time gets 1.7 and mileage 2.2.
            freports.add((!treport.hasTime || !treport.hasMileage) ? 2.2f : 1.7f);

            if (treport.hasTime && treport.hasMileage) freports.add(2.2f);

            if (treport.showCosts) {
                freports.add(2.25f);
                freports.add(2.25f);
                freports.add(2.25f);
            }
            pltbl = new ca(freports.size());
            pltbl.c(50f);
            pltbl.b(100f);

            float[] ffreports = new float[freports.size()];
            for (int i = 0; i < ffreports.length; i++) {
                ffreports[i] = freports.get(i);
            }
            pltbl.a(ffreports);

            pltbl.b(2); // 2 - header rows

            PdfUtils.addTitle("Time and Mileage", pltbl, 1, freports.size());

            PdfUtils.addColumnHeader("Date", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addColumnHeader("Description/Notes", pltbl, 1, PdfUtils.valueFont);
            if (treport.hasWho || treport.hasVehicle)
                PdfUtils.addColumnHeader("Who/Vehicle", pltbl, 1, PdfUtils.valueFont);
            if (treport.showFromTo) {
                PdfUtils.addColumnHeader("From", pltbl, 1, PdfUtils.valueFont);
                PdfUtils.addColumnHeader("To", pltbl, 1, PdfUtils.valueFont);
            }
            if (treport.hasTime)
                PdfUtils.addColumnHeader("Time", pltbl, 1, PdfUtils.valueFont);
            if (treport.hasMileage)
                PdfUtils.addColumnHeader("Mileage", pltbl, 1, PdfUtils.valueFont);

            if (treport.showCosts) {
                PdfUtils.addColumnHeader("Cost", pltbl, 1, PdfUtils.valueFont);
                PdfUtils.addColumnHeader("Sell", pltbl, 1, PdfUtils.valueFont);
                PdfUtils.addColumnHeader("Profit", pltbl, 1, PdfUtils.valueFont);
            }

            long totalTimeCost = 0;
            long totalTimeCharge = 0;
            long totalDuration = 0;
            long totalMileage = 0;
            long totalVehicleCost = 0;
            long totalVehicleCharge = 0;

            for (int i = 0; i < treport.entries.size(); i++) {

                JobReportData.NumberEntry daysText = treport.entries.get(i);

                // Date and description cells span two rows when an entry has both a duration and
                // units. The duration row is written first, then the units row, and each fills the
                // remaining columns.
                PdfUtils.addGridCell(DateUtils.formatDateTime(context, daysText.startDate,
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR),
                        pltbl, 1, 4, PdfUtils.smallFont, 1,
                        (daysText.hasDuration && daysText.hasUnits) ? 2 : 1, true);

                // the title is shown only as a prefix of a description
                String title = "";
                // The title is used only as a prefix before a description. An entry with a title
                // but no description gets an empty cell. Top-level entries never show a title.
                if (!daysText.isTopLevel && !TextUtils.isEmpty(daysText.title)) {
                    String shortTitle = daysText.title;
                    if (shortTitle != null && shortTitle.length() > 40)
                        shortTitle = shortTitle.substring(0, 37) + "...";
                    if (!TextUtils.isEmpty(daysText.description))
                        title = shortTitle + g.a;
                }

                if (!TextUtils.isEmpty(daysText.description))
                    title += daysText.description;

                PdfUtils.addGridCell(title, pltbl, 0, 4, PdfUtils.smallFont,
                        1, (daysText.hasDuration && daysText.hasUnits) ? 2 : 1, true);

                if (daysText.hasDuration) {

                    if (treport.hasWho || treport.hasVehicle) {
                        PdfUtils.addCell(AppUtils.valueOrDefault(daysText.who, "").
                                replace(", ", "\n"), pltbl);
                    }

                    if (treport.showFromTo) {
                        String localStartTime = "", localEndTime = "";
                        if (!daysText.startAllDay) {
                            localStartTime = DateUtils.formatDateTime(context, daysText.startDate, DateUtils.FORMAT_SHOW_TIME);
                            localEndTime = DateUtils.formatDateTime(context, daysText.finishDate, DateUtils.FORMAT_SHOW_TIME);
                        }

                        PdfUtils.addValueCell(localStartTime, pltbl, 1);
                        PdfUtils.addValueCell(localEndTime, pltbl, 1);
                    }

                    PdfUtils.addValueCell(TimeDuration.formatDurationUnwrapped(daysText.duration), pltbl, 1);
                    totalDuration += daysText.duration;

                    // On the duration row the mileage column is left empty.
                    if (treport.hasMileage) {
                        PdfUtils.addValueCell("", pltbl, 1);
                    }

                    if (treport.showCosts) {
                        PdfUtils.addValueCell(CurrencyFormat.format(daysText.durationCost), pltbl, 2);
                        PdfUtils.addValueCell(CurrencyFormat.format(daysText.durationCharge), pltbl, 2);
                        PdfUtils.addValueCell(CurrencyFormat.format(daysText.durationCharge - daysText.durationCost), pltbl, 2);
                        totalTimeCost += daysText.durationCost;
                        totalTimeCharge += daysText.durationCharge;
                    }
                }
                if (daysText.hasDuration && daysText.hasUnits) {
                }

                if (daysText.hasUnits) {

                    if (treport.hasWho || treport.hasVehicle) {
                        // On the units row the who/vehicle column shows tags. Null tags show as
                        // empty.
                        PdfUtils.addValueCell(daysText.tags == null ? "" : daysText.tags, pltbl, 0);
                    }

                    if (treport.showFromTo) {
                        // From and to readings are shown only when both are non-zero, each
                        // followed by the mileage unit.
                        PdfUtils.addValueCell(daysText.startCount == 0 || daysText.finishCount == 0 ? "" :
                                daysText.startCount + munit, pltbl, 1);
                        PdfUtils.addValueCell(daysText.startCount == 0 || daysText.finishCount == 0 ? "" :
                                daysText.finishCount + munit, pltbl, 1);
                    }
                    // On the units row the time column is left empty.
                    if (treport.hasTime) {
                        PdfUtils.addValueCell("", pltbl, 1);
                    }

                    PdfUtils.addValueCell(daysText.units + "", pltbl, 1);
                    totalMileage += daysText.units;

                    if (treport.showCosts) {
                        PdfUtils.addValueCell(CurrencyFormat.format(daysText.cost), pltbl, 2);
                        PdfUtils.addValueCell(CurrencyFormat.format(daysText.charge), pltbl, 2);
                        PdfUtils.addValueCell(CurrencyFormat.format(daysText.charge - daysText.cost), pltbl, 2);
                        totalVehicleCost += daysText.cost;
                        totalVehicleCharge += daysText.charge;

                    }
                }
            }

            if (treport.entries.size() > 1) {

                // gap is the column count before the value columns. For example, with costs, time
                // and mileage and no optional columns there are 7 columns, gap = 7 − (3 + 2) = 2,
                // so the label covers date and description.
                int gap = (treport.showCosts ? 3 : 0);
                gap += treport.hasTime && treport.hasMileage ? 2 : 1;
                gap = freports.size() - gap;

                if (treport.hasTime) {
                    // Time totals go under the time column. The mileage column, when present, gets
                    // an empty cell, followed by cost totals.
                    PdfUtils.addGridCell("Time totals:", pltbl, 2, 5, PdfUtils.valueFont,
                            gap, 1, false);
                    PdfUtils.addValueCellWithFont(TimeDuration.formatDurationUnwrapped(totalDuration), pltbl, 1, PdfUtils.smallBoldFont);
                    if (treport.hasMileage)
                        PdfUtils.addValueCell("", pltbl, 1);
                    if (treport.showCosts) {

                        PdfUtils.addValueCellWithFont(CurrencyFormat.format(totalTimeCost), pltbl, 2, PdfUtils.smallBoldFont);
                        PdfUtils.addValueCellWithFont(CurrencyFormat.format(totalTimeCharge), pltbl, 2, PdfUtils.smallBoldFont);
                        PdfUtils.addValueCellWithFont(CurrencyFormat.format(totalTimeCharge - totalTimeCost), pltbl, 2, PdfUtils.smallBoldFont);

                    }
                }

                if (treport.hasMileage) {
                    // Mileage totals put an empty cell under time first, when time is present, so
                    // the total sits under the mileage column.
                    PdfUtils.addGridCell("Mileage totals:", pltbl, 2, 5, PdfUtils.valueFont, gap, 1, false);
                    if (treport.hasTime)
                        PdfUtils.addValueCell("", pltbl, 1);
                    PdfUtils.addValueCellWithFont(totalMileage + "", pltbl, 1, PdfUtils.smallBoldFont);
                    if (treport.showCosts) {
                        PdfUtils.addValueCellWithFont(CurrencyFormat.format(totalVehicleCost), pltbl, 2, PdfUtils.smallBoldFont);
                        PdfUtils.addValueCellWithFont(CurrencyFormat.format(totalVehicleCharge), pltbl, 2, PdfUtils.smallBoldFont);
                        PdfUtils.addValueCellWithFont(CurrencyFormat.format(totalVehicleCharge - totalVehicleCost), pltbl, 2, PdfUtils.smallBoldFont);
                    }
                }
            }

            // Combined totals appear only when costs, time and mileage are all shown, even with a
            // single entry. The label spans everything before the three cost columns.
            if (treport.showCosts && treport.hasTime && treport.hasMileage) {
                PdfUtils.addGridCell("Totals:", pltbl, 2, 4, PdfUtils.valueFont, freports.size() - 3, 1, false);
                PdfUtils.addValueCellWithFont(CurrencyFormat.format(totalTimeCost + totalVehicleCost), pltbl, 2, PdfUtils.smallBoldFont);
                PdfUtils.addValueCellWithFont(CurrencyFormat.format(totalTimeCharge + totalVehicleCharge), pltbl, 2, PdfUtils.smallBoldFont);
                PdfUtils.addValueCellWithFont(CurrencyFormat.format((totalTimeCharge + totalVehicleCharge) - totalTimeCost - totalVehicleCost), pltbl, 2, PdfUtils.smallBoldFont);
            }

            pdfDoc.a(pltbl);

        } catch (k de) {
            de.printStackTrace();
        }
    }


    public static void addPicturesSection(dd pdfWriter, j pdfDoc,
        ArrayList<ArrayList<s>> fileSections, ExportOptions options) {

        // Only photos count here. Files collected while includeFiles alone was on are not drawn.
        if (!options.includePhotos)
            return;

        int sumfiles = 0;


        for (ArrayList<s> cellImages : fileSections) {
            sumfiles += cellImages.size();
        }

        // Section is skipped when no group has any file, so no empty table is written.
        if (sumfiles == 0)
            return;

        try {
            ca pltbl;

            pltbl = new ca(2);
            pltbl.c(30f);
            pltbl.b(100f);
            float[] ffreports = {1, 1};
            pltbl.a(ffreports);
            pltbl.b(1);

            PdfUtils.addTitle("All Pictures", pltbl, 1, 2);

            s cImage;
            bx pcell;

            ab artBox = pdfWriter.b("art");
            // Each image is sized to half the art box span minus 12. For example, a span of 540
            // gives 270 − 12 = 258 for both limits.
            Float pwidth = (artBox.y() -
                    artBox.x()) / 2;
            pwidth -= 12f;

            for (ArrayList<s> cellImages : fileSections) {
                for (s cImage1 : cellImages) {
                    cImage = s.a(cImage1);
                    cImage.d(pwidth
                            , pwidth);
                    pcell = new bx(cImage);
                    pcell.f(0);
                    pcell.c(6f);
                    pcell.d(6f);
                    pltbl.a(pcell);
                }
                // add filler so that every group fills whole rows of two
                if (cellImages.size() % 2 == 1) {
                    pcell = new bx();
                    pcell.f(0);
                    pcell.e(6f);
                    pltbl.a(pcell);
                }
            }
            pdfDoc.a(pltbl);
        } catch (k de) {
            de.printStackTrace();
        }
    }
}
