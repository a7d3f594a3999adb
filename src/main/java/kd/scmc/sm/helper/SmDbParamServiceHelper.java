package kd.scmc.sm.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Parameters of the sales app kept in its own database table t_sm_dbparam (fkey, fvalue), e.g. a
 * one-time upgrade done ("1") or a switch per form. Writes take part in the caller's transaction.
 */
public class SmDbParamServiceHelper {

    private static final DBRoute ROUTE = DBRoute.of("scm");

    private SmDbParamServiceHelper() {
    }

    /** The stored value, or null when the parameter was never saved. */
    public static String getValue(String key) {
        return DB.query(ROUTE, "SELECT fvalue FROM t_sm_dbparam WHERE fkey = ?", new Object[] {key},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Stores the value of the parameter, replacing an earlier one. */
    public static void saveParam(String key, String value) {
        boolean exists = DB.query(ROUTE, "SELECT 1 FROM t_sm_dbparam WHERE fkey = ?", new Object[] {key},
                rs -> rs.next());
        if (exists) {
            DB.execute(ROUTE, "UPDATE t_sm_dbparam SET fvalue = ? WHERE fkey = ?", new Object[] {value, key});
        } else {
            DB.execute(ROUTE, "INSERT INTO t_sm_dbparam (fkey, fvalue) VALUES (?, ?)", new Object[] {key, value});
        }
    }
}
