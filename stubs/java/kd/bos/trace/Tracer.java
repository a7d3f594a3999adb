// Stand-in for the platform's tracer: spans are not recorded.
package kd.bos.trace;

public final class Tracer {
    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return () -> {
        };
    }
}
