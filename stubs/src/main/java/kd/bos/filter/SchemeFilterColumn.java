// Stand-in for the host platform: a scheme filter column.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {
}
