// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void debug(String msg);

    void debug(String msg, Throwable t);

    /** The message is a String.format pattern for the arguments. */
    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String format, Object... args);

    void debug(String format, Object... args);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
