// Stand-in for the host platform: loggers that write to the console.
package kd.bos.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;

public class LogFactory {
    private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR"};
    /** Lowest level written: system property host.log.level (DEBUG, INFO, WARN, ERROR), INFO by default. */
    private static volatile int threshold = level(System.getProperty("host.log.level", "INFO"));

    private static int level(String name) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equalsIgnoreCase(name == null ? "" : name.trim())) {
                return i;
            }
        }
        return 1;
    }

    /** Sets the lowest level written. */
    public static void setLevel(String name) {
        threshold = level(name);
    }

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
            if (level(level) < threshold) {
                return;
            }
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
            write(System.out, "DEBUG", msg, null);
        }

        public void debug(String msg, Throwable t) {
            write(System.out, "DEBUG", msg, t);
        }

        private static String format(String pattern, Object... args) {
            try {
                return String.format(pattern, args);
            } catch (RuntimeException e) {
                return pattern + " " + java.util.Arrays.toString(args);
            }
        }

        public void info(String pattern, Object... args) {
            if (threshold <= 1) {
                write(System.out, "INFO", format(pattern, args), null);
            }
        }

        public void warn(String pattern, Object... args) {
            if (threshold <= 2) {
                write(System.err, "WARN", format(pattern, args), null);
            }
        }

        public void error(String pattern, Object... args) {
            write(System.err, "ERROR", format(pattern, args), null);
        }

        public void debug(String pattern, Object... args) {
            if (threshold <= 0) {
                write(System.out, "DEBUG", format(pattern, args), null);
            }
        }

        public boolean isDebugEnabled() {
            return threshold <= 0;
        }

        public boolean isInfoEnabled() {
            return threshold <= 1;
        }
    }
}
