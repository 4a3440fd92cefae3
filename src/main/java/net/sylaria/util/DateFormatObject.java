/*
 * Holds a date format string and three separator strings; setting the format to null leaves the
 * earlier format unchanged.
 */
package net.sylaria.util;

public class DateFormatObject {
  private String dateFormat = null;
  private String yearSeparator="/";
  private String monthSeparator="/";
  private String daySeparator="";

  public DateFormatObject() {
  }

  public void setDateFormat(String dateFormat) {
    int posYear = -1;
    int posMonth= -1;
    int posDay = -1;
    if (dateFormat == null) {
        return;
    }
    this.dateFormat = dateFormat;


  }


}
