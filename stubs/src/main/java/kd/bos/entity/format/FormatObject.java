// Stand-in for the host platform: a user's format settings.
package kd.bos.entity.format;

public class FormatObject {
    private String datePattern = "yyyy-MM-dd";
    private String timePattern = "HH:mm:ss";
    private String currencySymbol = "";

    private final CurrencyFormat currencyFormat = new CurrencyFormat();
    private final NumberFormat numberFormat = new NumberFormat();

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    /** Number settings of a user. */
    public static class NumberFormat {
        private int minimumFractionDigits;

        public int getMinimumFractionDigits() {
            return minimumFractionDigits;
        }

        public void setMinimumFractionDigits(int minimumFractionDigits) {
            this.minimumFractionDigits = minimumFractionDigits;
        }
    }

    /** Currency settings of a user. */
    public static class CurrencyFormat extends NumberFormat {
        private String currencyNumber;
        private String currencySymbols = "";

        public String getCurrencyNumber() {
            return currencyNumber;
        }

        public void setCurrencyNumber(String currencyNumber) {
            this.currencyNumber = currencyNumber;
        }

        public String getCurrencySymbols() {
            return currencySymbols;
        }

        public void setCurrencySymbols(String currencySymbols) {
            this.currencySymbols = currencySymbols;
        }
    }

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
