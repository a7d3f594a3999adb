/*
 * Runs as a commit listener on a database transaction and calls CreditService in the scmc cloud's
 * ccm app when the transaction ends. On rollback it asks the service to roll back the credit
 * journal for the ids and item key given at creation. On commit it asks the service to run updates
 * and release locks under a key built from the current request's trace id. Instances are created
 * only through create.
 */
package kd.scmc.sm.formplugin.tpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.CommitListener;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @description: 信控事务监听器
 */
public class CreditTxListener implements CommitListener {

    /**
     * The set is held by reference and copied into a new list only at rollback time, so caller
     * changes made before the transaction ends are included.
     */
    private Set<Long> successIDs;
    private String itemKey;

    private CreditTxListener(Set<Long> successIDs, String itemKey) {
        this.successIDs = successIDs;
        this.itemKey = itemKey;
    }

    public static CreditTxListener create(Set<Long> successIDs, String itemKey) {
        return new CreditTxListener(successIDs, itemKey);
    }

    @Override
    public void onEnded(boolean rollbacked) {
        if (rollbacked) {
            // 1. 回滚：回滚信控流水
            DispatchServiceHelper.invokeBizService(
                    "scmc",
                    "ccm",
                    "CreditService",
                    "rollbackCreditJournal",
                    new Object[]{new ArrayList<>(this.successIDs), this.itemKey}
            );
        } else {
            // The commit call sends only this trace-id cache key and an empty map; the success ids
            // and item key are not passed.
            String cacheKey = "CCM:CREDIT:UPDATE:" + RequestContext.get().getTraceId();
            DispatchServiceHelper.invokeBizService(
                    "scmc",	           /* 云 */
                    "ccm",	           /* 应用 */
                    "CreditService",  /* 服务类名 */
                    "execUpdateAndReleaseLocks",        /* 服务方法名 */
                    new Object[]{cacheKey, new HashMap<>()} /* 请求参数 */
            );
        }
    }
}
