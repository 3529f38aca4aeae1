/*
 * Builds the sections of a job report PDF with the com.lowagie (iText-style) table API. Each
 * public static method adds one borderless or bordered PdfPTable to the shared Document, and
 * ExportOptions decides which sections, columns and images appear. The description, job notes and
 * job items sections return their loaded image groups, while the others return nothing. A caller
 * that wants the "All Pictures" gallery has to gather those returned groups and pass them to
 * addPicturesSection after the sections that produced them. Several methods write into the report
 * objects they load, such as clearing flags or cutting descriptions, so those objects carry the
 * changed values afterwards.
 */
package com.belvemex.onthejob.docs.pdf;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belvemex.onthejob.R;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.dashboard.etbDashTasks;
import com.belvemex.onthejob.CurrencyFormat;
import com.belvemex.onthejob.util.TimeDuration;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.util.ArrayList;

/**
 * Every section method reads its rows through JobReportData and appends one block to pdfDoc. Only
 * exception type DocumentException is caught: its stack trace is printed, that section is left out, and later
 * sections still run.
 */
public class JobPdfSections {


    /**
     * Flags read by the section methods, passed as one object to each of them. All default to
     * false except includeFiles and includePhotos. Images are loaded when either of those two is
     * on: includeFiles places a section's images inline under its row, and includePhotos lets
     * addPicturesSection build the gallery from the collected groups.
     */
    public static class ExportOptions {
        public boolean includeEvents = false;
        public boolean includeWorkSchedule = false;
        public boolean includeJobNotes = false;
        public boolean includeItemNotes = false;
        public boolean includeLabels = false;
        public boolean includeReminderDetails = false;
        /**
         * Read by addPricesSection to skip the whole section, and by addJobItemsSection, which
         * clears report.hasCost when this is false; that hides the cost columns and also drops
         * top-level items.
         */
        public boolean includePrices = false;
        public boolean includeTimeSheet = false;
        /**
         * Only matters when includeTimeSheet is on; when false, addTimeMileageSection clears
         * hasCostRows, which removes the three money columns and the combined totals row.
         */
        public boolean includeTimeCosts = false;
        public boolean includeFiles = true;
        public boolean includePhotos = true;
    }

    // ---------------------------------------------------
    // Logo/name Title Section
    // ---------------------------------------------------

    public static void addTitleBlock(Context context,
                                     JobReportData.JobHeader jobHeader, PdfWriter pdfWriter, Document pdfDoc, PdfContentByte pdfCb,
                                     com.lowagie.text.pdf.BaseFont pdfCs) {
        // Lays out a two-column, borderless header. The left cell holds either the logo image or,
        // with no logo, the job name in the title font. The right cell holds the details, preceded
        // by the name when a logo is present. The right column's weight is measured from the text
        // so it fits the widest line, and the left column takes what is left of the art box width.
        try {

            // Null name or details become "" so the split calls below and the Chunk constructors
            // get a string; this writes into the caller's JobHeader.
            if (jobHeader.name == null) jobHeader.name = "";
            if (jobHeader.details == null) jobHeader.details = "";

            // w ends as the largest getWidthPoint() value over every line of the right-hand text. The name
            // lines count only when a logo takes the left cell, because without a logo the name
            // goes on the left instead.
            float w = 0;
            if (jobHeader.logo != null ) {
                // Width is measured per line because each split part becomes its own Chunk, and
                // getWidthPoint() returns the width of that single-line text in the given font.
                String[] qamaposti = jobHeader.name.split("\n");
                for (int i = 0; i < qamaposti.length; i++) {
                    Chunk pchunk = new Chunk(qamaposti[i], PdfUtils.subtitleFont);
                    if (w < pchunk.getWidthPoint()) w = pchunk.getWidthPoint();
                }
            }

            // Details are always measured, in smallFont, the same font they are drawn with below,
            // so the measured width matches what is drawn.
            String[] qamaposti = jobHeader.details.split("\n");
            for (int i = 0; i < qamaposti.length; i++) {
                Chunk pchunk = new Chunk(qamaposti[i], PdfUtils.smallFont);
                if (w < pchunk.getWidthPoint()) w = pchunk.getWidthPoint();
            }
            // The writer needs an "art" box defined before this runs, since its width sets the
            // left column weight; addPicturesSection reads the same box.
            Rectangle s = pdfWriter.getBoxSize("art");
            // This empty cell is only used to read the default left and right padding; pcell is
            // replaced before any cell is added.
            PdfPCell pcell = new PdfPCell();
            // Padding from an empty cell's left and right padding, plus 4, is added so the right column is
            // wider than its longest line. For example, a widest line of 150 with both values at 2
            // gives w = 158.
            final float addition = pcell.getPaddingLeft() + pcell.getPaddingRight() + 4;
            w = w + addition;
            PdfPTable pltbl = new PdfPTable(2);
            // With 100 percent width the weights only set proportions, so s.getWidth() - w and w
            // share the full page width in that ratio.
            pltbl.setWidthPercentage(100f);
            // Second weight is w. First is whatever remains of s.getWidth(), so the left cell gets the
            // rest of the width.
            pltbl.setWidths(new float[]{s.getWidth() - w, w});
            // The default cell only affects cells the table builds itself; the cells added below
            // are built explicitly, which is why each one sets its own border to 0.
            pltbl.getDefaultCell().setBorder(0); // hide lines

            Phrase filsi = new Phrase();

            if (jobHeader.logo == null) {
                // Without a logo the name is the only left-cell content and uses titleFont; the
                // right cell then gets only the details.
                pcell = new PdfPCell(new Phrase(new Chunk(jobHeader.name, PdfUtils.titleFont)));
                pcell.setBorder(0);
                pltbl.addCell(pcell);
            } else {
                // The false argument keeps the image at its own size instead of scaling it to the
                // cell width.
                pcell = new PdfPCell(jobHeader.logo, false);
                pcell.setBorder(0);
                pltbl.addCell(pcell);

                // Chunk.NEWLINE is appended after the name so the details that follow start on their own
                // line.
                filsi.add(new Chunk(jobHeader.name + Chunk.NEWLINE, PdfUtils.subtitleFont));
            }


            // Details go in smallFont after the optional name, so the right cell reads name then
            // details when a logo is used.
            filsi.add(new Chunk(jobHeader.details, PdfUtils.smallFont));

            pcell = new PdfPCell(filsi);
            pcell.setBorder(0);
            // Line spacing is 0 fixed plus 1.35 times the font size, which spaces the multi-line
            // details evenly whatever font each chunk uses.
            pcell.setLeading(0f, 1.35f);

            pltbl.addCell(pcell);
            pdfDoc.add(pltbl);


        } catch (DocumentException de) {
            de.printStackTrace();
        }
    }

