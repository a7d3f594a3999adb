package kd.scmc.sm.formplugin.tpl;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;
import kd.bos.mvc.bill.BillView;
import kd.bos.form.control.EntryGrid;

class KitScratchTest {
    @Test
    void explore() {
        KitData.store(true);
        BillView view = KitData.newOrder(false);
        int row = view.getModel().createNewEntryRow("billentry");
        view.getModel().setValue("producttype", "B", row);
        view.getModel().setValue("material", KitData.KIT, row);
        view.getModel().setValue("qty", new BigDecimal(10), row);
        System.out.println("ROW " + view.getModel().getEntryRowEntity("billentry", row));
        EntryGrid grid = view.getControl("billentry");
        grid.selectRows(new int[] {0}, 0);
        view.invokeOperation("expandkit");
        for (int i = 0; i < view.getModel().getEntryRowCount("billentry"); i++)
            System.out.println("R" + i + " " + view.getModel().getEntryRowEntity("billentry", i));
        System.out.println(view.getMessages());
    }
}
