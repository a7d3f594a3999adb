// Stand-in for the platform's operation: its key, its type (the key unless the form's metadata
// maps it, see FormHost), the entity it works on and its options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String type;
    private final String entityId;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, String type, String entityId, OperateOption option) {
        this.operateKey = operateKey;
        this.type = type;
        this.entityId = entityId;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public String getEntityId() {
        return entityId;
    }

    public OperateOption getOption() {
        return option;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + operateKey + "]";
    }
}
