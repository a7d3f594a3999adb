// Stand-in for the platform's toolbar: its item-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar(String key, IFormView view) {
        super(key, view);
    }

    /** Adds the listener (once: a listener already added is not added again). */
    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /**
     * A user's click on an item: every listener hears beforeItemClick, and unless one cancelled,
     * itemClick. Returns false when cancelled.
     */
    public boolean clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent event = new ItemClickEvent(this, itemKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(event);
        }
        return true;
    }
}
