// Stand-in for the platform's save operation.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.EntityOperate;

public class Save extends EntityOperate {
    public Save(String operateKey, String entityId, OperateOption option) {
        super(operateKey, "save", entityId, option);
    }
}
