/*
 * Manages the salesperson (operator), operator group and department fields of a bill form. It
 * narrows the F7 pick lists of those three fields by the bill's org and keeps the fields
 * consistent when the operator or group changes. For new manual bills it fills defaults from the
 * current user's operator records, and it shows the operator's phone in a label. It blocks save,
 * submit and audit when the org's group isolation parameter is on and either field is empty.
 * Change handling and defaults run only when the page cache value billcretype counts as manual to
 * BillImportHelper. After binding, it stores under isdraw whether any link row points to a source
 * bill.
 */
package kd.scmc.sm.formplugin.tpl;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.sm.business.helper.AppParameterHelper;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.DeptF7Helper;
import kd.scmc.sm.business.helper.OperGrpHelper;
import kd.scmc.sm.enums.EnableStatusEnum;

/**
 * The plugin registers itself as the F7 listener in registerListener, so beforeF7Select receives
 * only picks on the fields it was attached to.
 */
public class BillBizInfoPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(BillBizInfoPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 业务经办人项绑定过滤监听
        BasedataEdit operatorGroupEdit = (BasedataEdit) this.getView().getControl("operatorgroup");
        // Each control is looked up by key and may be absent from a given layout. The null checks
        // let the plugin sit on forms that lack some of these fields.
        if (operatorGroupEdit != null) {
            operatorGroupEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit operatorEdit = (BasedataEdit) this.getView().getControl("operator");
        if (operatorEdit != null) {
            operatorEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit deptEdit = (BasedataEdit) this.getView().getControl("dept");
        if (deptEdit != null) {
            deptEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Try-with-resources closes the trace span on every exit, including the early return when
        // org is empty.
        try (TraceSpan span = Tracer.create("BillBizInfoPlugin", "beforeF7Select: " + e.getProperty().getName())) {
            String key = e.getProperty().getName();
            IDataModel model = this.getModel();
            long userId = UserServiceHelper.getCurrentUserId();
            DynamicObject org = (DynamicObject) model.getValue("org");
            // Without an org, this plugin sets no filter at all on the pick list.
            if (null == org) {
                return;
            }
            Long orgId = (Long) org.getPkValue();
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            switch (key) {
            case "operator":
                try {
                    // If building the operator filter throws, the message is logged and the list
                    // falls back to a plain filter of opergrptype equal to the configured operator
                    // group type.
                    showParameter.getListFilterParameter().setQFilters(OperGrpHelper.buildOperatorFilter(userId, org, showParameter));
                } catch (Exception ex) {
                    log.error(ex.getMessage());
                    showParameter.getListFilterParameter().setFilter(new QFilter("opergrptype", "=", OperGrpHelper.getOperatorGroupType()));
                }
                break;
            case "operatorgroup":
                DynamicObject operator = (DynamicObject) model.getValue("operator");
                // The group list is filtered by org and by the operator currently on the bill,
                // which may be null.
                showParameter.getListFilterParameter().setQFilters(OperGrpHelper.buildOperatorGrpFilter(org, operator));
                break;
            case "dept":
                // 选择部门过滤
                DeptF7Helper.beforeDept(showParameter, model.getDataEntity(), "dept");
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String billcretype = this.getPageCache().get("billcretype");
        // For creation types that are not manual, the method returns before super.propertyChanged,
        // so neither this handling nor the base handling runs.
        if (!BillImportHelper.isManual(billcretype)) {
            return;
        }
        super.propertyChanged(e);
        try (TraceSpan span = Tracer.create("BillBizInfoPlugin", "propertyChanged: " + e.getProperty().getName())) {
            String propName = e.getProperty().getName();
            ChangeData[] valueSet = e.getChangeSet();

            // Only the first change row is read.
            Object newValue = valueSet[0].getNewValue();
            Object oldValue = valueSet[0].getOldValue();
            // When both old and new values are data objects with equal primary keys, the change is
            // ignored. For example, reselecting the same operator does not overwrite the group or
            // department.
            if (newValue != null && oldValue != null && newValue instanceof DynamicObject && oldValue instanceof DynamicObject) {
                DynamicObject newDynamicObject = (DynamicObject) newValue;
                DynamicObject oldDynamicObject = (DynamicObject) oldValue;
                if (newDynamicObject.getPkValue().equals(oldDynamicObject.getPkValue())) {
                    return;
                }
            }

            if (propName.equalsIgnoreCase("operatorgroup")) {
                // The casts assume these two properties hold data objects or null.
                changeOperatorGroup((DynamicObject) newValue);
            } else if (propName.equalsIgnoreCase("operator")) {
                changeOperator((DynamicObject) newValue);
            }
        }
    }

    // 切换业务经办人
    private void changeOperator(DynamicObject operator) {
        if (operator != null) {
            // The operator is reloaded from cache so that operatorgrpid and the linked user, with
            // that user's phone, are available.
            operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
            // The group always follows the chosen operator and is made editable before the org
            // check. Without an org, only the department and phone steps are skipped.
            this.getModel().setValue("operatorgroup", operator.get("operatorgrpid"));
            this.getView().setEnable(Boolean.TRUE, new String[] {"operatorgroup"});
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (null == org) {
                return;
            }
            Long userID = null;
            if (operator.get("operatorid") != null) {
                userID = (Long) ((DynamicObject) operator.get("operatorid")).getPkValue();
            }
            if (userID != null) {
                // The department is the user's main org as returned by UserServiceHelper, not a
                // value chosen on the form.
                Long deptID = UserServiceHelper.getUserMainOrgId(userID);
                this.getModel().setValue("dept", deptID);
            }
            if (this.getView().getControl("operatorphone") != null) {
                DynamicObject user = operator.getDynamicObject("operatorid");
                ((Label) this.getView().getControl("operatorphone")).setText(user == null ? null : (String) user.get("phone"));
            }
        } else {
            // Clearing the operator disables the group and empties both the group and the
            // department, so a group cannot stay set without an operator.
            this.getView().setEnable(Boolean.FALSE, new String[] {"operatorgroup"});
            this.getModel().setValue("operatorgroup", null);
            this.getModel().setValue("dept", null);
            if (this.getView().getControl("operatorphone") != null) {
                ((Label) this.getView().getControl("operatorphone")).setText((String) null);
            }

        }
    }

    // 切换业务经办人组
    private void changeOperatorGroup(DynamicObject operatorGroup) {
        // Only clearing the group has an effect, emptying operator and department. Picking a
        // different group leaves the operator as it is.
        if (operatorGroup == null) {
            this.getModel().setValue("operator", null);
            this.getModel().setValue("dept", null);
        }
    }

    // 创建新单给业务经办人组和业务经办人设置默认值
    @Override
    public void afterCreateNewData(EventObject e) {
        try (TraceSpan span = Tracer.create("BillBizInfoPlugin", "afterCreateNewData")) {
            String billcretype = this.getPageCache().get("billcretype");
            // Non-manual bills return here before super.afterCreateNewData runs.
            if (!BillImportHelper.isManual(billcretype)) {
                return;
            }
            super.afterCreateNewData(e);
            IDataModel model = this.getModel();
            long userId = UserServiceHelper.getCurrentUserId();
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (null == org) {
                return;
            }

            // Defaults are applied only when both fields are empty, so values already present on a
            // new bill are kept.
            if (model.getValue("operator") == null && model.getValue("operatorgroup") == null) {
                String operatorGrpType = OperGrpHelper.getOperatorGroupType();
                // Candidate groups are those visible to the org under base-data control, of the
                // configured group type, and enabled.
                QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long) org.getPkValue());
                QFilter qFilter02 = new QFilter("operatorgrouptype", "=", operatorGrpType);
                QFilter qFilter03 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[] {qFilter01, qFilter02, qFilter03});

                // When no group matches, nothing is defaulted.
                if (map.size() != 0) {
                    QFilter qFilter11 = new QFilter("operatorgrpid", "in", map.keySet());
                    QFilter qFilter12 = new QFilter("operatorid", "=", userId);
                    QFilter qFilter13 = new QFilter("invalid", "=", Boolean.valueOf(false));
                    // The query finds operator rows for the current user that belong to any
                    // candidate group and are not invalid.
                    DynamicObject[] operators = BusinessDataServiceHelper.load("bd_operator",
                            "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype", new QFilter[] {qFilter11, qFilter12, qFilter13});

                    if (operators != null && operators.length > 0) {
                        // If the user belongs to several matching groups, the first row returned
                        // supplies the operator and group. The query sets no ordering, so this
                        // code does not fix which group wins.
                        model.setValue("operator", operators[0].getPkValue());
                        Long operatorGrpId = (Long) operators[0].get("operatorgrpid");
                        model.setValue("operatorgroup", operatorGrpId);
                        Long deptId = UserServiceHelper.getUserMainOrgId(userId);
                        model.setValue("dept", deptId);
                    }
                }
            }
        }
    }

    // 绑定数据后设置业务经办人电话及业务经办人组的可编辑状态
    @Override
    public void afterBindData(EventObject e) {
        try (TraceSpan span = Tracer.create("BillBizInfoPlugin", "afterBindData")) {
            IDataModel model = this.getModel();
            // 业务经办人电话显示
            Object value = model.getValue("operator");
            if (value != null) {
                DynamicObject operator = (DynamicObject) value;
                // Display mirrors changeOperator, making the group editable and showing the phone,
                // but there is no org check here.
                operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
                this.getView().setEnable(Boolean.TRUE, new String[] {"operatorgroup"});
                if (this.getView().getControl("operatorphone") != null) {
                    DynamicObject user = operator.getDynamicObject("operatorid");
                    ((Label) this.getView().getControl("operatorphone")).setText(user == null ? null : (String) user.get("phone"));
                }
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[] {"operatorgroup"});
                if (this.getView().getControl("operatorphone") != null) {
                    ((Label) this.getView().getControl("operatorphone")).setText((String) null);
                }
            }

            // The result of isDraw is stored as the text "true" or "false" for other code on this
            // page.
            this.getPageCache().put("isdraw", String.valueOf(isDraw()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        // 当开关开启时，如果业务经办人/业务组为空则不让保存，提交和审核。
        if (args.getSource() instanceof Save || args.getSource() instanceof Submit || args.getSource() instanceof Audit) {
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (null == org) {
                return;
            }
            // The parameter is read per org. A missing or non-Boolean value counts as off.
            Object operatorGroupIsolate = AppParameterHelper.getSmAppParameter((Long) org.getPkValue(), "foperatorgroupisolate");
            if (operatorGroupIsolate instanceof Boolean && (boolean) operatorGroupIsolate) {
                // The group is checked before the operator. When both are empty, the operation is
                // cancelled at the group check with the same tip.
                if (model.getValue("operatorgroup") == null) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("当前销售组织已启用业务组数据隔离，请填写销售员。", "BillBizInfoPlugin_1",
                            "scmc-sm-formplugin", new Object[0]));
                    return;
                }
                if (model.getValue("operator") == null) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("当前销售组织已启用业务组数据隔离，请填写销售员。", "BillBizInfoPlugin_1",
                            "scmc-sm-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }

    // 判断单据是否由上游单据下推生成
    private boolean isDraw() {
        String formId = this.getView().getEntityId();
        // A form with no link set, or with an empty one, is treated as not drawn from an upstream
        // bill.
        LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(formId);
        if (linkSet != null && linkSet.getItems() != null && !linkSet.getItems().isEmpty()) {
            ExtendedDataEntitySet dataSet = new ExtendedDataEntitySet();
            DynamicObject billObj = this.getModel().getDataEntity();
            // Parse splits the bill into its entities by key so that the link entry rows named in
            // the link set can be found.
            dataSet.Parse(new DynamicObject[] {billObj}, (MainEntityType) billObj.getDataEntityType());
            for (LinkSetItemElement linkEntry : linkSet.getItems()) {
                ExtendedDataEntity[] rows = dataSet.FindByEntityKey(linkEntry.getLinkEntityKey());
                if (rows != null && rows.length > 0) {
                    for (ExtendedDataEntity row : rows) {
                        // The first link row carrying a non-zero source bill id makes the result
                        // true.
                        if (this.haveSourceBillId(row.getDataEntity())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    private boolean haveSourceBillId(DynamicObject linkRow) {
        LinkEntryType linkType = (LinkEntryType) linkRow.getDataEntityType();
        Long sBillId = (Long) linkType.getSBillIdProp().getValueFast(linkRow);
        // A null source id and a zero source id both count as having no source bill.
        return sBillId != null && sBillId != 0L;
    }



}
