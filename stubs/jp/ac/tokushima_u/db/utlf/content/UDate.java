// Replacement for the university's UDate: yyyy-mm-dd.
package jp.ac.tokushima_u.db.utlf.content;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import jp.ac.tokushima_u.db.utlf.UTLFException;

public class UDate {
	private final LocalDate date;

	public UDate(String text) throws UTLFException {
		try {
			date = LocalDate.parse(text.trim());
		} catch(DateTimeParseException ex) {
			throw new UTLFException(ex.getMessage());
		}
	}

	public int year() { return date.getYear(); }

	public int month() { return date.getMonthValue(); }

	public int day() { return date.getDayOfMonth(); }
}
