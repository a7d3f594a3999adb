package kd.scmc.sm.formplugin.tpl;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scmc.sm.business.helper.OrgHelper;

/**
 * List template of the sales bills: the plug-in hears the clicks of the list's toolbar, and the list
 * shows only the bills of the sales orgs in which the current user has the bill's permissions.
 */
public class BillTplListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String billFormId = ((IListView) this.getView()).getBillFormId();
        e.getQFilters().add(new QFilter("org", "in", OrgHelper.getHasPermissionOrg(billFormId, OrgHelper.getFisSaleViewType())));
    }
}
