// Stand-in for the platform's grid of an entry nested in an entry row.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class SubEntryGrid extends EntryGrid {
    public SubEntryGrid(String key, IFormView view) {
        super(key, view);
    }
}
