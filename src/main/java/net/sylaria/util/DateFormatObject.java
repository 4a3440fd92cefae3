package net.sylaria.util;

public class DateFormatObject {
  private String dateFormat = null;
  private String yearSeprator="/";
  private String monthSeprator="/";
  private String daySeprator="";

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
