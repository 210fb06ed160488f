package net.sf.jasperreports.types.date;

import java.util.Date;

/** Stand-in for the report engine's DateRange (the report engine is not part of this program): only the members this code calls. */
public interface DateRange {

	Date getStart();

	Date getEnd();
}
