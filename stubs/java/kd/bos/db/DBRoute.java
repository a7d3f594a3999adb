// Stand-in for the platform's database route: names a database; every route reaches the one
// in-memory H2 database of the stand-in.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute permission = new DBRoute("permission");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
