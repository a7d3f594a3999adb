// Stand-in for the platform's inline style of a shown form: its width and height.
package kd.bos.form;

public class StyleCss {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
