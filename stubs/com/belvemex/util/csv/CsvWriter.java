// Stand-in for the maker's library class com.belvemex.util.csv.CsvWriter (not published
// anywhere): writes rows of RFC 4180 style CSV to a Writer.
package com.belvemex.util.csv;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes one line per row; a field holding a comma, a double quote or a line break is put in
 * double quotes, with its quotes doubled. A null field is written empty.
 */
public class CsvWriter {
	private final Writer out;

	public CsvWriter(Writer out) {
		this.out = out;
	}

	public void writeRow(String[] fields) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) line.append(',');
			String field = fields[i] == null ? "" : fields[i];
			if (field.indexOf(',') >= 0 || field.indexOf('"') >= 0 || field.indexOf('\n') >= 0 || field.indexOf('\r') >= 0) {
				line.append('"').append(field.replace("\"", "\"\"")).append('"');
			} else {
				line.append(field);
			}
		}
		line.append('\n');
		out.write(line.toString());
	}

	public void close() throws IOException {
		out.close();
	}
}
