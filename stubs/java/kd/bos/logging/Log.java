// Stand-in for the platform's log: messages go to standard error.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void warn(String message);

    void debug(String format, Object... args);

    void error(String message);

    void error(String message, Throwable t);

    void error(String format, Object... args);
}
