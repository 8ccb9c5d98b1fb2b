// Stand-in for the host platform: a common filter column.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
}
