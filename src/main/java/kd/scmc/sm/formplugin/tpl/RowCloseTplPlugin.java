/*
 * Handles the "rowunclose" button on the entry toolbar, reopening closed entry rows of an audited,
 * unclosed bill. beforeItemClick first confirms that the bill still exists, that rows are selected
 * and that the header status allows the action. itemClick then collects the selected rows that are
 * closed and not terminated, widening or narrowing the set for kit parent/child groups.
 * execRowUnClose may run a credit check. A warning pauses the flow behind a Yes/No confirm, with
 * its parameters stored as JSON in the page cache until confirmCallBack resumes it. doRowUnClose
 * writes the new row status, updates credit, releases sales-order reserves, logs and refreshes,
 * all inside one transaction.
 */
package kd.scmc.sm.formplugin.tpl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.RowOPHelper;
import kd.scmc.sm.enums.CloseStatusEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.scmc.sm.enums.RowTerminateStatusEnum;
import kd.scmc.sm.enums.StatusEnum;

/**
 * 分录行关闭-模板插件
 *
 */
public class RowCloseTplPlugin extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on the entry toolbar is what routes its button clicks to itemClick and
        // beforeItemClick; if the form has no such toolbar, neither handler fires for it.
        Toolbar toolbar = this.getView().getControl("tbmainentry");
        if (toolbar != null)
            toolbar.addItemClickListener(this);

    }


    /**
     * 判断分录行是否可以反关闭
     *
     */
    private Boolean isCanRowUnClose(Integer rowIndex) {
        // 获取行关闭状态
        String rowCloseStatus = (String) getModel().getValue("rowclosestatus", rowIndex);
        // 获取行终止状态
        String rowTerminateStatus = (String) getModel().getValue("rowterminatestatus", rowIndex);

        // A row qualifies only when its close status is "closed" and its terminate status is
        // either empty (null) or "not terminated"; getRowUnClose repeats the same test for the
        // final filtering.
        if ((rowTerminateStatus == null || RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus)) && RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowCloseStatus)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        EntryGrid entryGrid = this.getControl("billentry");
        int[] selectRows = null;
        if (entryGrid != null) {
            // If the grid is missing, selectRows stays null, so getRowUnClose returns an empty set
            // and the "no row can be un-closed" path runs.
            selectRows = entryGrid.getSelectRows();
        }
        IDataModel model = getModel();
        String operateKey = e.getItemKey();
        String entityName = getModel().getDataEntityType().getName();
        // Only "rowunclose" is handled; any other toolbar key falls through with no effect here.
        switch (operateKey) {
            case "rowunclose":
                // The trace span is closed automatically when the try block ends, including when
                // an exception is thrown.
                try (final TraceSpan _unused = Tracer.create("RowCloseTplPlugin", "rowunclose")) {
                    final Set<Long> unRowCloseEntryIds = getRowUnClose(selectRows, model);
                    // An empty result skips the whole un-close and credit logic and only shows a
                    // tip and writes a failure log.
                    if (!unRowCloseEntryIds.isEmpty()) {
                        execRowUnClose(model, entityName, operateKey, unRowCloseEntryIds);
                    } else {
                        // 写应用日志与提示信息
                        String msg = showNoRowUnCloseMsg(operateKey, entityName);
                        writeAppLog(operateKey, entityName, msg);
                    }
                }
        }
    }


    /**
     * 写应用日志，显示反关闭成功的信息
     *
     */
    private String showRowUnCloseSuccessMsg(String operateKey, String entityName) {
        // 行反关闭操作成功。
        this.getView().showSuccessNotification(ResManager.loadKDString("行反关闭操作成功。", "RowCloseTplPlugin_0", "scmc-sm-formplugin", new Object[0]));
        // 写应用日志
        // 编号为%1$s，%2$s成功。
        String msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”成功。", "DeliverNoticeRowUnClosePlugin_9",
                "scmc-sm-formplugin", new Object[0]), getModel().getValue("billno"), RowOPHelper.getOpName(entityName, operateKey));
        return msg;
    }


    /**
     * 显示没有可反关闭行的提示
     *
     */
    private String showNoRowUnCloseMsg(String operateKey, String entityName) {
        // 写应用日志与提示信息
        // 选中的分录行中没有可反关闭的行。
        this.getView().showTipNotification(ResManager.loadKDString("选中的分录行中没有可反关闭的行。", "RowCloseTplPlugin_1",
                "scmc-sm-formplugin", new Object[0]));
        // 编号为%1$s，%2$s失败。
        String msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”失败。", "DeliverNoticeRowUnClosePlugin_8",
                "scmc-sm-formplugin", new Object[0]), getModel().getValue("billno"), RowOPHelper.getOpName(entityName, operateKey));
        return msg;
    }

    /**
     * 写行操作的应用日志
     *
     */
    private void writeAppLog(String operateKey, String entityName, String msg) {
        // The bill's organisation is passed to the log writer together with a fresh
        // OperationResult from RowOPHelper.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        OperationResult operationResult = RowOPHelper.createOperationResult();
        RowOPHelper.writeLog(operationResult, org, operateKey, msg, entityName);
    }

    /**
     * 执行分录行的反关闭
     *
     */
    private void execRowUnClose(IDataModel model, String entityName, String operateKey, Set<Long> unRowCloseEntryIds) {
        Set<Long> successIDs = new HashSet<>(1);
        // The set holds only this bill's header id, which is the shape the credit check expects
        // for its bill id argument.
        successIDs.add(model.getDataEntity().getLong("id")); // 表头主键ID
        // 判断单据需要反关闭分录id时，是否要调用授信的接口
        boolean isCredit = RowOPHelper.needInvokeCredit(entityName, operateKey);
        // 反关闭前进行授信检查
        if (isCredit) {
            // A non-empty return means the credit check objected; an empty list lets the un-close
            // proceed directly.
            List<Map<String, String>> returnMsgList = RowOPHelper.checkCredit(entityName, successIDs, unRowCloseEntryIds, "billentry", operateKey);
            if (!returnMsgList.isEmpty()) {
                String message = returnMsgList.get(0).get("message");
                // Only the first returned message is inspected: a "warning" asks the user to
                // confirm, while any other type blocks the action with a tip.
                if ("warning".equals(returnMsgList.get(0).get("messageType"))) {
                    ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("creditWarningMessage", this);
                    getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
                    // 拼装传输参数
                    String packageDataStr = getPackageDataStr(unRowCloseEntryIds, entityName, operateKey);
                    // The confirm dialog answers asynchronously, so the ids, entity name and
                    // operation key are cached under "rowUnClosePageCache" for confirmCallBack to
                    // rebuild the call.
                    getView().getPageCache().put("rowUnClosePageCache", packageDataStr);

                } else {
                    getView().showTipNotification(message);
                }
                // Execution stops here in both cases; after a warning, the un-close resumes only
                // if the user answers Yes.
                return;
            }
        }
        // 执行反关闭操作
        doRowUnClose(entityName, operateKey, unRowCloseEntryIds, isCredit);
    }

    /**
     * 拼装数据JSON
     *
     */
    private String getPackageDataStr(Set<Long> unRowCloseEntryIds, String entityName, String operateKey) {
        JSONObject json = new JSONObject();
        // The ids are joined with commas, for example {101, 102} becomes "101,102" (order follows
        // the HashSet); confirmCallBack splits this back into longs.
        json.put("unRowCloseEntryIds", StringUtils.join(unRowCloseEntryIds.toArray(), ","));
        json.put("entityName", entityName);
        json.put("itemKey", operateKey);
        return json.toString();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("creditWarningMessage".equals(callBackId)) {
            // A No answer simply drops the cached request and nothing is changed.
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                IPageCache pageCache = this.getView().getPageCache();
                String rowUnClosePageCache = pageCache.get("rowUnClosePageCache");// 反关闭参数缓存
                JSONObject json = JSONObject.parseObject(rowUnClosePageCache);
                String entityName = (String) json.get("entityName");
                String operateKey = (String) json.get("itemKey");
                String unRowCloseEntryIdsStr = (String) json.get("unRowCloseEntryIds");

                // 反关闭分录行id
                Set<Long> unRowCloseEntryIds = new HashSet<>();
                // A blank id string yields an empty set, so doRowUnClose then updates no entry.
                if (StringUtils.isNotBlank(unRowCloseEntryIdsStr)) {
                    String[] unRowCloseEntryIdsStrArray = unRowCloseEntryIdsStr.split(",");
                    for (String unRowCloseEntryId : unRowCloseEntryIdsStrArray) {
                        unRowCloseEntryIds.add(Long.parseLong(unRowCloseEntryId));
                    }
                }
                // 执行反关闭操作
                doRowUnClose(entityName, operateKey, unRowCloseEntryIds, true);
            }
        }
    }


    /**
     * 执行反关闭操作
     *
     */
    private void doRowUnClose(String entityName, String operateKey, Set<Long> unRowCloseEntryIds, boolean isCredit) {
        // Joins or starts a transaction, so the status save, credit update and reserve call commit
        // or roll back together.
        TXHandle tx = TX.required();
        try {
            // 执行保存操作
            // 修改分录行关闭状态为未关闭，只保存此字段值，不触发其它业务逻辑
            DynamicObject[] load = BusinessDataServiceHelper.load(entityName, "rowclosestatus",
                    new QFilter[]{new QFilter("id", "=", getModel().getValue("id"))});

            for (DynamicObject dynamicObject : load) {
                DynamicObjectCollection billentry = dynamicObject.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billentry) {
                    // Rows are matched by entry id, not by grid index, so the order of the id set
                    // does not matter.
                    if (unRowCloseEntryIds.contains(entry.getLong("id"))) {
                        entry.set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());
                    }
                }
            }
            // The status change is written here, before credit and reserve handling; a later
            // exception rolls it back through the catch block.
            SaveServiceHelper.update(load);

            // 如果单据需要调用授信，则执行授信保存操作
            if (isCredit) {
                Set<Long> successIDs = new HashSet<>();
                // A new header-id set is built here because this method can also be entered from
                // confirmCallBack, where execRowUnClose's set is not available.
                successIDs.add((Long) getModel().getValue("id"));
                // 调用授信接口
                RowOPHelper.updateCredit(entityName, successIDs, unRowCloseEntryIds, "billentry", operateKey);
                // 授信分布式事务监听器
                TX.addCommitListener(CreditTxListener.create(successIDs, operateKey));
            }

            // Only sales orders restore reserves released by row close; a failed service result
            // becomes a KDBizException, which rolls back the status save.
            if ("sm_salorder".equals(entityName) && !unRowCloseEntryIds.isEmpty()) {
                OperationResult serviceResult = (OperationResult) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService",
                        "unDoReleaseReserveByEntryIds", new Object[]{"sm_salorder", "rowclose", "rowunclose", unRowCloseEntryIds});
                if (!serviceResult.isSuccess()) {
                    throw new KDBizException(serviceResult.getMessage());
                }
            }

            // 写应用日志，显示反关闭成功的信息
            String msg = showRowUnCloseSuccessMsg(operateKey, entityName);
            writeAppLog(operateKey, entityName, msg);
            // 刷新表单
            this.getView().invokeOperation("refresh");
        } catch (Exception ex) {
            // Any failure marks the transaction for rollback and is rethrown so the caller sees
            // the error; the finally block always closes the handle.
            tx.markRollback();
            throw ex;
        } finally {
            tx.close();
        }
    }

    /**
     * 获取可以被反关闭的分录行ID
     *
     */
    private Set<Long> getRowUnClose(int[] selectRows, IDataModel model) {
        Set<Long> unRowCloseEntryIds = new HashSet<>();
        if (selectRows != null) {
            // Kit group expansion happens only when KitSalesHelper reports a kit sale for this
            // page and entity; otherwise the selection is filtered as it is.
            if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
                Set<Integer> unCloseRowIndex =  new HashSet<>(8);
                for (int selectRow: selectRows) {
                    // 先添加选中的分录行
                    unCloseRowIndex.add(selectRow);
                    String productType = (String) getModel().getValue("producttype", selectRow);
                    String transferModel = (String) getModel().getValue("kittransfermodel", selectRow);
                    // Only rows with the kit transfer model get group handling; any other selected
                    // row stays in the set as is.
                    if (KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
                        if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                            // 套件主件
                            Boolean isCanAddAllChild = Boolean.TRUE;
                            // For a kit parent: if the parent itself cannot be un-closed, it is
                            // removed; otherwise all of its children must also qualify for the
                            // group to stay.
                            if (!this.isCanRowUnClose(selectRow)) {
                                isCanAddAllChild = Boolean.FALSE;
                            }
                            if (isCanAddAllChild) {
                                List<Integer> allChildRowIndex = this.getAllChildIndex(selectRow);
                                // A parent with no child rows is kept on its own, because continue
                                // skips the removal below.
                                if (allChildRowIndex==null || allChildRowIndex.isEmpty()){
                                    continue;
                                }
                                // 校验所有子件是否可反关闭
                                for (Integer childRowIndex : allChildRowIndex) {
                                    // Example: parent at row 0 with children at rows 1 and 2. If
                                    // both are closed and not terminated, the set becomes {0,1,2};
                                    // if row 2 is terminated, row 0 is removed and none of the
                                    // group is un-closed.
                                    if (!this.isCanRowUnClose(childRowIndex)) {
                                        isCanAddAllChild = Boolean.FALSE;
                                    }
                                }
                                if (isCanAddAllChild) {
                                    // 如果能全选则把套件子件添加进来。
                                    unCloseRowIndex.addAll(allChildRowIndex);
                                } else {
                                    // 如果不能全选则去掉合集中的主件
                                    unCloseRowIndex.remove(selectRow);
                                }
                            } else {
                                // 如果选择的套件主件不可反关闭，则去掉合集中的主件
                                unCloseRowIndex.remove(selectRow);
                            }
                        } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                            // 套件子件
                            // 先获取主件行
                            Integer parentRowIndex = this.getParentIndex(selectRow);
                            Boolean isCanAddAllChild = Boolean.TRUE;
                            // If no parent row is found, the flag stays true and only the sibling
                            // children are checked.
                            if (null != parentRowIndex) {
                                if (!this.isCanRowUnClose(parentRowIndex)) {
                                    isCanAddAllChild = Boolean.FALSE;
                                } else {
                                    unCloseRowIndex.add(parentRowIndex);
                                }
                            }
                            if (isCanAddAllChild) {
                                // getAllChildIndex reads the kitpid of the row it is given, so
                                // passing a child row returns every child sharing that kitpid,
                                // including the selected row itself.
                                List<Integer> allChildRowIndex = this.getAllChildIndex(selectRow);
                                if (allChildRowIndex==null || allChildRowIndex.isEmpty()){
                                    continue;
                                }
                                // 校验所有子件是否可反关闭
                                for (Integer childRowIndex : allChildRowIndex) {
                                    if (!this.isCanRowUnClose(childRowIndex)) {
                                        isCanAddAllChild = Boolean.FALSE;
                                    }
                                }
                                if (isCanAddAllChild) {
                                    // 如果能全选则把套件子件添加进来。
                                    unCloseRowIndex.addAll(allChildRowIndex);
                                } else {
                                    // 如果不能全选则去掉当前选择和主件
                                    unCloseRowIndex.remove(selectRow);
                                    // On failure, both the selected child and the parent that was
                                    // added above are dropped, so a partial kit group is never
                                    // un-closed.
                                    unCloseRowIndex.remove(parentRowIndex);
                                }
                            } else {
                                // 如果主件不可反关闭，则不选合集中的当前选择
                                unCloseRowIndex.remove(selectRow);
                            }
                        }
                    }
                }
                // 将组合后的到的行添加到选中的行中
                if (!unCloseRowIndex.isEmpty()) {
                    // The expanded index set replaces the original selection; its iteration order
                    // is unspecified, which is fine because only entry ids are collected.
                    Integer[] temp = unCloseRowIndex.toArray(new Integer[0]);
                    selectRows = new int[temp.length];
                    for (int i = 0; i < temp.length; i++) {
                        selectRows[i] = temp[i];
                    }
                } else {
                    // When every group was rejected, a null selection makes the method return an
                    // empty set.
                    selectRows = null;
                }
            }

            // 筛选可反关闭的行
            if (selectRows != null) {
                for (int selectRow : selectRows) {
                    // 获取行关闭状态
                    String rowCloseStatus = (String) model.getValue("rowclosestatus", selectRow);
                    // 获取行终止状态
                    String rowTerminateStatus = (String) model.getValue("rowterminatestatus", selectRow);

                    if ((rowTerminateStatus == null || RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus)) && RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowCloseStatus)) {
                        // Collects the entry primary key rather than the row index, because
                        // doRowUnClose matches rows by id after reloading the bill.
                        unRowCloseEntryIds.add((Long) model.getValue("billentry.id", selectRow));
                    }
                }

            }
        }
        return unRowCloseEntryIds;
    }


    public void beforeItemClick(BeforeItemClickEvent e) {
        EntryGrid entryGrid = this.getControl("billentry");
        int[] selectRows = null;
        if (entryGrid != null) {
            selectRows = entryGrid.getSelectRows();
        }
        String operateKey = e.getItemKey();
        switch (operateKey) {
            case "rowunclose":
                // The header id is used to check that the bill still exists in the database before
                // any row work starts.
                Long pk = (Long) this.getModel().getValue("id");
                Set<Long> pkSet = new HashSet<>();
                pkSet.add(pk);
                DynamicObject[] deliverBills = RowOPHelper.getBills(pkSet, this.getView().getEntityId());
                if (deliverBills.length == 0) {
                    // 数据不存在，可能已被删除。
                    String tips = ResManager.loadKDString("数据不存在，可能已被删除。",
                            "DeliverNoticeRowClosePlugin_9", "scmc-sm-formplugin",
                            new Object[0]);
                    this.getView().showErrorNotification(tips);
                    e.setCancel(true);
                    return;
                }

                // This also honours a cancel already set by an earlier handler, and cancels when
                // the selection or header checks fail.
                if (e.isCancel() || !checkRowOperation(selectRows)) {
                    e.setCancel(true);
                    return;
                }
                break;
        }
    }

    /**
     * 检查行操作数据
     *
     */
    private boolean checkRowOperation(int[] selectRows) {
        boolean check = true;
        // The check flag lets only the first failing rule show its tip: selection first, then
        // audit status, then header close status.
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择分录行。", "RowCloseTplPlugin_2", "scmc-sm-formplugin", new Object[0]));
            check = false;
        }
        String billStatus = (String) getModel().getValue("billstatus"); // 单据状态
        String closeStatus = (String) getModel().getValue("closestatus"); // 关闭状态

        if (check && !StatusEnum.AUDIT.getValue().equals(billStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("单据状态必须为“已审核”，才能操作。", "RowCloseTplPlugin_3", "scmc-sm-formplugin", new Object[0]));
            check = false;
        }
        if (check && !CloseStatusEnum.UNCLOSED.getValue().equals(closeStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("单据关闭状态为“正常”才能操作。", "RowCloseTplPlugin_4", "scmc-sm-formplugin", new Object[0]));
            check = false;
        }
        return check;
    }

    /**
     * 根据套件子件的行查找套件主件的行
     *
     * @param childRowIndex 子件行号
     * @return 主件行号
     */
    private Integer getParentIndex(int childRowIndex) {
        // 获取明细的行数
        int rowCount = this.getModel().getEntryRowCount("billentry");
        // The parent is the first KITPARENT row in the whole entry whose kitpid equals the child's
        // kitpid; the result is null when none matches.
        Long parentPid = (Long) this.getModel().getValue("kitpid", childRowIndex);
        for (int i = 0; i < rowCount; i++) {
            Long pID = (Long) this.getModel().getValue("kitpid", i);
            String productType = (String) getModel().getValue("producttype", i);
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)
                    && parentPid.longValue() == pID.longValue()) {
                return i;
            }
        }
        return null;
    }

    /**
     * 根据套件主件的行查找所有的套件子件的行
     *
     * @param parentRowIndex 主件行号
     * @return 子件行号列表
     */
    private List<Integer> getAllChildIndex(int parentRowIndex) {
        // 获取父行实体
        DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
        // Children are all KITCHILD rows whose kitpid equals this row's kitpid, returned in grid
        // order; the list is empty when none match.
        Long parentPid = parentEntry.getLong("kitpid");
        List<Integer> childEntryList = new ArrayList<>();
        // 获取明细的行数
        int rowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < rowCount; i++) {
            Long pID = (Long) this.getModel().getValue("kitpid", i);
            String productType = (String) getModel().getValue("producttype", i);
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType)
                    && parentPid.longValue() == pID.longValue()) {
                childEntryList.add(i);
            }
        }
        return childEntryList;
    }
}
