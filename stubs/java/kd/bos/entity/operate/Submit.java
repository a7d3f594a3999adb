// Stand-in for the platform's submit operation.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.EntityOperate;

public class Submit extends EntityOperate {
    public Submit(String operateKey, String entityId, OperateOption option) {
        super(operateKey, "submit", entityId, option);
    }
}
