/*
 * Reuses the worker pick list unchanged under a second activity class.
 */
package com.belvemex.onthejob;

public class etbAssigneeListAsDialog extends etbAssigneeList
{
}
