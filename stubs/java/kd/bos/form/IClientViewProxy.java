// Stand-in for the platform's channel to the client: calls on client controls.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
