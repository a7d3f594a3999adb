// Stand-in for the platform's compare types of a filter row; the id is the type's name.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL, NOTEQUAL, ORGEQUAL, LESSTHANOREQUALTODAY;

    public String getId() {
        return name();
    }
}