    // ---------------------------------------------------
    // Synopsis of this job - name, etc.
    // ---------------------------------------------------

    public static void addJobSummary(Context context, Document pdfDoc, Long jobId) {
        // Three equal columns, with a first row holding the "Job Summary" title; setHeaderRows(1)
        // repeats that row at the top of each page the table spills onto.
        try {
            // SYNOPSIS
            PdfPTable pltbl = new PdfPTable(3);
            pltbl.setSpacingBefore(30f);
            pltbl.setWidthPercentage(100f);
            pltbl.setWidths(new float[]{1, 1, 1});
            pltbl.setHeaderRows(1);
            // JobDetails holds two parallel lists; the loop below runs over labels and reads
            // values at the same index, so values must hold at least as many entries as labels.
            JobReportData.JobDetails jobDetails = JobReportData.loadJobDetails(context, jobId);
            final JobReportData.JobDetails jd = jobDetails;

            // The final argument 3 matches the table's column count; every section passes its
            // column count here for its title.
            PdfUtils.addTextMaxLines("Job Summary", pltbl, 1, 3);

            for (int i = 0; i < jd.labels.size(); i++) {
                // A colon is appended to each label here, so labels are stored without one.
                PdfUtils.addLabelValue(pltbl, jd.labels.get(i) + ":", jd.values.get(i), true);
            }

            // completeRow fills an unfinished last row with default cells, since iText does not
            // draw a row until all its columns are filled.
            pltbl.completeRow();
            pdfDoc.add(pltbl);

        } catch (DocumentException de) {
            de.printStackTrace();
        }
    }

    // ---------------------------------------------------
    // Job Description
    // ---------------------------------------------------

    public static ArrayList<ArrayList<Image>> addDescriptionSection(Context context,
                                                                 Document pdfDoc, Long jobId, ExportOptions options) {
        // At most one image group is returned, and only when images were loaded and the list is
        // non-empty; otherwise the list is empty.
        ArrayList<ArrayList<Image>> fileSections = new ArrayList<>();
        try {
            // DESCRIPTION
            PdfPTable pltbl = new PdfPTable(1);
            pltbl.setSpacingBefore(30f);
            pltbl.setWidthPercentage(100f);

            // A single column with weight 1, so every cell takes the full width.
            pltbl.setWidths(new float[]{1});
            pltbl.setHeaderRows(1);

            JobReportData.JobDescription jobDescription = JobReportData.loadJobDescription(context, jobId);

            final JobReportData.JobDescription jd = jobDescription;

            PdfUtils.addText("Job Description", pltbl, 1);

            final ArrayList<Image> jfiles;
            final boolean needstop;
            // With both image flags off nothing is loaded and jfiles stays null; needstop is false
            // then, so addImages is never reached with null.
            if (!options.includeFiles && !options.includePhotos) {
                jfiles = null;
                needstop = false;
            } else {
                jfiles = JobReportData.loadAttachmentImages(context, jobId, options);
                // Inline images need includeFiles, but the group is still returned when only
                // includePhotos is on, so those images reach the gallery without showing here.
                needstop = options.includeFiles && jfiles.size() > 0;
                if (jfiles.size() > 0) {
                    fileSections.add(jfiles);
                }
            }
            // only list files if option for files is enabled.

            PdfUtils.addParagraphSpaced(TextUtils.isEmpty(jd.description) ? "(No job description)" : jd.description, pltbl, needstop);

            if (needstop) {
                PdfUtils.addImages(pltbl, jfiles);
            }

            pdfDoc.add(pltbl);
        } catch (DocumentException de) {
            de.printStackTrace();
        }
        return fileSections;
    }

    // ---------------------------------------------------
    // Clients and Locations
    // ---------------------------------------------------

    public static void addClientsLocationsSection(Context context, Document pdfDoc, Long jobId) {
        // Two columns weighted 1:2. The first row holds the two headings and is repeated on every
        // page. The rows after it come from the contact names and location entries that addHeading
        // writes into the same table.
        try {
            // CONTACTS AND LOCATIONS
            PdfPTable pltbl = new PdfPTable(2);
            pltbl.setSpacingBefore(30f);
            pltbl.setWidthPercentage(100f);

            // With weights 1 and 2 the clients column gets one third of the width and locations
            // two thirds.
            pltbl.setWidths(new float[]{1, 2});
            pltbl.setHeaderRows(1);

            JobReportData.ContactsSummary cs =
                    JobReportData.loadContacts(context, jobId);
            JobReportData.LocationsSummary ls =
                    JobReportData.loadLocations(context, jobId);

            final JobReportData.ContactsSummary contr = cs;
            // The heading is plural only for counts above 1; a count of 0 or 1 prints "Client".
            PdfUtils.addText("Client" +
                    (contr.contactCount > 1 ? "s" : ""), pltbl, 1);

            final JobReportData.LocationsSummary locr = ls;
            // Same rule as the client heading, based on locationCount.
            PdfUtils.addText("Location" +
                    (locr.locationCount > 1 ? "s" : ""), pltbl, 1);
            PdfUtils.addHeading(pltbl, contr.contactNames);
            PdfUtils.addHeading(pltbl, locr.locations);
            pdfDoc.add(pltbl);

        } catch (DocumentException de) {
            de.printStackTrace();
        }
    }

    // ---------------------------------------------------
    // Schedule
    // ---------------------------------------------------

