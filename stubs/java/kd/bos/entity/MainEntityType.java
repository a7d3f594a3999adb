// Stand-in for the platform's main entity type: a form's entity, read from its metadata.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final String appId;
    private final LocaleString displayName;

    public MainEntityType(String name, boolean open, String appId, String caption) {
        super(name, open);
        this.appId = appId;
        this.displayName = new LocaleString(caption == null ? name : caption);
    }

    public String getAppId() {
        return appId;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
