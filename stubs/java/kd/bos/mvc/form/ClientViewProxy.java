// Stand-in for the platform's channel to the client: the control method calls are kept in order.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<String> calls = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        calls.add(key + "." + methodName + Arrays.toString(args));
    }

    /** The calls made, as "key.method[args]". */
    public List<String> getCalls() {
        return calls;
    }
}