    public static void addScheduleSection(Context context,
                                          Document pdfDoc, Long jobId, ExportOptions options) {
        // Writes up to two separate tables, the calendar events and the work schedule. Each is
        // controlled by its own option and loaded only when that option is on, and neither depends
        // on the other except for spacing.
        try {

            PdfPTable pltbl;

            // CALENDAR
            if (options.includeEvents) {

                JobReportData.EventsReport eventsReport = JobReportData.loadEvents(context, jobId);

                pltbl = new PdfPTable(3);
                pltbl.setSpacingBefore(30f);
                pltbl.setWidthPercentage(100f);
                // Three columns weighted 4, 2.5 and 4, matching the three header labels written
                // below.
                pltbl.setWidths(new float[]{4, 2.5f, 4});
                // Row one is the spanning "When" title and row two the column labels; both repeat
                // when the table breaks across pages.
                pltbl.setHeaderRows(2); // 2 - header rows

                PdfUtils.addTextMaxLines("When", pltbl, 1, 3);
                PdfUtils.addTextFont("Date and Time", pltbl, 1, PdfUtils.valueFont);
                PdfUtils.addTextFont("Repeats", pltbl, 1, PdfUtils.valueFont);
                PdfUtils.addTextFont("Event Description", pltbl, 1, PdfUtils.valueFont);

                // Each entry adds exactly three cells, title, location and timing, so every entry
                // fills one full row of the three-column table.
                for (int i = 0; i < eventsReport.entries.size(); i++) {
                    PdfUtils.addParagraph(eventsReport.entries.get(i).title, pltbl);
                    PdfUtils.addParagraph(eventsReport.entries.get(i).location, pltbl);
                    PdfUtils.addParagraph(eventsReport.entries.get(i).timing, pltbl);
                }
                pdfDoc.add(pltbl);
            }

            // WORK SCHEDULE
            if (options.includeWorkSchedule) {

                JobReportData.EventsReport scheduleReport = JobReportData.loadSchedule(context, jobId);


                final JobReportData.EventsReport report = scheduleReport;

                // Column weights are collected first so the table can be built with exactly as
                // many columns as shown. For example, hasSubItems and hasWho both true give {4, 6,
                // 2}, three columns, while both false give {6}, a single column.
                ArrayList<Float> freports = new ArrayList<>();
                if (report.hasSubItems)
                    freports.add(4f); // wide description
                freports.add(6f);
                if (report.hasWho)
                    freports.add(2f); // who/scheduler

                pltbl = new PdfPTable(freports.size());
                // The gap is halved to 15 when the events table was just written above, and stays
                // at 30 when this is the first schedule table.
                pltbl.setSpacingBefore(options.includeEvents ? 15f : 30f);
                pltbl.setWidthPercentage(100f);

                float[] ffreports = new float[freports.size()];
                for (int i = 0; i < ffreports.length; i++) {
                    ffreports[i] = freports.get(i);
                }

                pltbl.setWidths(ffreports);
                // With a single column there is no label row, since labels are written only when
                // size() > 1, so only the title row is repeated then.
                pltbl.setHeaderRows(ffreports.length > 1 ? 2 : 1); // 2 - header rows

                PdfUtils.addTextMaxLines("Work Schedule", pltbl, 1, freports.size());
                // Labels are written in the same order the weights were added, so each label sits
                // over its own column.
                if (freports.size() > 1) {
                    if (report.hasSubItems)
                        PdfUtils.addTextFont("Description", pltbl, 1, PdfUtils.valueFont);
                    PdfUtils.addTextFont("Date and Time", pltbl, 1, PdfUtils.valueFont);
                    if (report.hasWho)
                        PdfUtils.addTextFont("Who", pltbl, 1, PdfUtils.valueFont);
                }

                for (int i = 0; i < report.entries.size(); i++) {
                    JobReportData.EventEntry re = report.entries.get(i);
                    if (report.hasSubItems) {
                        // Top-level entries show the fixed text "Job schedule" instead of their
                        // own description. A 45-character description becomes its first 37
                        // characters plus "...", 40 in all.
                        String wide = re.isTopLevel ? "Job schedule" : re.description;
                        // truncate long descriptions
                        if (wide != null && wide.length() > 40)
                            wide = wide.substring(0, 37) + "...";

                        PdfUtils.addParagraph(wide, pltbl);
                    }

                    // The timing cell is always written, matching the one column that is always
                    // present.
                    PdfUtils.addParagraph(re.timing, pltbl);
                    if (report.hasWho) {
                        // Replacing ", " with newlines puts each name of the list on its own line
                        // in the narrow who column.
                        PdfUtils.addParagraph(AppUtils.defaultIfNull(re.who, "").
                                replace(", ", "\n"), pltbl);
                    }
                }
                pdfDoc.add(pltbl);

            }
        } catch (DocumentException de) {
            de.printStackTrace();
        }
    }

    // ---------------------------------------------------
    // Job Notes
    // ---------------------------------------------------

