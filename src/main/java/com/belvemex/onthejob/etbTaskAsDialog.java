/*
 * Adds no members of its own, so all behavior comes from etbTask unchanged.
 */
package com.belvemex.onthejob;

public class etbTaskAsDialog extends etbTask {
}
