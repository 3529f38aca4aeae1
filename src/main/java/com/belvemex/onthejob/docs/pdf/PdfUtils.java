/*
 * Collects the fonts, output location and table-cell builders used to write job report PDFs, plus
 * the intents that open or share the finished file. Each add* helper builds a PdfPCell and appends
 * it to a PdfPTable; most go through a chain of make* methods that ends in makeParagraphExact,
 * which turns its integer arguments into alignment, span and border settings. outputFile and
 * addArtBox prepare the file and the page area before writing, while isPdfViewerInstalled and
 * openOrShare act on the result.
 */
package com.belvemex.onthejob.docs.pdf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.belvemex.onthejob.AppUtils;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfUtils
{
    public static final Color lightGrey = new Color(240, 240, 240);

    public static final Font smallFont = new Font(Font.HELVETICA, 9, Font.NORMAL, Color.BLACK);
    public static final Font smallBoldFont = new Font(Font.HELVETICA, 9, Font.BOLD, Color.BLACK);
    public static final Font titleFont = new Font(Font.HELVETICA, 16, Font.BOLD, Color.BLACK);
    public static final Font subtitleFont = new Font(Font.HELVETICA, 12, Font.BOLD, Color.BLACK);
    public static final Font bodyFont = new Font(Font.HELVETICA, 10, Font.BOLD, Color.BLACK);
    public static final Font captionFont = new Font(Font.HELVETICA, 8, Font.BOLD, Color.BLACK);
    public static final Font labelFont = new Font(Font.HELVETICA, 12, Font.BOLD, Color.BLACK);
    public static final Font valueFont = new Font(Font.HELVETICA, 10, Font.BOLD, Color.BLACK);

    public static final Font footerFont = new Font(Font.ZAPFDINGBATS, 10, Font.BOLD, Color.BLACK);
    public static final Font linkFont = new Font(Font.HELVETICA, 10, Font.UNDERLINE, Color.BLUE);
    public static final Font headerFont = new Font(Font.ZAPFDINGBATS, 10, Font.NORMAL, Color.BLACK);

    public static final String documentsDir = AppUtils.getAppDataDirectory() + "/data/documents";

    public static File outputFile(Context context, String name)
    {
        // Returns null when AppUtils.ensureParentDirectory reports failure for a path inside
        // documentsDir; otherwise the file sits directly in documentsDir under the given name.
        if (!AppUtils.ensureParentDirectory(context, documentsDir + "/a.a", true)) return null;
        return new File(documentsDir, name);
    }

    public static void addArtBox(PdfWriter writer, Document document)
    {
        // The box is the page minus its margins; for a 595×842 page with 36/36/54/54 margins it
        // runs from (36,54) to (559,788), and FooterPageEvent draws just below it.
        writer.setBoxSize("art", new Rectangle(
            document.leftMargin(),
            document.bottomMargin(),
            document.getPageSize().getWidth() - document.rightMargin(),
            document.getPageSize().getHeight() - document.topMargin()
        ));
    }

    public static BaseFont createBoldFont()
    {
        try {
            // Uses the built-in bold Helvetica with CP1252 encoding, not embedded in the file;
            // callers get null if creation fails.
            return BaseFont.createFont("Helvetica-Bold", BaseFont.CP1252, false);
        }
        catch (DocumentException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    //region Add elements to parent
    public static void addText(String text, PdfPTable parent, int horizAlignment) {
        // These three overloads differ only in which font and span they pass on; each builds a
        // grey-backed cell.
        addTextFontLines(text, parent, horizAlignment, labelFont, 1);
    }

    public static void addTextFont(String text, PdfPTable parent, int horizAlignment, Font font) {
        addTextFontLines(text, parent, horizAlignment, font, 1);
    } // for short text with 1 line

    public static void addTextMaxLines(String text, PdfPTable parent, int horizAlignment, int maxLines) {
        addTextFontLines(text, parent, horizAlignment, labelFont, maxLines);
    }


    public static void addTextFontLines(String text, PdfPTable parent,
        int alignment, Font font, int maxLines)
    {
        PdfPCell par = new PdfPCell(new Phrase(new Chunk(AppUtils.defaultIfNull(text, ""), font)));
        par.setHorizontalAlignment(alignment);
        par.setVerticalAlignment(5);
        par.setBackgroundColor(lightGrey);
        // A maxLines value above 1 becomes the cell's column span, so 3 makes the cell cover three
        // table columns.
        if (maxLines > 1) par.setColspan(maxLines);
        parent.addCell(par);
    }

    public static void addParagraph(String text, PdfPTable parent)
    {
        parent.addCell(makeParagraph(text, parent));
    }

    public static void addIndentedParagraph(String text, PdfPTable parent, int alignment)
    {
        parent.addCell(makeIndentedParagraph(text, parent, alignment));
    }

    public static void addIndentedParagraphFont(String text, PdfPTable parent,
        int alignment, Font font)
    {
        parent.addCell(makeIndentedParagraphFont(text, parent, alignment, font));
    }

    public static void addParagraphFull(String text, PdfPTable parent,
        int horizAlignment, Font font, int spacing, boolean indentFirst)
    {
        parent.addCell(makeParagraphFull(text, parent, horizAlignment, font, spacing, indentFirst));
    }

    public static void addParagraphExact(String text, PdfPTable parent,
        int horizAlignment, int linesBefore, Font font,
        int leading, int maxLines, boolean indentFirst)
    {
        // Arguments are passed by position: the fourth (linesBefore) becomes the cell's vertical
        // alignment and the sixth (leading) becomes the column span in makeParagraphExact.
        parent.addCell(makeParagraphExact(text, parent, horizAlignment,
            linesBefore, font, leading, maxLines, indentFirst));
    }

    public static void addParagraphSpaced(String text, PdfPTable parent, boolean spaced)
    {
        PdfPCell par = makeParagraph(text, parent);
        // When spaced is true, the bottom border width is set to 0.1.
        if (spaced) par.setBorderWidthBottom(0.1f);
        parent.addCell(par);
    }

    public static void addIndentedParagraphSpaced(String text, PdfPTable parent,
        int horizAlignment, boolean indentFirst)
    {
        PdfPCell par = makeIndentedParagraph(text, parent, horizAlignment);
        // Here indentFirst only controls the 0.1 bottom border; the cell from
        // makeIndentedParagraph already keeps its borders.
        if (indentFirst) par.setBorderWidthBottom(0.1f);
        parent.addCell(par);
    }

    public static PdfPCell makeParagraph(String text, PdfPTable parent)
    {
        // The chain runs makeParagraph to makeIndentedParagraph with alignment 0, then to
        // makeIndentedParagraphFont with smallFont, then to makeParagraphFull with 1 and true, and
        // finally to makeParagraphExact.
        return makeIndentedParagraph(text, parent, 0);
    }

    public static PdfPCell makeIndentedParagraph(String text, PdfPTable parent, int alignment)
    {
        return makeIndentedParagraphFont(text, parent, alignment, smallFont);
    }

    public static PdfPCell makeIndentedParagraphFont(String text, PdfPTable parent,
        int alignment, Font font)
    {
        return makeParagraphFull(text, parent, alignment, font, 1, true);
    }

    public static PdfPCell makeParagraphFull(String text, PdfPTable parent,
        int horizAlignment, Font font, int linesBefore, boolean indentFirst)
    {
        // The fixed 4 goes into the leading slot, so it becomes the vertical alignment, and this
        // method's linesBefore becomes the column span when above 1.
        return makeParagraphExact(text, parent, horizAlignment, 4, font, linesBefore, 1, indentFirst);
    }

    public static PdfPCell makeParagraphExact(String text, PdfPTable parent,
        int horizAlignment, int leading, Font font,
        int linesBefore, int maxLines, boolean indentFirst)
    {
        PdfPCell par = new PdfPCell(new Phrase(new Chunk(AppUtils.defaultIfNull(text, ""), font)));
        par.setHorizontalAlignment(horizAlignment);
        // The leading value is used as the cell's vertical alignment, not as line spacing.
        par.setVerticalAlignment(leading);
        // Values of 0 or 1 leave the default single column and row; for example, 2 and 3 give a
        // cell two columns wide and three rows tall.
        if (linesBefore > 1) par.setColspan(linesBefore);
        if (maxLines > 1) par.setRowspan(maxLines);
        // When indentFirst is false, the cell loses all its borders.
        if (!indentFirst) par.setBorder(0);
        return par;
    }
    //endregion

    public static void addHeading(PdfPTable parent, String text)
    {
        Paragraph chunk = new Paragraph(new Phrase(AppUtils.defaultIfNull(text, ""), smallFont));
        PdfPCell par = new PdfPCell(chunk);
        // A fixed leading of 0 plus 1.25 times the font size gives 11.25-point line spacing for
        // the 9-point smallFont.
        par.setLeading(0, 1.25f);
        par.setPaddingTop(0f);
        par.setPaddingBottom(3f);
        parent.addCell(par);
    }

    public static void addLabelValue(PdfPTable parent, String label, String value,
        boolean newLine)
    {
        Phrase phrase = new Phrase();
        phrase.add(new Chunk(AppUtils.defaultIfNull(label, ""), bodyFont));
        // The label is in bold 10-point type, followed by either a line break or one space, then
        // the value in 9-point type; a null label or value prints as empty.
        phrase.add(newLine? Chunk.NEWLINE : " ");
        phrase.add(new Chunk(AppUtils.defaultIfNull(value, ""), smallFont));
        Paragraph chunk = new Paragraph(phrase);
        PdfPCell par = new PdfPCell(chunk);
        par.setLeading(0, 1.25f);
        par.setPaddingTop(0f);
        par.setPaddingBottom(3f);
        parent.addCell(par);
    }

    public static void addImages(PdfPTable parent, ArrayList<Image> pictures)
    {
        Paragraph chunk = new Paragraph();
        Image picture;
        for (Image p : pictures) {
            picture = p;
            // The 1000-point width limit rarely applies, so in practice each picture is scaled to
            // a 58-point height with its aspect ratio kept; a 400×300 image becomes about 77×58.
            // This changes the caller's Image objects.
            picture.scaleToFit(1000f, 58f);
            // Two spaces separate the pictures, but none is added before the first.
            if (chunk.getChunks().size() > 0) chunk.add(new Chunk("  "));
            // Each image is placed inline, raised by 6 points from the text baseline.
            chunk.add(new Chunk(picture, 0, 6, false));
        }
        PdfPCell paragraph = new PdfPCell(chunk);
        // The cell spans every column of the table, so the picture strip takes a full row; an
        // empty list still adds an empty cell.
        paragraph.setColspan(parent.getNumberOfColumns());
        paragraph.setRotation(0);
        paragraph.setPaddingTop(5f);
        paragraph.setPaddingBottom(0);
        paragraph.setPaddingLeft(5f);
        paragraph.setPaddingRight(5f);
        parent.addCell(paragraph);
    }

    /**
     * Check to see if any app is able to handle PDF intents
     */
    public static boolean isPdfViewerInstalled(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The query only matches intent filters, so the test file does not need to exist.
        intent.setDataAndType(Uri.fromFile(new File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "test.pdf")),
            "application/pdf");
        List list = context.getPackageManager().queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

    public static void openOrShare(Context context, File file, int option)
    {
        // Option 1 views the file directly, and a failure to start a viewer is reported in a
        // dialog.
        if (option == 1) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            try {
                context.startActivity(intent);
            }
            catch (Exception e) {
                e.printStackTrace();
                AppUtils.showMessageDialog(context, "Open PDF", "Failed to start",
                    null);
            }
        }
        else {
            // Any other option sends a one-element list of URIs through a chooser; exceptions from
            // startActivity here reach the caller, which in PdfTask catches and logs them.
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/plain");
            ArrayList<Uri> files = new ArrayList<>();
            files.add(Uri.fromFile(file));
            intent.putExtra(Intent.EXTRA_STREAM, files);
            context.startActivity(Intent.createChooser(intent, "Share with"));
        }
    }
}
