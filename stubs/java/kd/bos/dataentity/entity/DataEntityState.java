// Stand-in for the platform's entity state: whether the entity came from the store, and which
// properties a user changed (by ordinal).
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
    private boolean fromDatabase;
    private final BitSet bizChanged = new BitSet();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (ordinal >= 0) {
            bizChanged.set(ordinal, changed);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return ordinal >= 0 && bizChanged.get(ordinal);
    }
}
