package net.sf.jasperreports.engine;

/** Stand-in for the report engine's JREmptyDataSource (the report engine is not part of this program): one record whose every field is null. */
public class JREmptyDataSource implements JRDataSource {

	private int count = 1;

	@Override
	public boolean next() {
		return count-- > 0;
	}

	@Override
	public Object getFieldValue(JRField jrField) {
		return null;
	}
}
