// Stand-in for the platform's form plug-in: the view it is joined to and the form events the host
// fires on it.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {
    void setView(IFormView view);

    void preOpenForm(PreOpenFormEventArgs e);

    void initialize();

    void registerListener(EventObject e);

    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    void afterCopyData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void propertyChanged(PropertyChangedArgs e);

    void beforeAddRow(BeforeAddRowEventArgs e);

    void afterAddRow(AfterAddRowEventArgs e);

    void beforeDeleteRow(BeforeDeleteRowEventArgs e);

    void afterDeleteRow(AfterDeleteRowEventArgs e);

    void beforeFieldPostBack(BeforeFieldPostBackEvent e);

    void beforeDoOperation(BeforeDoOperationEventArgs e);

    void afterDoOperation(AfterDoOperationEventArgs e);

    void confirmCallBack(MessageBoxClosedEvent e);

    void closedCallBack(ClosedCallBackEvent e);

    void beforeClosed(BeforeClosedEvent e);

    void initImportData(InitImportDataEventArgs e);

    void beforeImportData(BeforeImportDataEventArgs e);

    void afterImportData(ImportDataEventArgs e);
}
