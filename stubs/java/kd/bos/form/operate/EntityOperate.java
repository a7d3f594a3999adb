// Stand-in for the platform's operation on the form's entity data.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class EntityOperate extends FormOperate {
    public EntityOperate(String operateKey, String type, String entityId, OperateOption option) {
        super(operateKey, type, entityId, option);
    }
}
