/*
 * Configurable formatter that shortens strings through StringTools.splitString, marking shortened
 * output with a caller-given suffix, and renders SQL timestamps and dates with a stored pattern;
 * blank strings and null dates yield an empty string.
 */
package net.gartania.engine.common;

import java.sql.Date;
import java.sql.Timestamp;

import net.sylaria.util.StringTools;

public class Formation {
	/**
	 * Pattern used by both getDate overloads; it stays null until setDateFormat is called.
	 */
	private String dataFormat = null;
	private double rate = 0;
	private int limit = 0;
	private int precision = -1;

	public Formation() {}

	public String getDateFormat() {
		return this.dataFormat;
	}

	public void setLimitCount(int limit) {
		this.limit = limit;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public String getString(String value, String dot) {
		if (StringTools.isBlankStr(value))
			return "";
		String _value = StringTools.splitString(value, limit, rate);
		// The suffix is appended only when splitString returned text different from the input, so
		// with dot "..." a shortened value ends in "..." and an unchanged one gets nothing.
		return new StringBuffer(_value).append(_value.equals(value) ? "" : dot)
				.toString();
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public String getPrecision(double value) {
		return null;
	}

	public String getDate(Timestamp time) throws Exception {
		if (time == null)
			return "";
		return StringTools.getDateByFormat(time, dataFormat);
	}

	public String getDate(java.sql.Date time) throws Exception {
		if (time == null)
			return "";
		return StringTools.getDateByFormat(time, dataFormat);
	}

	public void setDateFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}
}
