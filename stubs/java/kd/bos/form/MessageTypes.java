// Stand-in for the platform's kinds of message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
