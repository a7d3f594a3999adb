// Stand-in for the platform's log factory: a log per class that writes "LEVEL class message" to
// standard error; "{}" in a message takes the next argument.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            private void write(String level, String format, Object... args) {
                StringBuilder s = new StringBuilder(String.valueOf(format));
                for (Object arg : args) {
                    int at = s.indexOf("{}");
                    if (at < 0) {
                        s.append(' ').append(arg);
                    } else {
                        s.replace(at, at + 2, String.valueOf(arg));
                    }
                }
                System.err.println(level + " " + name + " " + s);
            }

            @Override
            public void info(String message) {
                write("INFO", message);
            }

            @Override
            public void warn(String message) {
                write("WARN", message);
            }

            @Override
            public void debug(String format, Object... args) {
                write("DEBUG", format, args);
            }

            @Override
            public void error(String message) {
                write("ERROR", message);
            }

            @Override
            public void error(String message, Throwable t) {
                write("ERROR", message);
                t.printStackTrace();
            }

            @Override
            public void error(String format, Object... args) {
                write("ERROR", format, args);
            }
        };
    }
}
