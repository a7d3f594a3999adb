package kd.scmc.sm.formplugin.tpl;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * List template of the sales bills: the plug-in hears the clicks of the list's toolbar. It adds no
 * list filter, and the deliver notice lists built on it add none either.
 */
public class BillTplListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }
}
