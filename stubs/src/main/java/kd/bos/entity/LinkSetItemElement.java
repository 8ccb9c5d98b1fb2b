// Stand-in for the host platform: one entity key of a link set (where source-bill links are kept).
package kd.bos.entity;

public class LinkSetItemElement {
    private String linkEntityKey;

    public LinkSetItemElement() {
    }

    public LinkSetItemElement(String linkEntityKey) {
        this.linkEntityKey = linkEntityKey;
    }

    public String getLinkEntityKey() {
        return linkEntityKey;
    }

    public void setLinkEntityKey(String linkEntityKey) {
        this.linkEntityKey = linkEntityKey;
    }
}
