/*
 * Builds the report's document with the page size taken from the job header and fixed margins of
 * 36 points left and right and 54 points top and bottom.
 */
package com.belvemex.onthejob.docs.pdf;

import android.content.Context;

import com.lowagie.text.Document;

public class DocumentWriter extends Document
{
    public DocumentWriter(Context context, JobReportData.JobHeader contactData)
    {
        super();
        configure(context, contactData);
    }

    private void configure(Context context, JobReportData.JobHeader headerData)
    {
        super.setPageSize(headerData.pageSize);
        super.setMargins(36f, 36f, 54f, 54f);
    }
}
