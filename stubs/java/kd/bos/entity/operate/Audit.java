// Stand-in for the platform's audit operation.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.EntityOperate;

public class Audit extends EntityOperate {
    public Audit(String operateKey, String entityId, OperateOption option) {
        super(operateKey, "audit", entityId, option);
    }
}
