// Stand-in for the platform's page cache: text values by key, kept for the life of one open form.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    /** Puts a value; a null value removes the key. */
    void put(String key, String value);

    void remove(String key);
}
