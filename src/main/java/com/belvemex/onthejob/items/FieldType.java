package com.belvemex.onthejob.items;

/**
 * Type of a custom field or report field. A custom field stores its type as the ordinal, so the
 * order must stay as it is: the first six are the types the field editor offers
 * (field_types_values), the rest are used by the reports only.
 */
public enum FieldType {
    TEXT,
    NUMBER,
    MONEY,
    DATE,
    DATE_TIME,
    VALUE_LIST,
    BOOLEAN,
    SYSTEM,
    CUSTOM,
    KEY_LIST
}
