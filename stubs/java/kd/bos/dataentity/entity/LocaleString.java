// Stand-in for the platform's multi-language text: one value here, the current locale's.
package kd.bos.dataentity.entity;

public class LocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
