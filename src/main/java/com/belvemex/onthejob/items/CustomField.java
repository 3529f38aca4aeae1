package com.belvemex.onthejob.items;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One custom field of a section (JobDetails or JobItemDetails): its definition, and the value it
 * holds when the field is used to pack or read a record's data. Ids below 10000 are the built-in
 * fields; fields the user adds get ids from 10000 on.
 */
public class CustomField implements Serializable {
    public int id = 0;
    public int type = FieldType.TEXT.ordinal();
    public String prompt = null;
    public boolean visible = true;
    public String value = null;
    public ArrayList<ValueOption> values = null;
    public int nextValueId = 0;
}
