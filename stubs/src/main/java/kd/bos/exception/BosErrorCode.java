// Stand-in for the host platform: common platform error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode filterSqlBuilder = new ErrorCode("bos.filterSqlBuilder", "%s");
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "%s");
}
