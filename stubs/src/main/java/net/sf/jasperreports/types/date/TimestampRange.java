package net.sf.jasperreports.types.date;

/** Stand-in for the report engine's TimestampRange (the report engine is not part of this program): a type only. */
public interface TimestampRange extends DateRange {
}