    public static ArrayList<ArrayList<Image>> addJobNotesSection(Context context,
                                                             Document pdfDoc, Long jobId, ExportOptions options) {
        // Returns an empty list, without loading notes, when job notes are off; otherwise one
        // image group per note that has any images.
        ArrayList<ArrayList<Image>> fileSections = new ArrayList<>();
        if (!options.includeJobNotes)
            return fileSections;

        JobReportData.NotesReport notesReport = JobReportData.loadNotes(context, jobId);
        try {
            PdfPTable pltbl = new PdfPTable(2);
            pltbl.setSpacingBefore(30f);
            pltbl.setWidthPercentage(100f);
            // Narrow "Created" column and wide "Note" column, weighted 1.3 to 5.
            pltbl.setWidths(new float[]{1.3f, 5});
            pltbl.setHeaderRows(2); // 2 - header rows

            PdfUtils.addTextMaxLines("Job Notes", pltbl, 1, 2);
            PdfUtils.addTextFont("Created", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addTextFont("Note", pltbl, 1, PdfUtils.valueFont);
            // Declared outside the loop and reassigned per note; it is only read when displayfiles
            // is true, which is set in the same pass that loads it.
            ArrayList<Image> ifiles = null;
            for (int i = 0; i < notesReport.notes.size(); i++) {
                JobReportData.NoteEntry ne = notesReport.notes.get(i);
                boolean displayfiles;

                if (!options.includeFiles && !options.includePhotos)
                    displayfiles = false;
                else {
                    ifiles = JobReportData.loadNoteImages(context,
                            ne.id, options);

                    // As in the description section, inline display needs includeFiles, but
                    // non-empty groups are returned for the gallery either way.
                    displayfiles = options.includeFiles && ifiles.size() > 0;

                    if (ifiles.size() > 0)
                        fileSections.add(ifiles);
                }
                // Two cells per note fill the two columns; displayfiles is passed to both so their
                // layout accounts for the image row added after them.
                PdfUtils.addIndentedParagraphSpaced(ne.createdText, pltbl, 1, displayfiles);
                PdfUtils.addParagraphSpaced(ne.text, pltbl, displayfiles);

                if (displayfiles) {
                    PdfUtils.addImages(pltbl, ifiles);
                }
            }
            pdfDoc.add(pltbl);
        } catch (DocumentException de) {
            de.printStackTrace();
        }
        return fileSections;
    }

    // ---------------------------------------------------
    // Reminders
    // ---------------------------------------------------

    public static void addRemindersSection(Context context,
                                           Document pdfDoc, Long jobId, ExportOptions options) {
        // The priority label array is read before the early return, so it is loaded even when the
        // section is skipped; entries are indexed by task priority below.
        String[] priority = context.getResources().getStringArray(R.array.priority_labels);

        if (!options.includeLabels && !options.includeReminderDetails)
            return;

        PdfPTable pltbl;
        final JobReportData.TasksReport treport =
                JobReportData.loadTasks(context, jobId,
                        options.includeLabels, options.includeReminderDetails);

        // When the dashboard groups tasks by priority, the priority column is placed before the
        // due column, and both the widths and the cells follow that order.
        final boolean reversedates = etbDashTasks.isGroupedByPriority(context);

        try {
            // Five columns, or six when any task has an assignee, the extra being "Who"; the title
            // row and the widths chosen below use the same count.
            pltbl = new PdfPTable(treport.hasWho ? 6 : 5);
            pltbl.setSpacingBefore(30f);
            pltbl.setWidthPercentage(100f);
            pltbl.setHeaderRows(2); // 2 - header rows

            ArrayList<Float> freports = new ArrayList<>();
            freports.add(1f);

            // Widths follow the swapped columns. Grouped by priority with who gives {1, 2, 7, 13,
            // 5, 5}: narrow priority then wide due. Otherwise due gets 7 and priority 2.
            if (treport.hasWho)
                pltbl.setWidths(reversedates ? new float[]{1, 2, 7, 13, 5, 5} :
                        new float[]{1, 7, 2, 13, 5, 5});
            else pltbl.setWidths(reversedates ? new float[]{1, 2, 7, 17, 6} :
                    new float[]{1, 7, 2, 17, 6});

            PdfUtils.addTextMaxLines("Reminders", pltbl, 1, treport.hasWho ? 6 : 5);

            // The first column's header is the marker string in footerFont, and each completed
            // task repeats the same string in headerFont below.
            PdfUtils.addTextFont("3", pltbl, 1, PdfUtils.footerFont);
            PdfUtils.addTextFont(reversedates ? "Prio" : "Due", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addTextFont(reversedates ? "Due" : "Prio", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addTextFont("Description", pltbl, 1, PdfUtils.valueFont);
            if (treport.hasWho) PdfUtils.addTextFont("Who", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addTextFont("Labels", pltbl, 1, PdfUtils.valueFont);


            for (int i = 0; i < treport.tasks.size(); i++) {
                JobReportData.TaskEntry te = treport.tasks.get(i);

                // Six or five cells per task, written in header order, so every task fills exactly
                // one row.
                PdfUtils.addIndentedParagraphFont(te.completed ? "3" : "", pltbl, 1, PdfUtils.headerFont);
                // Priority 0 or less prints nothing; higher values index the label array, so a
                // priority must stay below its length.
                String priostr = te.priority > 0 ?
                        priority[te.priority] : "";

                // The same reversedates value that ordered the header and widths orders these two
                // cells, keeping values under their labels.
                if (reversedates) {
                    PdfUtils.addIndentedParagraph(priostr, pltbl, 1);
                    PdfUtils.addIndentedParagraph(te.dueText, pltbl, 1);
                } else {
                    PdfUtils.addIndentedParagraph(te.dueText, pltbl, 1);
                    PdfUtils.addIndentedParagraph(priostr, pltbl, 1);
                }

                String title = "";
                // Top-level tasks and untitled tasks get no title prefix. Other titles over 40
                // characters are cut to 37 plus "..." and then followed by Chunk.NEWLINE.
                if (!te.isTopLevel &&
                        !TextUtils.isEmpty(te.title)) {
                    title = te.title;

                    // truncate long titles
                    if (title != null && title.length() > 40) {

                        title = title.substring(0, 37) + "...";
                    }
                    title += Chunk.NEWLINE;
                }

                // Description cell is the optional title, then the text or a placeholder, then the
                // notes after Chunk.NEWLINE when there are any.
                PdfUtils.addParagraph(title +
                        (TextUtils.isEmpty(te.text) ? "(No Reminder description)" : te.text) +
                        (TextUtils.isEmpty(te.notes) ? "" :
                                Chunk.NEWLINE + te.notes), pltbl);

                if (treport.hasWho) {
                    // The who cell is written only when the column exists; otherwise the row would
                    // shift by one.
                    PdfUtils.addParagraph(AppUtils.defaultIfNull(te.who, "").
                            replace(", ", "\n"), pltbl);
                }

                // Labels are always written as the last cell, one label per line.
                PdfUtils.addParagraph(AppUtils.defaultIfNull(te.tags, "").
                        replace(", ", "\n"), pltbl);
            }
            pdfDoc.add(pltbl);

        } catch (DocumentException de) {
            de.printStackTrace();
        }
    }

    // ---------------------------------------------------
    // Job Prices
    // ---------------------------------------------------

    public static void addPricesSection(Context context, Document pdfDoc, Long jobId, ExportOptions options) {
        // Nothing is written unless prices are enabled and the cost summary actually has rows, so
        // an empty price list leaves no empty table.
        if (!options.includePrices)
            return;

        JobReportData.CostSummary costAndProfit = JobReportData.loadCostSummary(context, jobId);

        if (!costAndProfit.hasRows)
            return;

        try {
            PdfPTable pltbl;
                // COSTS

                pltbl = new PdfPTable(5);
                pltbl.setSpacingBefore(30f);
                pltbl.setWidthPercentage(100f);
            // Five columns weighted 2, 1, 2, 2, 2: type, qty and the three money columns.
            pltbl.setWidths(new float[]{2, 1, 2, 2, 2});
            pltbl.setHeaderRows(2); // 2 - header rows

            PdfUtils.addTextMaxLines("Job Prices", pltbl, 1, 5);
            PdfUtils.addTextFont("Type", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addTextFont("Qty", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addTextFont("Cost", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addTextFont("Sell", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addTextFont("Profit", pltbl, 1, PdfUtils.valueFont);

            // Sums are kept as long, the same type formatMoney receives for each line's totals.
            long totalCost = 0;
            long totalSell = 0;

            for (int i = 0; i < costAndProfit.costLines.size(); i++) {
                JobReportData.CostLine line = costAndProfit.costLines.get(i);

                // Qty goes through formatMoney as well, so units are shown in the same number
                // format as the money columns.
                PdfUtils.addIndentedParagraph(AppUtils.getTypeName(line.type), pltbl, 0);
                PdfUtils.addIndentedParagraph(CurrencyFormat.formatMoney(line.units), pltbl, 1);
                PdfUtils.addIndentedParagraph(CurrencyFormat.formatMoney(line.costTotal), pltbl, 2);
                PdfUtils.addIndentedParagraph(CurrencyFormat.formatMoney(line.chargeTotal), pltbl, 2);
                // Profit per line is sell minus cost. For example, cost 4000 and sell 6500 show a
                // profit of 2500.
                PdfUtils.addIndentedParagraph(CurrencyFormat.formatMoney(line.chargeTotal - line.costTotal), pltbl, 2);
                totalCost += line.costTotal;
                totalSell += line.chargeTotal;
            }

            // The totals row is added only for two or more lines, since a single line's totals
            // would just repeat it. The blank cell and the label cell take the Type and Qty
            // columns, so the three sums land under Cost, Sell and Profit.
            if (costAndProfit.costLines.size() > 1) {
                PdfUtils.addParagraphFull("", pltbl, 1, PdfUtils.valueFont, 1, false);
                PdfUtils.addParagraphFull("Totals:   ", pltbl, 2, PdfUtils.valueFont, 1, false);

                PdfUtils.addIndentedParagraphFont(CurrencyFormat.formatMoney(totalCost), pltbl, 2, PdfUtils.smallBoldFont);
                PdfUtils.addIndentedParagraphFont(CurrencyFormat.formatMoney(totalSell), pltbl, 2, PdfUtils.smallBoldFont);
                PdfUtils.addIndentedParagraphFont(CurrencyFormat.formatMoney(totalSell - totalCost), pltbl, 2, PdfUtils.smallBoldFont);
            }

            pdfDoc.add(pltbl);

        } catch (DocumentException de) {
            de.printStackTrace();
        }
    }

    // ---------------------------------------------------
    // Job Items Cost and Profit
    // ---------------------------------------------------

    public static ArrayList<ArrayList<Image>> addJobItemsSection(Context context, Document pdfDoc, Long jobId, ExportOptions options) {
        // Returns one image group per non-top-level item that has images. When the report has no
        // rows it returns an empty list before any option is read.
        ArrayList<ArrayList<Image>> fileSections = new ArrayList<>();

        JobReportData.JobItemsReport report = JobReportData.loadJobItems(context, jobId);

        if (!report.hasRows)
            return fileSections;

        // This changes the loaded report itself: with prices off, the cost columns disappear, and
        // the top-level check below skips every top-level item.
        if (!options.includePrices) report.hasCost = false; // don't show prices

        PdfPTable pltbl;

        try {

            // Weights are added in the same order the header labels are written, so each column
            // gets the right width. For example, two custom labels plus units, who and cost give
            // 2, 2.5, 2.5, 1.5, 7, 2.5, 2.25, 2.25, 2.25: nine columns.
            ArrayList<Float> freports =  new ArrayList<>();
            freports.add(2f); // item type

            for (int i = 0; i < report.labels.size(); i++) {
                freports.add(2.5f);
            }

            if (report.hasUnits) freports.add(1.5f);
            freports.add(7f);
            if (report.hasWho) freports.add(2.5f);
            if (report.hasTags) freports.add(2.5f);
            if (report.hasCost) {
                freports.add(2.25f);
                freports.add(2.25f);
                freports.add(2.25f);
            }

            pltbl = new PdfPTable(freports.size());
            pltbl.setSpacingBefore(30f);
            pltbl.setWidthPercentage(100f);

            float[] ffreports = new float[freports.size()];
            for (int i = 0; i < ffreports.length; i++) {
                ffreports[i] = freports.get(i);
            }
            pltbl.setWidths(ffreports);
            pltbl.setHeaderRows(2); // 2 - header rows

            PdfUtils.addTextMaxLines("Job Items", pltbl, 1, freports.size());
            PdfUtils.addTextFont("Type", pltbl, 1, PdfUtils.valueFont);

            for (String gfields : report.labels) {
                PdfUtils.addTextFont(gfields, pltbl, 1, PdfUtils.valueFont);
            }

            if (report.hasUnits)
                PdfUtils.addTextFont("Qty", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addTextFont("Description", pltbl, 1, PdfUtils.valueFont);

            if (report.hasWho)
                PdfUtils.addTextFont("Who", pltbl, 1, PdfUtils.valueFont);
            if (report.hasTags)
                PdfUtils.addTextFont("Labels", pltbl, 1, PdfUtils.valueFont);
            if (report.hasCost) {
                PdfUtils.addTextFont("Cost", pltbl, 1, PdfUtils.valueFont);
                PdfUtils.addTextFont("Sell", pltbl, 1, PdfUtils.valueFont);
                PdfUtils.addTextFont("Profit", pltbl, 1, PdfUtils.valueFont);
            }

            // totalProfit sums the sell amounts, and totalSell is later set to sell minus cost.
            // They are printed in the order cost, totalProfit, totalSell, so the Cost, Sell and
            // Profit columns still get cost, sell and profit.
            long totalCost = 0;
            long totalProfit = 0;
            long totalSell = totalProfit;

            ArrayList<Image> ifiles = null;
            for (int i = 0; i < report.items.size(); i++) {

                JobReportData.JobItem item = report.items.get(i);

                boolean displayfiles;
                // Top-level items skip the nonzero-price check only when a price exists. They then
                // get their description cut to 40 characters, their tags and who cleared and no
                // images, so their row shows only type, description and money.
                if (item.isTopLevel) {
                    // a top-level item is listed only when it carries a price
                    if (!report.hasCost ||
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
                    ifiles = JobReportData.loadJobImages(context,
                            item.id, options);

                    displayfiles = options.includeFiles && ifiles.size() > 0;
                    if (ifiles.size() > 0)
                        fileSections.add(ifiles);
                }

                PdfUtils.addIndentedParagraphSpaced(AppUtils.getTypeName(item.type), pltbl, 0, displayfiles);

                // One cell per report label. An item with fewer values gets "" for the rest so the
                // columns stay aligned, and values beyond the label count are not shown.
                for (int f = 0; f < report.labels.size(); f++) {
                    if (f < item.values.size())
                        PdfUtils.addIndentedParagraphSpaced(item.values.get(f), pltbl, 1, displayfiles);
                    else PdfUtils.addIndentedParagraphSpaced("", pltbl, 1, displayfiles);
                }

                if (report.hasUnits)
                    PdfUtils.addIndentedParagraphSpaced(item.units == 0 ? "" : CurrencyFormat.formatMoney(item.units), pltbl, 1, displayfiles);

                // Items without text, empty or null, get this placeholder, and the item object
                // keeps it.
                if (TextUtils.isEmpty(item.description))
                    item.description = "(No description. Multi media/file only.)";

                // The description cell is built directly, not through PdfUtils, because it needs a
                // per-item font and its own left padding.
                PdfPCell pcell = new PdfPCell(new Phrase(
                        new Chunk(item.description, item.type != 2 ? PdfUtils.smallFont :
                                PdfUtils.smallBoldFont)));
                // indent by nesting level, at most 10 steps
                long ind = item.indentation - 1;
                if (ind < 0) ind = 0;
                if (ind > 10) ind = 10;

                pcell.setPaddingLeft(pcell.getPaddingLeft() + ind * 6);
                // When images follow in the next row, the description cell's bottom edge is drawn
                // at 0.1 to soften the line between the item and its images.
                if (displayfiles)
                    pcell.setBorderWidthBottom(0.1f);

                pltbl.addCell(pcell);

                if (report.hasWho) {

                    // Only items of type 3 keep a who value; every other type shows an empty who
                    // cell so the column stays aligned.
                    if (item.type != 3)
                        item.who = "";
                    PdfUtils.addParagraphSpaced(AppUtils.defaultIfNull(item.who, "").
                            replace(", ", "\n"), pltbl, displayfiles);
                }

                if (report.hasTags) {

                    PdfUtils.addParagraphSpaced(AppUtils.defaultIfNull(item.tags, "").
                            replace(", ", "\n"), pltbl, displayfiles);
                }

                if (report.hasCost) {
                    PdfUtils.addIndentedParagraphSpaced(CurrencyFormat.formatMoney(item.costTotal), pltbl, 2, displayfiles);
                    PdfUtils.addIndentedParagraphSpaced(CurrencyFormat.formatMoney(item.chargeTotal), pltbl, 2, displayfiles);
                    PdfUtils.addIndentedParagraphSpaced(CurrencyFormat.formatMoney(item.chargeTotal - item.costTotal), pltbl, 2, displayfiles);

                    // Totals only collect when cost columns are shown, which matches when the
                    // totals row is printed.
                    totalCost += item.costTotal;
                    totalProfit += item.chargeTotal;
                }

                if (displayfiles) {
                    PdfUtils.addImages(pltbl, ifiles);
                }
            }

            // The check uses items.size(), which includes top-level items skipped above. The label
            // spans all but the last three columns, so the three sums sit under Cost, Sell and
            // Profit.
            if (report.hasCost && report.items.size() > 1) {
                PdfUtils.addParagraphFull("Totals:", pltbl, 2, PdfUtils.valueFont, freports.size() - 3, false);

                totalSell = totalProfit - totalCost;
                PdfUtils.addIndentedParagraphFont(CurrencyFormat.formatMoney(totalCost), pltbl, 2, PdfUtils.smallBoldFont);
                PdfUtils.addIndentedParagraphFont(CurrencyFormat.formatMoney(totalProfit), pltbl, 2, PdfUtils.smallBoldFont);
                PdfUtils.addIndentedParagraphFont(CurrencyFormat.formatMoney(totalSell), pltbl, 2, PdfUtils.smallBoldFont);
            }

            pdfDoc.add(pltbl);

        } catch (DocumentException de) {
            de.printStackTrace();
        }
        return fileSections;
    }

    // ---------------------------------------------------
    // Itemized Notes
    // ---------------------------------------------------

    public static void addItemNotesSection(Context context,
                                           Document pdfDoc, Long jobId, ExportOptions options) {
        // Skipped entirely unless item notes are enabled, in which case the notes are loaded and
        // one row is written per note.
        if (!options.includeItemNotes)
            return;

        JobReportData.TaskNotesReport itemReport = JobReportData.loadTaskNotes(context, jobId);

        try {

            PdfPTable pltbl = new PdfPTable(3);
            pltbl.setSpacingBefore(30f);
            pltbl.setWidthPercentage(100f);
            // A very narrow marker column, then "Created" and "Note" weighted 1.3 to 5.
            pltbl.setWidths(new float[]{0.2f,1.3f,5});
            pltbl.setHeaderRows(2); // 2 - header rows
            PdfUtils.addTextMaxLines("Job Item Notes", pltbl, 1, 3);

            PdfUtils.addTextFont("o", pltbl, 1, PdfUtils.footerFont);
            PdfUtils.addTextFont("Created", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addTextFont("Note", pltbl, 1, PdfUtils.valueFont);

            for (int i = 0; i < itemReport.notes.size(); i++) {

                JobReportData.TaskNote note =
                        itemReport.notes.get(i);

                // completed 1 shows the same marker string used for completed reminders, 0 shows
                // the header's "o", and any other value shows nothing.
                PdfUtils.addIndentedParagraphFont(note.completed == 1 ? "3" : note.completed == 0 ? "o" : "", pltbl, 1, PdfUtils.headerFont);
                PdfUtils.addIndentedParagraph(note.dateText, pltbl, 1);
                String title = "";
                if (!TextUtils.isEmpty(note.title)) {
                    // Note titles get a longer limit than other sections: over 120 characters they
                    // are cut to 117 plus "...", and a newline puts the note text below the title.
                    title = note.title.length() > 120 ?
                            note.title.substring(0, 117) + "..." :
                            note.title;
                    title += Chunk.NEWLINE;
                }
                PdfUtils.addParagraph(title +
                        note.text, pltbl);
            }
            pdfDoc.add(pltbl);

        } catch (DocumentException de) {
            de.printStackTrace();
        }
    }

    // ---------------------------------------------------
    // Time & Mileage
    // ---------------------------------------------------

    public static void addTimeMileageSection(Context context, Document pdfDoc, Long jobId, ExportOptions options) {

        // Skipped unless the time sheet option is on. Clearing hasCostRows when time costs are off
        // changes the loaded report, and every column and totals check below reads it.
        if (!options.includeTimeSheet)
            return;

        String munit;

        JobReportData.NumbersReport timeNumbers =
                JobReportData.loadNumbers(context, jobId);

        if (!options.includeTimeCosts)
            timeNumbers.hasCostRows = false;

        PdfPTable pltbl;

        final JobReportData.NumbersReport treport = timeNumbers;
        // The short mileage unit is appended to the from/to odometer counts below.
        munit = AppUtils.getMileageUnitShort(context);
        try {

            // Weights follow the header order below. With all flags on, the list is 2.9, 5.3, 3.3,
            // 2.3, 2.3, 1.7, 2.2, 2.25, 2.25, 2.25: ten columns, with the description narrowed by
            // 1.7 to make room for two value columns.
            ArrayList<Float> freports =  new ArrayList<>();

            freports.add(2.9f);

            freports.add(7f -
                    ((treport.hasDurationRows && treport.hasUnitRows) ? 1.7f : 0f));

            if (treport.hasWho || treport.hasTags)
                freports.add(3.3f);
            if (treport.hasCountRange) {
                freports.add(2.3f);
                freports.add(2.3f);
            }

            // A single value column gets 2.2. When both time and mileage rows exist, time gets 1.7
            // here and mileage 2.2 on the next line.
            freports.add((!treport.hasDurationRows || !treport.hasUnitRows) ? 2.2f : 1.7f);

            if (treport.hasDurationRows && treport.hasUnitRows) freports.add(2.2f);

            if (treport.hasCostRows) {
                freports.add(2.25f);
                freports.add(2.25f);
                freports.add(2.25f);
            }
            pltbl = new PdfPTable(freports.size());
            pltbl.setSpacingBefore(50f);
            pltbl.setWidthPercentage(100f);

            float[] ffreports = new float[freports.size()];
            for (int i = 0; i < ffreports.length; i++) {
                ffreports[i] = freports.get(i);
            }
            pltbl.setWidths(ffreports);

            pltbl.setHeaderRows(2); // 2 - header rows

            PdfUtils.addTextMaxLines("Time and Mileage", pltbl, 1, freports.size());

            PdfUtils.addTextFont("Date", pltbl, 1, PdfUtils.valueFont);
            PdfUtils.addTextFont("Description/Notes", pltbl, 1, PdfUtils.valueFont);
            if (treport.hasWho || treport.hasTags)
                PdfUtils.addTextFont("Who/Vehicle", pltbl, 1, PdfUtils.valueFont);
            if (treport.hasCountRange) {
                PdfUtils.addTextFont("From", pltbl, 1, PdfUtils.valueFont);
                PdfUtils.addTextFont("To", pltbl, 1, PdfUtils.valueFont);
            }
            if (treport.hasDurationRows)
                PdfUtils.addTextFont("Time", pltbl, 1, PdfUtils.valueFont);
            if (treport.hasUnitRows)
                PdfUtils.addTextFont("Mileage", pltbl, 1, PdfUtils.valueFont);

            if (treport.hasCostRows) {
                PdfUtils.addTextFont("Cost", pltbl, 1, PdfUtils.valueFont);
                PdfUtils.addTextFont("Sell", pltbl, 1, PdfUtils.valueFont);
                PdfUtils.addTextFont("Profit", pltbl, 1, PdfUtils.valueFont);
            }

            long totalTimeCost = 0;
            long totalTimeCharge = 0;
            long totalDuration = 0;
            long totalMileage = 0;
            long totalVehicleCost = 0;
            long totalVehicleCharge = 0;

            // Each entry writes a time row when hasDuration and a mileage row when hasUnits, and
            // each row carries its own who/vehicle, from/to, value and money cells.
            for (int i = 0; i < treport.entries.size(); i++) {

                JobReportData.NumberEntry daysText = treport.entries.get(i);

                // The date is shown abbreviated with the year. The argument is 2 for entries that
                // write both a time row and a mileage row, and 1 otherwise, the same value given
                // to the description cell.
                PdfUtils.addParagraphExact(DateUtils.formatDateTime(context, daysText.startDate,
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR),
                        pltbl, 1, 4, PdfUtils.smallFont, 1,
                        (daysText.hasDuration && daysText.hasUnits) ? 2 : 1, true);

                // the title is shown only as a prefix of a description
                String title = "";
                // A title appears only for non-top-level entries and only when a description
                // follows it, cut to 40 characters. With no description the cell holds nothing.
                if (!daysText.isTopLevel && !TextUtils.isEmpty(daysText.title)) {
                    String shortTitle = daysText.title;
                    if (shortTitle != null && shortTitle.length() > 40)
                        shortTitle = shortTitle.substring(0, 37) + "...";
                    if (!TextUtils.isEmpty(daysText.description))
                        title = shortTitle + Chunk.NEWLINE;
                }

                if (!TextUtils.isEmpty(daysText.description))
                    title += daysText.description;

                PdfUtils.addParagraphExact(title, pltbl, 0, 4, PdfUtils.smallFont,
                        1, (daysText.hasDuration && daysText.hasUnits) ? 2 : 1, true);

                if (daysText.hasDuration) {

                    // The time row puts the who list in the shared who/vehicle column, one name
                    // per line.
                    if (treport.hasWho || treport.hasTags) {
                        PdfUtils.addParagraph(AppUtils.defaultIfNull(daysText.who, "").
                                replace(", ", "\n"), pltbl);
                    }

                    if (treport.hasCountRange) {
                        String localStartTime = "", localEndTime = "";
                        // All-day entries leave both time cells blank; otherwise start and finish
                        // are shown as clock times only.
                        if (!daysText.startAllDay) {
                            localStartTime = DateUtils.formatDateTime(context, daysText.startDate, DateUtils.FORMAT_SHOW_TIME);
                            localEndTime = DateUtils.formatDateTime(context, daysText.finishDate, DateUtils.FORMAT_SHOW_TIME);
                        }

                        PdfUtils.addIndentedParagraph(localStartTime, pltbl, 1);
                        PdfUtils.addIndentedParagraph(localEndTime, pltbl, 1);
                    }

                    // Each time row adds its duration to totalDuration, which feeds the "Time
                    // totals" row.
                    PdfUtils.addIndentedParagraph(TimeDuration.formatDurationUnwrapped(daysText.duration), pltbl, 1);
                    totalDuration += daysText.duration;

                    // A blank cell under Mileage keeps the time row aligned when the table also
                    // has mileage rows.
                    if (treport.hasUnitRows) {
                        PdfUtils.addIndentedParagraph("", pltbl, 1);
                    }

                    if (treport.hasCostRows) {
                        PdfUtils.addIndentedParagraph(CurrencyFormat.formatMoney(daysText.durationCost), pltbl, 2);
                        PdfUtils.addIndentedParagraph(CurrencyFormat.formatMoney(daysText.durationCharge), pltbl, 2);
                        PdfUtils.addIndentedParagraph(CurrencyFormat.formatMoney(daysText.durationCharge - daysText.durationCost), pltbl, 2);
                        totalTimeCost += daysText.durationCost;
                        totalTimeCharge += daysText.durationCharge;
                    }
                }
                if (daysText.hasDuration && daysText.hasUnits) {
                }

                if (daysText.hasUnits) {

                    // The mileage row fills the shared who/vehicle column from tags, where a null
                    // value becomes "".
                    if (treport.hasWho || treport.hasTags) {
                        PdfUtils.addIndentedParagraph(daysText.tags == null ? "" : daysText.tags, pltbl, 0);
                    }

                    if (treport.hasCountRange) {
                        // The odometer range is shown only when both counts are nonzero. For
                        // example, start 1200 and finish 1250 with unit "mi" show 1200mi and
                        // 1250mi.
                        PdfUtils.addIndentedParagraph(daysText.startCount == 0 || daysText.finishCount == 0 ? "" :
                                daysText.startCount + munit, pltbl, 1);
                        PdfUtils.addIndentedParagraph(daysText.startCount == 0 || daysText.finishCount == 0 ? "" :
                                daysText.finishCount + munit, pltbl, 1);
                    }
                    // A blank cell under Time keeps the mileage row aligned when the table also
                    // has time rows.
                    if (treport.hasDurationRows) {
                        PdfUtils.addIndentedParagraph("", pltbl, 1);
                    }

                    PdfUtils.addIndentedParagraph(daysText.units + "", pltbl, 1);
                    totalMileage += daysText.units;

                    if (treport.hasCostRows) {
                        PdfUtils.addIndentedParagraph(CurrencyFormat.formatMoney(daysText.cost), pltbl, 2);
                        PdfUtils.addIndentedParagraph(CurrencyFormat.formatMoney(daysText.charge), pltbl, 2);
                        PdfUtils.addIndentedParagraph(CurrencyFormat.formatMoney(daysText.charge - daysText.cost), pltbl, 2);
                        totalVehicleCost += daysText.cost;
                        totalVehicleCharge += daysText.charge;

                    }
                }
            }

            // Totals need at least two entries. gap is the column count minus the value and money
            // columns. With all ten columns, gap is 10 - 3 - 2 = 5, so each totals label spans
            // five columns.
            if (treport.entries.size() > 1) {

                int gap = (treport.hasCostRows ? 3 : 0);
                gap += treport.hasDurationRows && treport.hasUnitRows ? 2 : 1;
                gap = freports.size() - gap;

                // The time totals row mirrors a time row: label, summed duration, a blank under
                // Mileage when present, then summed time money.
                if (treport.hasDurationRows) {
                    PdfUtils.addParagraphExact("Time totals:", pltbl, 2, 5, PdfUtils.valueFont,
                            gap, 1, false);
                    PdfUtils.addIndentedParagraphFont(TimeDuration.formatDurationUnwrapped(totalDuration), pltbl, 1, PdfUtils.smallBoldFont);
                    if (treport.hasUnitRows)
                        PdfUtils.addIndentedParagraph("", pltbl, 1);
                    if (treport.hasCostRows) {

                        PdfUtils.addIndentedParagraphFont(CurrencyFormat.formatMoney(totalTimeCost), pltbl, 2, PdfUtils.smallBoldFont);
                        PdfUtils.addIndentedParagraphFont(CurrencyFormat.formatMoney(totalTimeCharge), pltbl, 2, PdfUtils.smallBoldFont);
                        PdfUtils.addIndentedParagraphFont(CurrencyFormat.formatMoney(totalTimeCharge - totalTimeCost), pltbl, 2, PdfUtils.smallBoldFont);

                    }
                }

                // The mileage totals row mirrors a mileage row: label, a blank under Time when
                // present, summed mileage, then vehicle money.
                if (treport.hasUnitRows) {
                    PdfUtils.addParagraphExact("Mileage totals:", pltbl, 2, 5, PdfUtils.valueFont, gap, 1, false);
                    if (treport.hasDurationRows)
                        PdfUtils.addIndentedParagraph("", pltbl, 1);
                    PdfUtils.addIndentedParagraphFont(totalMileage + "", pltbl, 1, PdfUtils.smallBoldFont);
                    if (treport.hasCostRows) {
                        PdfUtils.addIndentedParagraphFont(CurrencyFormat.formatMoney(totalVehicleCost), pltbl, 2, PdfUtils.smallBoldFont);
                        PdfUtils.addIndentedParagraphFont(CurrencyFormat.formatMoney(totalVehicleCharge), pltbl, 2, PdfUtils.smallBoldFont);
                        PdfUtils.addIndentedParagraphFont(CurrencyFormat.formatMoney(totalVehicleCharge - totalVehicleCost), pltbl, 2, PdfUtils.smallBoldFont);
                    }
                }
            }

            // The combined row appears only when costs and both kinds of rows exist, and it does
            // not depend on the entry count. For example, time cost 5000 plus vehicle cost 2000
            // gives 7000; charges 9000 plus 3000 give 12000; profit is 5000.
            if (treport.hasCostRows && treport.hasDurationRows && treport.hasUnitRows) {
                PdfUtils.addParagraphExact("Totals:", pltbl, 2, 4, PdfUtils.valueFont, freports.size() - 3, 1, false);
                PdfUtils.addIndentedParagraphFont(CurrencyFormat.formatMoney(totalTimeCost + totalVehicleCost), pltbl, 2, PdfUtils.smallBoldFont);
                PdfUtils.addIndentedParagraphFont(CurrencyFormat.formatMoney(totalTimeCharge + totalVehicleCharge), pltbl, 2, PdfUtils.smallBoldFont);
                PdfUtils.addIndentedParagraphFont(CurrencyFormat.formatMoney((totalTimeCharge + totalVehicleCharge) - totalTimeCost - totalVehicleCost), pltbl, 2, PdfUtils.smallBoldFont);
            }

            pdfDoc.add(pltbl);

        } catch (DocumentException de) {
            de.printStackTrace();
        }
    }


    /**
     * Lays out all collected image groups in a two-column gallery. Each group starts on a fresh
     * row, and each image is scaled to fit half the art box width.
     */
    public static void addPicturesSection(PdfWriter pdfWriter, Document pdfDoc,
        ArrayList<ArrayList<Image>> fileSections, ExportOptions options) {

        // The gallery depends only on includePhotos; includeFiles has no effect here.
        if (!options.includePhotos)
            return;

        // Images are counted across all groups first, so a list of only empty groups, or no
        // groups, writes no table.
        int sumfiles = 0;


        for (ArrayList<Image> cellImages : fileSections) {
            sumfiles += cellImages.size();
        }

        if (sumfiles == 0)
            return;

        try {
            PdfPTable pltbl;

            pltbl = new PdfPTable(2);
            pltbl.setSpacingBefore(30f);
            pltbl.setWidthPercentage(100f);
            float[] ffreports = {1, 1};
            pltbl.setWidths(ffreports);
            pltbl.setHeaderRows(1);

            PdfUtils.addTextMaxLines("All Pictures", pltbl, 1, 2);

            Image cImage;
            PdfPCell pcell;

            Rectangle artBox = pdfWriter.getBoxSize("art");
            // Half the art box width minus 12 is the bound for each image. For example, a
            // 500-point art box gives 250 - 12 = 238 points.
            Float pwidth = (artBox.getRight() -
                    artBox.getLeft()) / 2;
            pwidth -= 12f;

            // Groups with an odd count get one empty filler cell. For example, groups of 3 and 2
            // images take two rows and one row, and the second group starts on its own row.
            for (ArrayList<Image> cellImages : fileSections) {
                for (Image cImage1 : cellImages) {
                    // Each image is scaled to fit within pwidth on both sides, keeping its
                    // proportions, on a new instance made from the stored one.
                    cImage = Image.getInstance(cImage1);
                    cImage.scaleToFit(pwidth
                            , pwidth);
                    pcell = new PdfPCell(cImage);
                    pcell.setBorder(0);
                    // Top and bottom padding of 6 separate stacked images vertically, and the
                    // borderless cells keep the gallery free of grid lines.
                    pcell.setPaddingTop(6f);
                    pcell.setPaddingBottom(6f);
                    pltbl.addCell(pcell);
                }
                // add filler so that every group fills whole rows of two
                if (cellImages.size() % 2 == 1) {
                    pcell = new PdfPCell();
                    pcell.setBorder(0);
                    pcell.setPadding(6f);
                    pltbl.addCell(pcell);
                }
            }
            // All images go into one table whose title row repeats on each page the gallery spans.
            pdfDoc.add(pltbl);
        } catch (DocumentException de) {
            de.printStackTrace();
        }
    }
}
