package com.belvemex.onthejob.items;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom fields of one section ("JobDetails" or "JobItemDetails") for one owner, in display
 * order, as read by etbPrefsJobSectionFields.loadSection.
 */
public class FieldSection {
    public String name = null;
    public int nextFieldId = 10000;
    public List<CustomField> fields = new ArrayList<CustomField>();

    /** The field with the given id, or null. */
    public CustomField getField(int id) {
        for (CustomField field : fields) {
            if (field.id == id) return field;
        }
        return null;
    }
}
