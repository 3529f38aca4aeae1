package com.belvemex.onthejob.items;

import java.util.ArrayList;

/**
 * A record's custom field values as display texts, with the field names in the same order.
 */
public class FieldValues {
    public ArrayList<String> labels = new ArrayList<String>();
    public ArrayList<String> values = new ArrayList<String>();
}
