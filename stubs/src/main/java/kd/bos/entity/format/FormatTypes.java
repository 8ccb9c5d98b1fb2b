// Stand-in for the host platform: kinds of value format.
package kd.bos.entity.format;

public enum FormatTypes {
    Number, Currency, Date, Time, DateTime
}
