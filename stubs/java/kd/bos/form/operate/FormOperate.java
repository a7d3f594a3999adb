// Stand-in for the platform's form operation.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String type, String entityId, OperateOption option) {
        super(operateKey, type, entityId, option);
    }
}
