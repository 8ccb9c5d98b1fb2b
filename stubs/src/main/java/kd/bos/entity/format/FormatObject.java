// Stand-in for the host platform: a user's format settings.
package kd.bos.entity.format;

public class FormatObject {
    private String datePattern = "yyyy-MM-dd";
    private String timePattern = "HH:mm:ss";
    private String currencySymbol = "";

    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }

    public String getTimePattern() {
        return timePattern;
    }

    public void setTimePattern(String timePattern) {
        this.timePattern = timePattern;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }
}
