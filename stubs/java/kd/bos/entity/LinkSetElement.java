// Stand-in for the platform's link set of a form: the entities whose rows carry source links.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class LinkSetElement {
    private final List<LinkSetItemElement> items = new ArrayList<>();

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
