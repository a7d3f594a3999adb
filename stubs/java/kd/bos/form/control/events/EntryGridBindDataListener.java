// Stand-in for the platform's grid data-bind listener.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
