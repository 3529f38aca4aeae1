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

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Page event that draws the footer on each page, using the "art" box set by PdfUtils.addArtBox.
 */
public class FooterPageEvent extends PdfPageEventHelper
{
    Context context;
    String footerDate;

    public FooterPageEvent(Context context) {
        this.context = context;
        // Captured once, so every page of one report shows the same creation time.
        this.footerDate = AppUtils.formatTime(context, System.currentTimeMillis(), false);
    }

    // Draws a separator line, the logo, a credit link, the creation date and the page number

    @Override public void a(PdfWriter writer, Document document)
    {
        // Null unless the "art" box was set on the writer before pages were written.
        Rectangle art = writer.getBoxSize("art");
        PdfContentByte content = writer.f();

        LineSeparator head = new LineSeparator();
        head.setLineColor(a.a.a.a_2.i);
        head.drawLine(content, art.x(), art.y(), art.w() - 3f);

        // A logo failure is printed and skipped, so the footer text below is still drawn.
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(context.getAssets().open("Icon4W32.png"));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Re-encodes the asset as PNG bytes for Image.getInstance. Quality 100 is ignored for
            // the lossless PNG format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image logo = Image.getInstance(stream.toByteArray());
            logo.a(art.x(), art.w() - 21f);
            logo.a(50f);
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

        // Starts 22 points right of the box edge, on the same baseline as the date and the page
        // number.
        Phrase phrase = new Phrase(new Chunk("Created by ", PdfUtils.smallFont));
        Anchor link = new Anchor(new Chunk("4W Job Manager", PdfUtils.linkFont));
        link.a("http://www.vendor.example");
        phrase.add(link);
        ColumnText.showTextAligned(content, Element.ALIGN_LEFT,
            phrase,
            art.x() + 22, art.w() - 17, 0);

        ColumnText.showTextAligned(content, Element.ALIGN_LEFT,
            new Phrase(footerDate, PdfUtils.smallFont),
            art.x() + (art.y() - art.x()) / 2f, art.w() - 17, 0);

        ColumnText.showTextAligned(content, Element.ALIGN_RIGHT,
            new Phrase(String.format("page %d", writer.n()), PdfUtils.smallFont),
            art.y(), art.w() - 17, 0);
    }
}
