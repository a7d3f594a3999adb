// Stand-in for the platform's search-click event of a list's filter container: the user
// searched (the values reach the list's filters, see ListView).
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }
}
