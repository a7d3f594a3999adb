// Stand-in for the platform's link set item: one entity of a form whose rows carry source links.
package kd.bos.entity;

public class LinkSetItemElement {
    private final String linkEntityKey;

    public LinkSetItemElement(String linkEntityKey) {
        this.linkEntityKey = linkEntityKey;
    }

    public String getLinkEntityKey() {
        return linkEntityKey;
    }
}
