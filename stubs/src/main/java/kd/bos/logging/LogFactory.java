// Stand-in for the host platform: loggers that write to the console.
package kd.bos.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;

public class LogFactory {
    private static final boolean DEBUG = Boolean.getBoolean("kd.log.debug");

    public static Log getLog(Class<?> clazz) {
        return new ConsoleLog(clazz.getSimpleName());
    }

    public static Log getLog(String name) {
        return new ConsoleLog(name);
    }

    static final class ConsoleLog implements Log {
        private final String name;

        ConsoleLog(String name) {
            this.name = name;
        }

        private void write(PrintStream out, String level, String msg, Throwable t) {
            out.println(LocalDateTime.now() + " " + level + " [" + name + "] " + msg);
            if (t != null) {
                t.printStackTrace(out);
            }
        }

        public void info(String msg) {
            write(System.out, "INFO", msg, null);
        }

        public void info(String msg, Throwable t) {
            write(System.out, "INFO", msg, t);
        }

        public void warn(String msg) {
            write(System.err, "WARN", msg, null);
        }

        public void warn(String msg, Throwable t) {
            write(System.err, "WARN", msg, t);
        }

        public void error(String msg) {
            write(System.err, "ERROR", msg, null);
        }

        public void error(String msg, Throwable t) {
            write(System.err, "ERROR", msg, t);
        }

        public void error(Throwable t) {
            write(System.err, "ERROR", String.valueOf(t), t);
        }

        public void debug(String msg) {
            if (DEBUG) {
                write(System.out, "DEBUG", msg, null);
            }
        }

        public void debug(String msg, Throwable t) {
            if (DEBUG) {
                write(System.out, "DEBUG", msg, t);
            }
        }

        public boolean isDebugEnabled() {
            return DEBUG;
        }

        public boolean isInfoEnabled() {
            return true;
        }
    }
}
