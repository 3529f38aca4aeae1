package com.belvemex.onthejob.docs.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belvemex.onthejob.AppUtils;
import com.lowagie.text.Anchor;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.LineSeparator;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Draws the same footer under the content area of every PDF page as each page ends. The date is
 * formatted once in the constructor, and onEndPage positions everything relative to the "art" box,
 * which PdfUtils.addArtBox must register on the writer before the first page ends.
 */
public class FooterPageEvent extends PdfPageEventHelper
{
    Context context;
    String footerDate;

    public FooterPageEvent(Context context) {
        this.context = context;
        // Because the date is captured once here, every page of one report shows the same creation
        // time.
        this.footerDate = AppUtils.formatTime(context, System.currentTimeMillis(), false);
    }

    // Draws a separator line, the logo, a credit link, the creation date and the page number

    @Override public void onEndPage(PdfWriter writer, Document document)
    {
        // The art box bottom equals the bottom margin, so everything drawn below it lands in the
        // margin strip; with a 54-point margin the line sits at y=51 and the text baseline at
        // y=37.
        Rectangle art = writer.getBoxSize("art");
        PdfContentByte content = writer.getDirectContent();

        LineSeparator head = new LineSeparator();
        head.setLineColor(Color.GRAY);
        head.drawLine(content, art.getLeft(), art.getRight(), art.getBottom() - 3f);

        try {
            // The logo is decoded from the app assets again for each page.
            Bitmap bitmap = BitmapFactory.decodeStream(context.getAssets().open("Icon4W32.png"));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image logo = Image.getInstance(stream.toByteArray());
            // The logo sits at the left edge, 21 points below the box, and is scaled to half size.
            logo.setAbsolutePosition(art.getLeft(), art.getBottom() - 21f);
            logo.scalePercent(50f);
            document.add((Element) logo);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (BadElementException e) {
            e.printStackTrace();
        }
        catch (DocumentException e) {
            e.printStackTrace();
        }

        Phrase phrase = new Phrase(new Chunk("Created by ", PdfUtils.smallFont));
        // The credit text is an anchor, so it is clickable in PDF viewers.
        Anchor link = new Anchor(new Chunk("4W Job Manager", PdfUtils.linkFont));
        link.setReference("http://www.vendor.example");
        phrase.add(link);
        // The credit starts 22 points in from the left, which leaves room for the half-size logo.
        ColumnText.showTextAligned(content, Element.ALIGN_LEFT,
            phrase,
            art.getLeft() + 22, art.getBottom() - 17, 0);

        // The date starts at the horizontal middle of the box and is left-aligned, so it runs
        // rightward from the centre.
        ColumnText.showTextAligned(content, Element.ALIGN_LEFT,
            new Phrase(footerDate, PdfUtils.smallFont),
            art.getLeft() + (art.getRight() - art.getLeft()) / 2f, art.getBottom() - 17, 0);

        // The page number is right-aligned to the box's right edge, for example "page 3".
        ColumnText.showTextAligned(content, Element.ALIGN_RIGHT,
            new Phrase(String.format("page %d", writer.getPageNumber()), PdfUtils.smallFont),
            art.getRight(), art.getBottom() - 17, 0);
    }
}
