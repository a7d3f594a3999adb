/*
 * Copies the sale price list entity's permission data from the app id AUTHORIZEDAPPID to the app
 * id NEWAPPID, and runs only while a saved parameter does not read 1. upgradePurPriceListDataPerm
 * checks and sets that flag, and upgrade() then builds insert rows for field permissions, user
 * direct data rules and their property form, role data rules and special operation rules. All of
 * these rows are written in one new transaction, after which the permission cache is cleared. Each
 * builder reads source rows, keys them as pipe-joined text with the app id swapped, removes keys
 * that target rows already match, and turns the rest into parameter arrays with fresh ids. The old
 * role model and the operation rules pass maps from old ids to new ids down to the builders of
 * their child rows, so those builders must run after the ones that fill the maps.
 */
package kd.scmc.pms.business.helper.price;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sm.helper.SmDbParamServiceHelper;

/**
 * 销售价格表数据权限规则升级助手
 *
 */
public class SalePriceListDataPermUpgradeHelper {

    /**
     * Shared by every method. Failures of the upgrade and of the model check end up here as log
     * entries and are not passed to callers.
     */
    private static final Log logger =  LogFactory.getLog(SalePriceListDataPermUpgradeHelper.class);

    /**
     * Parameter key that marks the copy as done. It is saved as 1 inside the same new transaction
     * that runs the copy.
     */
    private static final String DATAPERMUPGRADED = "sm_salepricelist_dataperm_upgraded";

    /**
     * App id whose rows for the entity are read as the source of every copy.
     */
    private static final String AUTHORIZEDAPPID = "0TQ1AD/TH/J9";

    /**
     * Entity number used as the entity filter in every query. Copied rows take their entity value
     * from source rows that matched this filter.
     */
    private static final String ENTNUMSTR = "sm_salepricelist";

    /**
     * App id the copies are written under. Every existence check in upgrade() looks for rows that
     * already carry it.
     */
    private static final String NEWAPPID = "/JJVQ13HQZAJ";

    /**
     * Column that names the entity in the field permission and operation rule tables.
     */
    private static final String FENTITYTYPEID = "FENTITYTYPEID";

    /**
     * Holds the column name FENTITYNUM, which names the entity in the user and role data rule
     * tables.
     */
    private static final String FENTITYTYNUM = "FENTITYNUM";

    /**
     * App column in the field permission, rule set entry and operation rule tables.
     */
    private static final String FBIZAPPID = "FBIZAPPID";

    /**
     * App column in the user and role data rule tables.
     */
    private static final String FAPPID = "FAPPID";

    /**
     * 升级销售价格表权限数据
     */
    public static void upgradePurPriceListDataPerm() {
        // Exceptions from the flag write, the copy and the cache clear are caught below and only
        // logged, so the caller gets no sign that a run failed.
        logger.info("SalePriceListDataPerm update start.");
        // 1. 判断是否已经升级销售价格表权限数据
        String isUpgraded = SmDbParamServiceHelper.getValue(DATAPERMUPGRADED);
        // Only the exact text 1 counts as done. Null, an empty value or any other stored value
        // falls through to the upgrade branch.
        if (!StringUtils.isEmpty(isUpgraded) && "1".equals(isUpgraded)) {
            logger.info("SalePriceListDataPerm updated.");
        } else {
            // 先将参数设置为表示已经升过
            try(TXHandle h = TX.requiresNew()) {
                // The flag is saved inside this new transaction before upgrade() runs. upgrade()
                // rethrows after its own rollback, so a failed copy reaches the catch below.
                try {
                    SmDbParamServiceHelper.saveParam(DATAPERMUPGRADED, "1");
                    // 升级流程
                    // 2. 升级流程
                    upgrade();
                    logger.info("SalePriceListDataPerm update success.");
                    // 3. 升级完成 清除所有缓存
                    PermissionServiceHelper.clearAllCache();
                } catch (Exception e) {
                    // The handle is marked for rollback and the exception is logged with its stack
                    // trace, then dropped.
                    h.markRollback();
                    logger.error("SalePriceListDataPerm upgrade occur exception." + e.getMessage(), e);
                }
            }
        }
        logger.info("SalePriceListDataPerm update end.");
    }

    /**
     * 创建权限规则
     *
     */
    private static void upgrade() {
        /* 启用销售价格表数据权限 */
        // 字段权限明细
        List<Object[]> fieldPermDetailInsertParamList = new ArrayList<>(10);
        // Every insert list is built first, and nothing is written until the transaction at the
        // end. A whole category is skipped when the target already has any row for the entity.
        // Here isExisted counts t_perm_fieldpermdetail rows with FBIZAPPID equal to NEWAPPID and
        // FENTITYTYPEID equal to ENTNUMSTR, and only a count of zero lets the copy be built.
        // Otherwise the list stays empty, and the writer treats an empty list as nothing to do.
        if (Boolean.FALSE.equals(isExisted("t_perm_fieldpermdetail", SalePriceListDataPermUpgradeHelper.FENTITYTYPEID, ENTNUMSTR, SalePriceListDataPermUpgradeHelper.FBIZAPPID, NEWAPPID))) {
            // The builder returns an empty list rather than null when nothing is missing, so
            // addAll can take its result directly.
            fieldPermDetailInsertParamList.addAll(appendPermForFieldPermDetail(NEWAPPID, ENTNUMSTR, AUTHORIZEDAPPID));
        }
        // 用户直接数据权限
        List<Object[]> userDirectDrInsertParamList = new ArrayList<>(10);
        // User direct rules name the app and entity in FAPPID and FENTITYNUM, so the same check is
        // asked with those column names.
        if (Boolean.FALSE.equals(isExisted("t_perm_userdatarule", SalePriceListDataPermUpgradeHelper.FENTITYTYNUM, ENTNUMSTR, SalePriceListDataPermUpgradeHelper.FAPPID, NEWAPPID))) {
            userDirectDrInsertParamList.addAll(appendPermForUserDirectDr(NEWAPPID, ENTNUMSTR, AUTHORIZEDAPPID));
        }
        // 用户直接数据权限_属性
        List<Object[]> userDirectDrPrInsertParamList = new ArrayList<>(10);
        // The property-level user rules are checked on their own, so one of the two user tables
        // can be filled while the other is skipped.
        if (Boolean.FALSE.equals(isExisted("t_perm_userdatarule_prop", SalePriceListDataPermUpgradeHelper.FENTITYTYNUM, ENTNUMSTR, SalePriceListDataPermUpgradeHelper.FAPPID, NEWAPPID))) {
            userDirectDrPrInsertParamList.addAll(appendPermForUserDirectDrPr(NEWAPPID, ENTNUMSTR, AUTHORIZEDAPPID));
        }
        // 角色数据权限相关数据
        Map<String, List<Object[]>> roleDrInsertParamMap = new HashMap<>(8);
        // The storage model read here decides which keys are prepared and which builder branch
        // runs. DBAppendPermForRoleDr reads the flag again on its own when it writes. If the
        // platform check throws, the helper answers false and the old model is used.
        boolean hasEnableRoleDataRuleNewModel = isHasEnableRoleDataRuleNewModel();
        if (hasEnableRoleDataRuleNewModel) {
            // Both keys get empty lists before the existence check, so the writer always finds a
            // list, which stays empty when the target already has rules.
            roleDrInsertParamMap.put("paramList_t_perm_roledatarule",new ArrayList<>(1));
            roleDrInsertParamMap.put("paramList_t_perm_roledatarule_prop",new ArrayList<>(1));
            // In the new model the target counts as populated when either t_perm_roledatarule or
            // t_perm_roledatarule_prop has a row for NEWAPPID and the entity.
            if (Boolean.FALSE.equals(isExistedRoleDataRuleNewModel(ENTNUMSTR, NEWAPPID))) {
                Map<String, List<Object[]>> roleDrInsertParamMapOne = appendPermForRoleDr(NEWAPPID, ENTNUMSTR, AUTHORIZEDAPPID, hasEnableRoleDataRuleNewModel);
                // With the new model flag, appendPermForRoleDr returns exactly these two keys,
                // each holding a list.
                roleDrInsertParamMap.get("paramList_t_perm_roledatarule").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_roledatarule"));
                roleDrInsertParamMap.get("paramList_t_perm_roledatarule_prop").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_roledatarule_prop"));
            }
        } else {
            // The old model spreads a role grant over five tables. All five keys are prepared even
            // when nothing is copied.
            roleDrInsertParamMap.put("paramList_t_perm_datarules_entry",new ArrayList<>(1));
            roleDrInsertParamMap.put("paramList_t_perm_datarule",new ArrayList<>(1));
            roleDrInsertParamMap.put("paramList_t_perm_datarule_l",new ArrayList<>(1));
            roleDrInsertParamMap.put("paramList_t_perm_datarule_entry",new ArrayList<>(1));
            roleDrInsertParamMap.put("paramList_t_perm_datarule_prop",new ArrayList<>(1));
            // This check joins role assignments to rule set entries, so entries under NEWAPPID
            // that no role uses do not block the copy.
            if (Boolean.FALSE.equals(isExistedRoleDataRuleOldModel(ENTNUMSTR, NEWAPPID))) {
                Map<String, List<Object[]>> roleDrInsertParamMapOne = appendPermForRoleDr(NEWAPPID, ENTNUMSTR, AUTHORIZEDAPPID, hasEnableRoleDataRuleNewModel);
                roleDrInsertParamMap.get("paramList_t_perm_datarules_entry").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_datarules_entry"));
                roleDrInsertParamMap.get("paramList_t_perm_datarule").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_datarule"));
                roleDrInsertParamMap.get("paramList_t_perm_datarule_l").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_datarule_l"));
                roleDrInsertParamMap.get("paramList_t_perm_datarule_entry").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_datarule_entry"));
                roleDrInsertParamMap.get("paramList_t_perm_datarule_prop").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_datarule_prop"));
            }
        }
        // 特殊权限相关数据
        Map<String, List<Object[]>> specialPermInsertParamMap = new HashMap<>(8);
        // Operation rules, their localized rows, rule objects and the four per-object member
        // tables form one group, and the single check below decides for all seven.
        specialPermInsertParamMap.put("paramList_t_perm_operationrule",new ArrayList<>(1));
        specialPermInsertParamMap.put("paramList_t_perm_operationrule_l",new ArrayList<>(1));
        specialPermInsertParamMap.put("paramList_t_perm_operationruleobj",new ArrayList<>(1));
        specialPermInsertParamMap.put("paramList_t_perm_director",new ArrayList<>(1));
        specialPermInsertParamMap.put("paramList_t_perm_exceptuser",new ArrayList<>(1));
        specialPermInsertParamMap.put("paramList_t_perm_oprexusrgrp",new ArrayList<>(1));
        specialPermInsertParamMap.put("paramList_t_perm_oprexrole",new ArrayList<>(1));
        // The target counts as populated when it has any operation rule for the entity, or at
        // least one enabled rule object. Disabled objects alone do not count.
        if (Boolean.FALSE.equals(isExistedSpecialData(ENTNUMSTR, NEWAPPID))) {
            Map<String, List<Object[]>> specialPermInsertParamMapOne = appendPermForSpecialPerm(NEWAPPID, ENTNUMSTR, AUTHORIZEDAPPID);
            // appendPermForSpecialPerm fills all seven keys with lists, so none of these addAll
            // calls receives null.
            specialPermInsertParamMap.get("paramList_t_perm_operationrule").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_operationrule"));
            specialPermInsertParamMap.get("paramList_t_perm_operationrule_l").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_operationrule_l"));
            specialPermInsertParamMap.get("paramList_t_perm_operationruleobj").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_operationruleobj"));
            specialPermInsertParamMap.get("paramList_t_perm_director").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_director"));
            specialPermInsertParamMap.get("paramList_t_perm_exceptuser").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_exceptuser"));
            specialPermInsertParamMap.get("paramList_t_perm_oprexusrgrp").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_oprexusrgrp"));
            specialPermInsertParamMap.get("paramList_t_perm_oprexrole").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_oprexrole"));
        }

        // 3. 统一写入DB
        try(TXHandle h = TX.requiresNew()) {
            // All inserts run in their own new transaction, in this fixed order: field
            // permissions, user rules, user property rules, role rules, then special permissions.
            try {
                // 字段权限
                DBAppendPermForFieldPermDetail(fieldPermDetailInsertParamList);
                // 用户直接数据权限
                DBAppendPermForUserDirectDr(userDirectDrInsertParamList);
                // 用户直接数据权限_属性
                DBAppendPermForUserDirectDrPr(userDirectDrPrInsertParamList);
                // 角色数据权限
                DBAppendPermForRoleDr(roleDrInsertParamMap);
                // 特殊权限
                DBAppendPermForSpecialPerm(specialPermInsertParamMap);
            } catch (Exception e) {
                // A failure rolls back every insert made in this transaction and is rethrown, so
                // upgradePurPriceListDataPerm also marks its own handle for rollback.
                logger.error("SalePriceListDataPerm insert occur exception." + e.getMessage(), e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Counts the rows in tableName whose appName column equals fBizAppID and whose entityFieldName
     * column equals fEntityTypeID, on the sys route. The arguments are placed in the SQL by
     * position, not by their names. The user rule check passes FENTITYNUM, ENTNUMSTR, FAPPID and
     * NEWAPPID, which gives SELECT COUNT(1) NUM FROM t_perm_userdatarule WHERE FAPPID = NEWAPPID's
     * value AND FENTITYNUM = 'sm_salepricelist'.
     */
    private static Boolean isExisted(String tableName, String entityFieldName, String fEntityTypeID, String appName, String fBizAppID) {
        StringBuilder existSQL = new StringBuilder("SELECT COUNT(1) NUM FROM ");
        existSQL.append(tableName).append(" WHERE ").append(appName).append(" = '").append(fBizAppID).append("' AND ").append(entityFieldName).append(" = '").append(fEntityTypeID).append("'");
        // COUNT(1) without grouping returns one row. The lambda gives TRUE only for a count above
        // zero, and FALSE for zero or for no row at all.
        return DB.query(DBRoute.of("sys"), existSQL.toString(), resultSet -> {
            while (resultSet.next()){
                Long num = resultSet.getLong("NUM");
                if (null != num && num> 0) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        });
    }

    /**
     * Runs up to two counts on the sys route. T_PERM_ROLEDATARULE is counted first, and
     * T_PERM_ROLEDATARULE_PROP only when the first count found nothing. The result is true when
     * either table has a row for the app and entity.
     */
    private static Boolean isExistedRoleDataRuleNewModel(String fEntityNum, String fBizAppID) {
        StringBuilder existSQL = new StringBuilder("SELECT COUNT(1) NUM FROM ");
        existSQL.append("T_PERM_ROLEDATARULE").append(" WHERE ").append(FAPPID).append(" = '").append(fBizAppID).append("' AND ").append(FENTITYTYNUM).append(" = '").append(fEntityNum).append("'");
        boolean isExisted = DB.query(DBRoute.of("sys"), existSQL.toString(), resultSet -> {
            while (resultSet.next()){
                Long num = resultSet.getLong("NUM");
                if (null != num && num> 0) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        });
        if (!isExisted) {
            existSQL = new StringBuilder("SELECT COUNT(1) NUM FROM ");
            existSQL.append("T_PERM_ROLEDATARULE_PROP").append(" WHERE ").append(FAPPID).append(" = '").append(fBizAppID).append("'")
                    .append(" AND ").append(FENTITYTYNUM).append(" = '").append(fEntityNum).append("'");
            isExisted = DB.query(DBRoute.of("sys"), existSQL.toString(), resultSet -> {
                while (resultSet.next()){
                    Long num = resultSet.getLong("NUM");
                    if (null != num && num> 0) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            });
        }
        return isExisted;
    }

    /**
     * Joins T_PERM_ROLEDATARULES to T_PERM_DATARULES_ENTRY on FDATARULESID = FID and counts the
     * entries whose FBIZAPPID and FENTITYNUM match. It answers whether any role is linked to a
     * rule set entry for the target app and entity.
     */
    private static Boolean isExistedRoleDataRuleOldModel(String fEntityNum, String fBizAppID) {
        StringBuilder existSQL = new StringBuilder("SELECT COUNT(1) NUM FROM ");
        existSQL.append("T_PERM_ROLEDATARULES").append(" RDRS ")
                .append(" INNER JOIN ").append("T_PERM_DATARULES_ENTRY").append(" DRE")
                .append(" ON ").append("RDRS").append(".").append("FDATARULESID").append(" = ").append("DRE").append(".").append("FID")
                .append(" WHERE ").append("DRE").append(".").append(FBIZAPPID).append(" = '").append(fBizAppID).append("'")
                .append(" AND ").append(" DRE").append(".").append("FENTITYNUM").append(" = '").append(fEntityNum).append("'");
        return DB.query(DBRoute.of("sys"), existSQL.toString(), resultSet -> {
            while (resultSet.next()){
                Long num = resultSet.getLong("NUM");
                if (null != num && num> 0) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        });
    }

    /**
     * Counts T_PERM_OPERATIONRULE rows first. Only when there are none does it count
     * T_PERM_OPERATIONRULEOBJ rows with FOBJENABLED = '1'.
     */
    private static Boolean isExistedSpecialData(String fEntityTypeID, String fBizAppID) {
        StringBuilder existSQL = new StringBuilder("SELECT COUNT(1) NUM FROM ");
        existSQL.append("T_PERM_OPERATIONRULE").append(" WHERE ").append(FBIZAPPID).append(" = '").append(fBizAppID).append("'")
                .append(" AND ").append(FENTITYTYPEID).append(" = '").append(fEntityTypeID).append("'");
        boolean isExisted = DB.query(DBRoute.of("sys"), existSQL.toString(), resultSet -> {
            while (resultSet.next()){
                Long num = resultSet.getLong("NUM");
                if (null != num && num> 0) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        });
        if (!isExisted) {
            existSQL = new StringBuilder("SELECT COUNT(1) NUM FROM ");
            existSQL.append("T_PERM_OPERATIONRULEOBJ").append(" WHERE ").append(FBIZAPPID).append(" = '").append(fBizAppID).append("'")
                    .append(" AND ").append(FENTITYTYPEID).append(" = '").append(fEntityTypeID).append("'")
                    .append(" AND ").append("FOBJENABLED  = '1' ");
            isExisted = DB.query(DBRoute.of("sys"), existSQL.toString(), resultSet -> {
                while (resultSet.next()){
                    Long num = resultSet.getLong("NUM");
                    if (null != num && num> 0) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            });
        }
        return isExisted;
    }

    /**
     * 字段权限明细
     *
     * @return
     */
    private static List<Object[]> appendPermForFieldPermDetail(String newAppId, String entNumStr, String authorizedAppId) {
        // Compares source with target by content. Each source row becomes
        // fid|fseq|fentitytypeid|ffieldname|fcontrolmode|newAppId. Target rows are keyed the same
        // way with their own fbizappid, which is newAppId, and their keys are removed. The keys
        // left over are the copies the target lacks. fentryid is left out of the key because
        // copies differ in it, and identical source rows collapse into one key.
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid from ");
        querySql.append("t_perm_fieldpermdetail").append(" ");
        querySql.append(" where fbizappid in ").append("('").append(authorizedAppId).append("')");
        querySql.append(" and ").append("fentitytypeid").append(" in ").append("('").append(entNumStr).append("')");
        // Reads go through DBRoute.basedata, while the existence checks in upgrade() use the sys
        // route.
        try(DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "appendPermForFieldPermDetail_1", DBRoute.basedata, querySql.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                need2AppendAuthSet.add(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fentitytypeid") + "|" + row.get("ffieldname") + "|" + row.get("fcontrolmode") + "|" + newAppId);
            }
        }
        // setLength(0) reuses the builder. The second query differs only in filtering on newAppId.
        querySql.setLength(0);
        querySql.append("select fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid from ");
        querySql.append("t_perm_fieldpermdetail").append(" ");
        querySql.append(" where fbizappid in ").append("('").append(newAppId).append("')");
        querySql.append(" and ").append("fentitytypeid").append(" in ").append("('").append(entNumStr).append("')");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "appendPermForFieldPermDetail_2", DBRoute.basedata, querySql.toString())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fentitytypeid") + "|" + row.get("ffieldname") + "|" + row.get("fcontrolmode") + "|" + row.get("fbizappid"));
            }
        }
        // An empty set means every source row already exists under the target app, and an empty
        // list is returned.
        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<>(10);
            // One id is generated for each remaining key. index advances only for keys that split
            // into six parts, so an id left unused belongs to a skipped key.
            String[] entryIds = DB.genStringIds("t_perm_fieldpermdetail", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) { continue; }
                // split drops trailing empty parts, so a key with empty trailing fields would give
                // fewer than six and be skipped. The last field here is newAppId. A column value
                // that contains a pipe also changes the count and leads to a skip.
                String[] split = need2AppendAuth.split("\\|");
                if (null != split && Objects.equals(6, split.length)) {
                    Object[] params = new Object[7];
                    // Positions follow the INSERT column list in DBAppendPermForFieldPermDetail:
                    // fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid. The
                    // copy keeps the source row's fid and differs in fentryid and fbizappid. fseq
                    // goes back to a Long, and a null fseq, carried as the text null, would make
                    // Long.valueOf throw.
                    params[0] = entryIds[index++];
                    params[1] = split[0];
                    params[2] = Long.valueOf(split[1]);
                    params[3] = split[2];
                    params[4] = split[3];
                    params[5] = split[4];
                    params[6] = split[5];
                    insertParams.add(params);
                }
            }
            return insertParams;
        }
        return new ArrayList<>(1);
    }

    /**
     * 用户直接数据权限
     *
     * @return
     */
    private static List<Object[]> appendPermForUserDirectDr(String newAppId, String entNumStr, String authorizedAppId) {
        // Uses the same diff as the field permission copy, keyed on twelve fields: user, app,
        // entity, permission item, data rule, dimension, include-sub flag, dimension type, create
        // time, creator, modify time and modifier. The app is newAppId for source rows and fappid
        // for target rows. fid is left out, so a target grant that matches every other field
        // counts as present.
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, fisincludesub, fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid from ");
        querySql.append("t_perm_userdatarule").append(" ");
        querySql.append(" where fappid in ").append("('").append(authorizedAppId).append("')");
        querySql.append(" and ").append("fentitynum").append(" in ").append("('").append(entNumStr).append("')");
        try(DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "appendPermForUserDirectDr_1", DBRoute.basedata, querySql.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Timestamps are cut to their first 19 characters, the length of yyyy-MM-dd
                // HH:mm:ss. Any fractional part is dropped before the comparison, and the text can
                // be parsed back below with that pattern. An empty time becomes an empty field.
                StringBuilder need2AppendAuth = new StringBuilder(row.get("fuserid") + "|" + newAppId + "|" + row.get("fentitynum") + "|" + row.get("fpermitemid") + "|" + row.get("fdataruleid") + "|" + row.get("fdimid") + "|" + row.get("fisincludesub") + "|" + row.get("fdimtype") + "|" + (StringUtils.isEmpty(row.getString("fcreatetime"))? "" : row.getString("fcreatetime").substring(0,19)) + "|" + row.get("fcreatorid") + "|" + (StringUtils.isEmpty(row.getString("fmodifytime"))? "" : row.getString("fmodifytime").substring(0,19)) + "|" + row.get("fmodifierid"));
                need2AppendAuthSet.add(need2AppendAuth.toString());
            }
        }
        querySql.setLength(0);
        querySql.append("select fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, fisincludesub, fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid from ");
        querySql.append("t_perm_userdatarule").append(" ");
        querySql.append(" where fappid in ").append("('").append(newAppId).append("')");
        querySql.append(" and ").append("fentitynum").append(" in ").append("('").append(entNumStr).append("')");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "appendPermForUserDirectDr_2", DBRoute.basedata, querySql.toString())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                StringBuilder need2AppendAuth = new StringBuilder(row.get("fuserid") + "|" + row.get("fappid") + "|" + row.get("fentitynum") + "|" + row.get("fpermitemid") + "|" + row.get("fdataruleid") + "|" + row.get("fdimid") + "|" + row.get("fisincludesub") + "|" + row.get("fdimtype") + "|" + (StringUtils.isEmpty(row.getString("fcreatetime"))? "" : row.getString("fcreatetime").substring(0,19)) + "|" + row.get("fcreatorid") + "|" + (StringUtils.isEmpty(row.getString("fmodifytime"))? "" : row.getString("fmodifytime").substring(0,19)) + "|" + row.get("fmodifierid"));
                // A target row cancels a source key only when all twelve fields, including both
                // trimmed times, match exactly.
                need2AppendAuthSet.remove(need2AppendAuth.toString());
            }
        }
        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<>(10);
            // Long ids this time, one per remaining key.
            long[] ids = DB.genLongIds("t_perm_userdatarule", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) { continue; }
                String[] split = need2AppendAuth.split("\\|");
                // An empty time is an interior field, and split keeps interior empty parts, so
                // such a key still has twelve parts. Its time becomes null below.
                if (null != split && Objects.equals(12, split.length)) {
                    Object[] params = new Object[13];
                    // Positions follow fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid,
                    // fdimid, fisincludesub, fdimtype, fcreatetime, fcreatorid, fmodifytime,
                    // fmodifierid. The user, data rule, dimension, creator and modifier ids are
                    // parsed back with Long.valueOf, and the flags stay strings.
                    params[0] = ids[index++];
                    params[1] = Long.valueOf(split[0]);
                    params[2] = split[1];
                    params[3] = split[2];
                    params[4] = split[3];
                    params[5] = Long.valueOf(split[4]);
                    params[6] = Long.valueOf(split[5]);
                    params[7] = split[6];
                    params[8] = split[7];
                    // The create and modify times are rebuilt from the trimmed text with the same
                    // pattern they were cut to.
                    params[9] = StringUtils.isEmpty(split[8])? null : DateUtil.toDate(split[8], "yyyy-MM-dd HH:mm:ss");
                    params[10]= Long.valueOf(split[9]);
                    params[11]= StringUtils.isEmpty(split[10])? null : DateUtil.toDate(split[10], "yyyy-MM-dd HH:mm:ss");
                    params[12]= Long.valueOf(split[11]);
                    insertParams.add(params);
                }
            }
            return insertParams;
        }
        return new ArrayList<>(1);
    }

    /**
     * 用户直接数据权限_属性
     *
     * @return
     */
    private static List<Object[]> appendPermForUserDirectDrPr(String newAppId, String entNumStr, String authorizedAppId) {
        // Mirrors the user direct copy for property-level rules. fpropkey and fpropentnum come
        // right after the entity, which gives thirteen key parts and fourteen insert values.
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fdimid, fisincludesub, fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid from ");
        querySql.append("t_perm_userdatarule_prop").append(" ");
        querySql.append(" where fappid in ").append("('").append(authorizedAppId).append("')");
        querySql.append(" and ").append("fentitynum").append(" in ").append("('").append(entNumStr).append("')");
        try(DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "appendPermForUserDirectDrPr_1", DBRoute.basedata, querySql.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                need2AppendAuthSet.add(row.get("fuserid") + "|" + newAppId + "|" + row.get("fentitynum") + "|" + row.get("fpropkey") + "|" + row.get("fpropentnum") + "|" + row.get("fdataruleid") + "|" + row.get("fdimid") + "|" + row.get("fisincludesub") + "|" + row.get("fdimtype") + "|" + (StringUtils.isEmpty(row.getString("fcreatetime"))? "" : row.getString("fcreatetime").substring(0,19)) + "|" + row.get("fcreatorid") + "|" + (StringUtils.isEmpty(row.getString("fmodifytime"))? "" : row.getString("fmodifytime").substring(0,19)) + "|" + row.get("fmodifierid"));
            }
        }
        querySql.setLength(0);
        querySql.append("select fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fdimid, fisincludesub, fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid from ");
        querySql.append("t_perm_userdatarule_prop").append(" ");
        querySql.append(" where fappid in ").append("('").append(newAppId).append("')");
        querySql.append(" and ").append("fentitynum").append(" in ").append("('").append(entNumStr).append("')");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "appendPermForUserDirectDrPr_2", DBRoute.basedata, querySql.toString())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                need2AppendAuthSet.remove(row.get("fuserid") + "|" + row.get("fappid") + "|" + row.get("fentitynum") + "|" + row.get("fpropkey") + "|" + row.get("fpropentnum") + "|" + row.get("fdataruleid") + "|" + row.get("fdimid") + "|" + row.get("fisincludesub") + "|" + row.get("fdimtype") + "|" + (StringUtils.isEmpty(row.getString("fcreatetime"))? "" : row.getString("fcreatetime").substring(0,19)) + "|" + row.get("fcreatorid") + "|" + (StringUtils.isEmpty(row.getString("fmodifytime"))? "" : row.getString("fmodifytime").substring(0,19)) + "|" + row.get("fmodifierid"));
            }
        }
        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<>(10);
            long[] ids = DB.genLongIds("t_perm_userdatarule_prop", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) { continue; }
                String[] split = need2AppendAuth.split("\\|");
                // Thirteen parts are expected. With the new fid in front, the array matches the
                // fourteen columns of DBAppendPermForUserDirectDrPr.
                if (null != split && Objects.equals(13, split.length)) {
                    Object[] params = new Object[14];
                    params[0] = ids[index++];
                    params[1] = Long.valueOf(split[0]);
                    params[2] = split[1];
                    params[3] = split[2];
                    params[4] = split[3];
                    params[5] = split[4];
                    // fdataruleid and fdimid sit at split 5 and 6 here, one place later than in
                    // the plain user rule because of the two property fields.
                    params[6] = Long.valueOf(split[5]);
                    params[7] = Long.valueOf(split[6]);
                    params[8] = split[7];
                    params[9] = split[8];
                    params[10]= StringUtils.isEmpty(split[9])? null : DateUtil.toDate(split[9], "yyyy-MM-dd HH:mm:ss");
                    params[11]= Long.valueOf(split[10]);
                    params[12]= StringUtils.isEmpty(split[11])? null : DateUtil.toDate(split[11], "yyyy-MM-dd HH:mm:ss");
                    params[13]= Long.valueOf(split[12]);
                    insertParams.add(params);
                }
            }
            return insertParams;
        }
        return new ArrayList<>(1);
    }

    /**
     * 角色数据权限分配
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<Object[]>> appendPermForRoleDr(String newAppId, String entNumStr, String authorizedAppId, boolean hasEnableRoleDataRuleNewModel) {
        //+ 判断是否 切换新模型
        if (hasEnableRoleDataRuleNewModel) {
            // The new model copies role rule rows directly and reuses their data rule ids. The old
            // model clones the data rules themselves, so its four builders run in this order. The
            // rule set entry builder creates appidEntnumFDataruleidMap, which maps each old data
            // rule id to a new id, and the other three read that map to place cloned rules and
            // their child rows under the new ids.
            return paramMap_roleDataRuleNewModel(newAppId, entNumStr, authorizedAppId);
        } else {
            Map<String, List<Object[]>> map = new HashMap<>(8);
            // The map holds an id for every source rule set entry, including entries the target
            // diff later removes. Rules are therefore cloned for all of them.
            Map<String, Object> paramMap_t_perm_datarules_entry = paramMap_t_perm_datarules_entry(newAppId, entNumStr, authorizedAppId);
            List<Object[]> paramList_t_perm_datarules_entry = (List<Object[]>) paramMap_t_perm_datarules_entry.get("paramList_t_perm_datarules_entry");
            Map<String, Long> appidEntnumFDataruleidMap = (Map<String, Long>) paramMap_t_perm_datarules_entry.get("appidEntnumFDataruleidMap");
            Map<String, Object> paramMap_t_perm_datarule = paramMap_t_perm_datarule(appidEntnumFDataruleidMap, newAppId, entNumStr, authorizedAppId);
            List<Object[]> paramList_t_perm_datarule = (List<Object[]>) paramMap_t_perm_datarule.get("paramList_t_perm_datarule");
            List<Object[]> paramList_t_perm_datarule_l = (List<Object[]>) paramMap_t_perm_datarule.get("paramList_t_perm_datarule_l");
            Map<String, Object> paramMap_t_perm_datarule_entry = paramMap_t_perm_datarule_entry(appidEntnumFDataruleidMap, newAppId, entNumStr, authorizedAppId);
            List<Object[]> paramList_t_perm_datarule_entry = (List<Object[]>) paramMap_t_perm_datarule_entry.get("paramList_t_perm_datarule_entry");
            Map<String, Object> paramMap_t_perm_datarule_prop = paramMap_t_perm_datarule_prop(appidEntnumFDataruleidMap, newAppId, entNumStr, authorizedAppId);
            List<Object[]> paramList_t_perm_datarule_prop = (List<Object[]>) paramMap_t_perm_datarule_prop.get("paramList_t_perm_datarule_prop");
            map.put("paramList_t_perm_datarules_entry", paramList_t_perm_datarules_entry);
            map.put("paramList_t_perm_datarule", paramList_t_perm_datarule);
            map.put("paramList_t_perm_datarule_l", paramList_t_perm_datarule_l);
            map.put("paramList_t_perm_datarule_entry", paramList_t_perm_datarule_entry);
            map.put("paramList_t_perm_datarule_prop", paramList_t_perm_datarule_prop);
            return map;
        }
    }

    /**
     * 获取角色数据权限相关实体数据 根据NEW模型
     * @param newAppId
     * @param entNumStr
     * @param authorizedAppId
     * @return
     */
    private static Map<String, List<Object[]>> paramMap_roleDataRuleNewModel(String newAppId, String entNumStr, String authorizedAppId) {
        // Reads through DBRoute.permission with bound parameters. A map keyed by
        // role|newAppId|entity|permission item identifies a grant by those four fields only. A
        // target row with the same four counts as present whatever its data rule, and of two
        // source rows with the same four, only the later one stays.
        Map<String, List<Object[]>> result = new HashMap<>(8);
        //+ 获取需要增加的的授权
        Map<String /* uniqueStr */, Object[] /* paramArr */> insertRoleDataRuleInfo = new HashMap<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid,froleid,fappid,fentitynum,fpermitemid,fdataruleid from ");
        querySql.append("t_perm_roledatarule").append(" ");
        querySql.append(" where fappid = ? and fentitynum = ? ");
        try(DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramMap_roleDataRuleNewModel", DBRoute.permission, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            // The creator is the current request user, not the source row's creator, and the
            // create time is taken per row.
            long curUserId = RequestContext.get().getCurrUserId();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // genLongId runs for every source row, including rows the target diff later
                // removes, so some generated ids go unused.
                Long newPkId = DB.genLongId("t_perm_roledatarule");
                String roleId = row.getString("froleid");
                String entNum = row.getString("fentitynum");
                String permItemId = row.getString("fpermitemid");
                Long dataRuleId = row.getLong("fdataruleid");

                Long creatorId = curUserId;
                Date now = new Date();
                String uniqueStr = new StringBuilder(50).append(roleId).append("|").append(newAppId)
                        .append("|").append(entNum)
                        .append("|").append(permItemId).toString();
                // Array order matches the new-model insert: fid, froleid, fappid, fentitynum,
                // fpermitemid, fdataruleid, fcreatorid, fcreatetime. The source fdataruleid is
                // reused, so the copy points at the same data rule as the original.
                Object[] paramArr = new Object[]{newPkId, roleId, newAppId, entNum, permItemId, dataRuleId
                        , creatorId, now};
                insertRoleDataRuleInfo.put(uniqueStr, paramArr);
            }
        }
        // The same SQL, now bound to newAppId. Each target row removes its own key.
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramMap_roleDataRuleNewModel", DBRoute.permission, querySql.toString(), new Object[]{newAppId, entNumStr})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String roleId = row.getString("froleid");
                String entNum = row.getString("fentitynum");
                String permItemId = row.getString("fpermitemid");
                String uniqueStr = new StringBuilder(50).append(roleId).append("|").append(newAppId)
                        .append("|").append(entNum)
                        .append("|").append(permItemId).toString();
                insertRoleDataRuleInfo.remove(uniqueStr);
            }
        }
        //+ 获取需要新增的数据到 result
        List<Object[]> t_perm_datarule_insertParams = new ArrayList<>(8);
        for (Object[] paramArr : insertRoleDataRuleInfo.values()) {
            t_perm_datarule_insertParams.add(paramArr);
        }
        result.put("paramList_t_perm_roledatarule", t_perm_datarule_insertParams);
        // 角色数据权限规则属性改造
        //+ 获取需要增加的的授权
        Map<String /* uniqueStr */, Object[] /* paramArr */> insertRoleDataRulePropInfo = new HashMap<>(8);
        querySql.setLength(0);
        // Property rules repeat the pattern with a key that ends in fpropkey. fpropentnum is
        // carried in the values but is not part of the key, so it does not decide whether a grant
        // is present.
        querySql.append("select fid,froleid,fappid,fentitynum,fpropkey,fpropentnum,fdataruleid from ");
        querySql.append("t_perm_roledatarule_prop").append(" ");
        querySql.append(" where fappid = ? and fentitynum = ? ");
        try(DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramMap_roleDataRuleNewModel", DBRoute.permission, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            long curUserId = RequestContext.get().getCurrUserId();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long newPkId = DB.genLongId("t_perm_roledatarule_prop");
                String roleId = row.getString("froleid");
                String entNum = row.getString("fentitynum");
                String propKey = row.getString("fpropkey");
                String propEntNum = row.getString("fpropentnum");
                Long dataRuleId = row.getLong("fdataruleid");

                Long creatorId = curUserId;
                Date now = new Date();
                String uniqueStr = new StringBuilder(50).append(roleId).append("|").append(newAppId)
                        .append("|").append(entNum)
                        .append("|").append(propKey).toString();
                // Matches the nine columns written for t_perm_roledatarule_prop: fid, froleid,
                // fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fcreatorid, fcreatetime.
                Object[] paramArr = new Object[]{newPkId, roleId, newAppId, entNum, propKey, propEntNum
                        , dataRuleId, creatorId, now};
                insertRoleDataRulePropInfo.put(uniqueStr, paramArr);
            }
        }
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramMap_roleDataRuleNewModel", DBRoute.permission, querySql.toString(), new Object[]{newAppId, entNumStr})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String roleId = row.getString("froleid");
                String entNum = row.getString("fentitynum");
                String propKey = row.getString("fpropkey");
                String uniqueStr = new StringBuilder(50).append(roleId).append("|").append(newAppId)
                        .append("|").append(entNum)
                        .append("|").append(propKey).toString();
                insertRoleDataRulePropInfo.remove(uniqueStr);
            }
        }
        //+ 获取需要新增的数据到 result
        List<Object[]> t_perm_datarule_prop_insertParams = new ArrayList<>(8);
        for (Object[] paramArr : insertRoleDataRulePropInfo.values()) {
            t_perm_datarule_prop_insertParams.add(paramArr);
        }
        result.put("paramList_t_perm_roledatarule_prop", t_perm_datarule_prop_insertParams);
        return result;
    }

    /**
     * NOTE 获取角色数据权限相关实体数据 根据OLD模型
     * <p>链接query角色数据权限</p>
     * <p>分配到 dataruleIds</p>
     * @param newAppId
     * @param entNumStr
     * @param authorizedAppId
     * @return
     * @deprecated
     */
    @Deprecated
    private static Map<String, Object> paramMap_t_perm_datarules_entry(String newAppId, String entNumStr, String authorizedAppId) {
        // Copies the rule set entries that link the entity to its data rules. The returned map
        // always has both keys, with an empty list when the diff leaves nothing. Source entries
        // are keyed fid|fseq|newAppId|entity. Each old data rule gets a new id, stored under
        // newAppId|entity|old id for the builders that run next.
        Map<String, Object> map = new HashMap<>(8);
        List<Object[]> paramList_t_perm_datarules_entry = new ArrayList<>(1);
        map.put("paramList_t_perm_datarules_entry", paramList_t_perm_datarules_entry);
        Map<String, Long> appidEntnumFDataruleidMap = new HashMap<>(8); // 用于引入下级的存储
        map.put("appidEntnumFDataruleidMap", appidEntnumFDataruleidMap);
        Map<String, Long> appentfid2newolddataruleidMap = new HashMap<>(8);
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid from ");
        querySql.append("t_perm_datarules_entry").append(" ");
        querySql.append(" where fbizappid in ").append("('").append(authorizedAppId).append("')");
        querySql.append(" and ").append("fentitynum").append(" in ").append("('").append(entNumStr).append("')");
        try(DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramList_t_perm_datarules_entry_1", DBRoute.basedata, querySql.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                need2AppendAuthSet.add(row.get("fid") + "|" + row.get("fseq") + "|" + newAppId + "|" + row.get("fentitynum"));
                // Remembers which old data rule each rule set entry (by fid and fseq) pointed to, so
                // the insert loop can find its new id.
                appentfid2newolddataruleidMap.put(newAppId + "|" + row.get("fentitynum") + "|" + row.get("fid") + "|" + row.get("fseq"), row.getLong("fdataruleid"));
                // A fresh id is made for each source row. When two entries point to the same old
                // data rule, the later put replaces the id. Every lookup happens afterwards, so
                // both copied entries and the single cloned rule share that last id.
                appidEntnumFDataruleidMap.put(newAppId + "|" + row.get("fentitynum") + "|" +row.get("fdataruleid"), DB.genLongId("t_perm_datarule"));
            }
        }
        querySql.setLength(0);
        querySql.append("select fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid from ");
        querySql.append("t_perm_datarules_entry").append(" ");
        querySql.append(" where fbizappid in ").append("('").append(newAppId).append("')");
        querySql.append(" and ").append("fentitynum").append(" in ").append("('").append(entNumStr).append("')");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramList_t_perm_datarules_entry_2", DBRoute.basedata, querySql.toString())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Target keys use the row's own fbizappid, which equals newAppId.
                need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fbizappid") + "|" + row.get("fentitynum"));
            }
        }
        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<>(10);
            int size = need2AppendAuthSet.size();
            long[] fentryids = DB.genLongIds("t_perm_datarules_entry", size);
            int fentryidsIdx = 0;
            int fdataruleIdx = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) { continue; }
                String[] split = need2AppendAuth.split("\\|");
                if (null != split && Objects.equals(4, split.length)) {
                    Object[] params = new Object[6];
                    params[0] = fentryids[fentryidsIdx++];
                    // fid and fseq are kept from the source entry as Long, the app becomes
                    // newAppId, and the data rule id is swapped for the clone's id. For example,
                    // entry fid 7 and fseq 2 pointing to rule 55 gives N|entity|7|2 in the first
                    // map, which returns 55. The second map, keyed N|entity|55, then returns the
                    // id generated for the clone.
                    params[1] = Long.valueOf(split[0]);
                    params[2] = Long.valueOf(split[1]);
                    params[3] = split[2];
                    params[4] = split[3];
                    // Both lookups rebuild their keys from the split fields. App, entity, fid and
                    // fseq give the old data rule id, and app, entity and that id give the new one.
                    Long oldDataruleid = appentfid2newolddataruleidMap.get((params[3] + "|" + params[4] + "|" + params[1] + "|" + params[2]));
                    params[5] = appidEntnumFDataruleidMap.get((params[3] + "|" + params[4] + "|" + oldDataruleid));
                    insertParams.add(params);
                }
            }
            map.put("paramList_t_perm_datarules_entry", insertParams);
            map.put("appidEntnumFDataruleidMap", appidEntnumFDataruleidMap);
            return map;
        }
        return map;
    }

    /**
     *
     * @param newAppId
     * @param entNumStr
     * @param authorizedAppId
     * @return
     * @deprecated
     */
    @Deprecated
    private static Map<String, Object> paramMap_t_perm_datarule(Map<String, Long> appidEntnumFDataruleidMap, String newAppId, String entNumStr, String authorizedAppId) {
        // Clones each source data rule with fisdetail '0' that a source rule set entry refers to,
        // using the new id from appidEntnumFDataruleidMap. Rules that have no entry in that map
        // are skipped. Each clone also gets one localized row.
        Map<String, Object> map = new HashMap<>(8);
        List<Object[]> paramList_t_perm_datarule = new ArrayList<>(1);
        List<Object[]> paramList_t_perm_datarule_l = new ArrayList<>(1);
        map.put("paramList_t_perm_datarule", paramList_t_perm_datarule);
        map.put("paramList_t_perm_datarule_l", paramList_t_perm_datarule_l);
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid from ");
        querySql.append("t_perm_datarule").append(" ");
        querySql.append(" where fbizappid in ").append("('").append(authorizedAppId).append("')");
        querySql.append(" and ").append("fentitynum").append(" in ").append("('").append(entNumStr).append("')");
        querySql.append(" and ").append("fisdetail").append(" = '0' ");
        try(DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramMap_t_perm_datarule_1", DBRoute.basedata, querySql.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fentitynum = row.getString("fentitynum");
                // The lookup key is newAppId|entity|source fid, the same shape the entry builder
                // used for the old data rule id.
                Object fdataruleid = appidEntnumFDataruleidMap.get(newAppId + "|" + fentitynum + "|" + row.getString("fid"));
                if (null== fdataruleid) {continue;}
                String newFnumber = row.getString("fnumber");
                // The key holds the eighteen insert values in column order: new id, fmasterid,
                // fnumber, app, entity, frule, fisdetail, create time, creator, modify time,
                // modifier, fstatus, fenable, fdescription, frule_tag, the name slot, fapplyscope,
                // fcloudid. fmasterid is copied unchanged.
                need2AppendAuthSet.add(fdataruleid + "|" + row.get("fmasterid") + "|" + newFnumber + "|" + newAppId + "" +
                        "|" + fentitynum + "|" + row.get("frule") + "|" + row.get("fisdetail") + "|" +
                        (StringUtils.isEmpty(row.getString("fcreatetime"))? "" : row.getString("fcreatetime").substring(0,19)) + "|" +
                        row.get("fcreatorid") + "|" + (StringUtils.isEmpty(row.getString("fmodifytime"))? "" : row.getString("fmodifytime").substring(0,19)) + "|" +
                        row.get("fmodifierid") + "|" + row.get("fstatus") + "|" + row.get("fenable") + "|" +
                        row.get("fdescription") + "|" + row.get("frule_tag") + "|" +
                        newFnumber + "|" + row.get("fapplyscope") + "|" + row.get("fcloudid"));
            }
        }
        querySql.setLength(0);
        querySql.append("select fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid from ");
        querySql.append("t_perm_datarule").append(" ");
        querySql.append(" where fbizappid in ").append("('").append(newAppId).append("')");
        querySql.append(" and ").append("fentitynum").append(" in ").append("('").append(entNumStr).append("')");
        querySql.append(" and ").append("fisdetail").append(" = '0' ");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramMap_t_perm_datarule_2", DBRoute.basedata, querySql.toString())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Target keys are built from the target row's own columns, fid included.
                need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fmasterid") + "|" + row.get("fnumber") + "" +
                        "|" + row.get("fbizappid") + "|" + row.get("fentitynum") + "|" + row.get("frule") + "|" +
                        row.get("fisdetail") + "|" + (StringUtils.isEmpty(row.getString("fcreatetime"))? "" : row.getString("fcreatetime").substring(0,19)) + "|" +
                        row.get("fcreatorid") + "|" + (StringUtils.isEmpty(row.getString("fmodifytime"))? "" : row.getString("fmodifytime").substring(0,19)) + "|" + row.get("fmodifierid") + "|" +
                        row.get("fstatus") + "|" + row.get("fenable") + "|" + row.get("fdescription") + "|" + row.get("frule_tag") + "|" + row.get("fname") + "|" + row.get("fapplyscope") + "|" + row.get("fcloudid"));
            }
        }
        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<>(10);
            List<Object[]> insertLParams = new ArrayList<>(10);
            // The localized rows use the language of the current request, read once for the whole
            // batch.
            String localName = RequestContext.get().getLang().name();
            String[] fpkids = DB.genStringIds("t_perm_datarule_l", need2AppendAuthSet.size());
            int fpkidsIdx = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) { continue; }
                // The limit of 18 keeps trailing empty parts, so an empty fcloudid still gives
                // eighteen parts. Any pipe after the seventeenth separator stays inside the last
                // part.
                String[] split = need2AppendAuth.split("\\|", 18);
                if (null != split && Objects.equals(18, split.length)) {
                    Object[] params = new Object[18];
                    // Only the id, fmasterid, creator and modifier are parsed as Long. The flags,
                    // rule text, description and scope go in as strings.
                    params[0] = Long.valueOf(split[0]);
                    params[1] = Long.valueOf(split[1]);
                    params[2] = split[2];
                    params[3] = split[3];
                    params[4] = split[4];
                    params[5] = split[5];
                    params[6] = split[6];
                    params[7] = StringUtils.isEmpty(split[7])? null : DateUtil.toDate(split[7], "yyyy-MM-dd HH:mm:ss");
                    params[8] = Long.valueOf(split[8]);
                    params[9] = StringUtils.isEmpty(split[9])? null : DateUtil.toDate(split[9], "yyyy-MM-dd HH:mm:ss");
                    params[10]= Long.valueOf(split[10]);
                    params[11]= split[11];
                    params[12]= split[12];
                    params[13]= split[13];
                    params[14]= split[14];
                    params[15]= split[15];
                    params[16]= split[16];
                    params[17]= split[17];
                    insertParams.add(params);
                    // Localized values follow fid, flocaleid, fname, fdescription, fpkid: the
                    // clone id, the request language, fnumber as the name, a single space as the
                    // description, and a new pkid.
                    insertLParams.add(new Object[]{Long.valueOf(split[0]), localName, split[2], " ", fpkids[fpkidsIdx++]});
                }
            }
            map.put("paramList_t_perm_datarule", insertParams);
            map.put("paramList_t_perm_datarule_l", insertLParams);
            return map;
        }
        return map;
    }

    /**
     *
     * @param newAppId
     * @param entNumStr
     * @param authorizedAppId
     * @return
     */
    private static Map<String, Object> paramMap_t_perm_datarule_entry(Map<String, Long> appidEntnumFDataruleidMap, String newAppId, String entNumStr, String authorizedAppId) {
        // Copies the entries of each cloned data rule. The set of new ids only serves as an
        // emptiness check: when no clones are planned, the method returns its map with an empty
        // list before it runs a query.
        Map<String, Object> map = new HashMap<>(8);
        List<Object[]> paramList_t_perm_datarule_entry = new ArrayList<>(1);
        map.put("paramList_t_perm_datarule_entry", paramList_t_perm_datarule_entry);
        Set<Long> dataruleidSet = appidEntnumFDataruleidMap.values().stream().collect(Collectors.toSet());
        if (null == dataruleidSet || dataruleidSet.isEmpty()) {return map;}
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fentryid, a.fid, a.fseq, a.fpermitemid, a.fopkey, a.foptype, a.fdataruleid, b.fbizappid, b.fentitynum ");
        querySql.append(" from ").append("t_perm_datarule_entry").append(" a ");
        querySql.append(" inner join ").append("t_perm_datarule").append(" b on a.fid = b.fid  ");
        querySql.append("  where ").append("b.fbizappid").append(" in ").append("('").append(authorizedAppId).append("')");
        querySql.append("  and ").append("b.fentitynum").append(" in ").append("('").append(entNumStr).append("')");
        querySql.append("  and ").append("b.fisdetail").append(" = '0'");
        try(DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramMap_t_perm_datarule_entry_1", DBRoute.basedata, querySql.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // A source row moves to its clone by mapping its rule fid to the clone's id. A
                // missing or zero id skips the row.
                Long dataruleid = appidEntnumFDataruleidMap.get(newAppId + "|" + row.get("fentitynum") + "|" + row.getString("fid"));
                if (null== dataruleid || 0== dataruleid) {continue;}
                // The key is new rule id, fseq, fpermitemid, fopkey, foptype, the entry's own
                // fdataruleid, and entity. The entity only widens the key and is not inserted.
                need2AppendAuthSet.add(dataruleid + "|" + row.get("fseq") + "|" + row.get("fpermitemid") + "|" + row.get("fopkey") + "|" + row.get("foptype") + "|" + row.get("fdataruleid") + "|" + row.get("fentitynum"));
            }
        }
        querySql.setLength(0);
        querySql.append("select a.fentryid, a.fid, a.fseq, a.fpermitemid, a.fopkey, a.foptype, a.fdataruleid, b.fbizappid, b.fentitynum ");
        querySql.append(" from ").append("t_perm_datarule_entry").append(" a ");
        querySql.append(" inner join ").append("t_perm_datarule").append(" b on a.fid = b.fid  ");
        querySql.append("  where ").append("b.fbizappid").append(" in ").append("('").append(newAppId).append("')");
        querySql.append("  and ").append("b.fentitynum").append(" in ").append("('").append(entNumStr).append("')");
        querySql.append("  and ").append("b.fisdetail").append(" = '0'");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramMap_t_perm_datarule_entry_2", DBRoute.basedata, querySql.toString())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fpermitemid") + "|" + row.get("fopkey") + "|" + row.get("foptype") + "|" + row.get("fdataruleid") + "|" + row.get("fentitynum"));
            }
        }
        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<>(10);
            int size = need2AppendAuthSet.size();
            long[] fentryids = DB.genLongIds("t_perm_datarule_entry", size);
            int fentryidsIdx = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) { continue; }
                // The limit of 7 keeps a trailing empty entity part, so the seven-part check
                // holds.
                String[] split = need2AppendAuth.split("\\|", 7);
                if (null != split && Objects.equals(7, split.length)) {
                    Object[] params = new Object[7];
                    // Values match fentryid, fid, fseq, fpermitemid, fopkey, foptype, fdataruleid.
                    // The entry's own fdataruleid is copied unchanged as a Long.
                    params[0] = fentryids[fentryidsIdx++];
                    params[1] = Long.valueOf(split[0]);
                    params[2] = Long.valueOf(split[1]);
                    params[3] = split[2];
                    params[4] = split[3];
                    params[5] = split[4];
                    params[6] = Long.valueOf(split[5]);
                    insertParams.add(params);
                }
            }
            map.put("paramList_t_perm_datarule_entry", insertParams);
            return map;
        }
        return map;
    }

    /**
     * 获取数据权限规则属性 t_perm_datarule_prop 的数据
     *
     * @param newAppId
     * @param entNumStr
     * @param authorizedAppId
     * @return
     */
    private static Map<String, Object> paramMap_t_perm_datarule_prop(Map<String, Long> appidEntnumFDataruleidMap, String newAppId, String entNumStr, String authorizedAppId) {
        // Copies the property rows of each cloned data rule in the same way as the entry builder:
        // source rows are mapped to the clone id, keyed, compared with the target and inserted
        // with fresh fentryid values.
        Map<String, Object> map = new HashMap<>(8);
        List<Object[]> paramList_t_perm_datarule_prop = new ArrayList<>(1);
        map.put("paramList_t_perm_datarule_prop", paramList_t_perm_datarule_prop);
        Set<Long> dataruleidSet = appidEntnumFDataruleidMap.values().stream().collect(Collectors.toSet());
        if (null == dataruleidSet || dataruleidSet.isEmpty()) {return map;}
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid, a.fentryid, a.fpropkey, a.fdataruleid, a.fpropentnum, a.fseq, b.fbizappid, b.fentitynum ");
        querySql.append(" from ").append("t_perm_datarule_prop").append(" a ");
        querySql.append(" inner join ").append("t_perm_datarule").append(" b on a.fid = b.fid  ");
        querySql.append("  where ").append("b.fbizappid").append(" in ").append("('").append(authorizedAppId).append("')");
        querySql.append("  and ").append("b.fentitynum").append(" in ").append("('").append(entNumStr).append("')");
        querySql.append("  and ").append("b.fisdetail").append(" = '0'");
        try(DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramMap_t_perm_datarule_prop_1", DBRoute.basedata, querySql.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long dataruleid = appidEntnumFDataruleidMap.get(newAppId + "|" + row.get("fentitynum") + "|" + row.getString("fid"));
                if (null== dataruleid || 0== dataruleid) {continue;}
                // The key is new rule id, fpropkey, fdataruleid, fpropentnum, fseq, entity. The
                // entity is only part of the key.
                need2AppendAuthSet.add(dataruleid + "|" + row.get("fpropkey") + "|" + row.get("fdataruleid") + "|" + row.get("fpropentnum") + "|" + row.get("fseq") + "|" + row.get("fentitynum"));
            }
        }
        querySql.setLength(0);
        querySql.append("select a.fid, a.fentryid, a.fpropkey, a.fdataruleid, a.fpropentnum, a.fseq, b.fbizappid, b.fentitynum  from ").append("t_perm_datarule_prop").append(" a ");
        querySql.append(" inner join ").append("t_perm_datarule").append(" b on a.fid = b.fid ");
        querySql.append("  where ").append("b.fbizappid").append(" in ").append("('").append(newAppId).append("')");
        querySql.append("  and ").append("b.fentitynum").append(" in ").append("('").append(entNumStr).append("')");
        querySql.append("  and ").append("b.fisdetail").append(" = '0'");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramMap_t_perm_datarule_prop_2", DBRoute.basedata, querySql.toString())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fpropkey") + "|" + row.get("fdataruleid") + "|" + row.get("fpropentnum") + "|" + row.get("fseq") + "|" + row.get("fentitynum"));
            }
        }
        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<>(10);
            int size = need2AppendAuthSet.size();
            long[] fentryids = DB.genLongIds("t_perm_datarule_prop", size);
            int fentryidsIdx = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) { continue; }
                String[] split = need2AppendAuth.split("\\|", 6);
                if (null != split && Objects.equals(6, split.length)) {
                    Object[] params = new Object[6];
                    // Here the clone id comes first and the generated id second, matching the
                    // insert columns fid, fentryid, fpropkey, fdataruleid, fpropentnum, fseq.
                    params[0] = Long.valueOf(split[0]);
                    params[1] = fentryids[fentryidsIdx++];
                    params[2] = split[1];
                    params[3] = Long.valueOf(split[2]);
                    params[4] = split[3];
                    params[5] = Long.valueOf(split[4]);
                    insertParams.add(params);
                }
            }
            map.put("paramList_t_perm_datarule_prop", insertParams);
            return map;
        }
        return map;
    }

    /**
     * 特殊权限分配
     *
     * @return
     */
    private static Map<String, Object> paramMap_t_perm_operationruleobj(Map<String, String> appidEntnumFopratonruleidMap, String newAppId, String entNumStr, String authorizedAppId) {
        // Copies the rule objects that bind operation rules to the entity. A public rule
        // (fispublic "1") keeps its original rule id. Any other object is moved to the copy of its
        // own rule created for newAppId, and is skipped when no such copy was created in
        // this run. oldObjId2NewObjIdMap maps each source object id to a map of "newAppId|entity"
        // to the new object id. The director, excluded user, user group and role copies look up
        // their parent through it.
        Map<String, Object> map = new HashMap<>(8);
        List<Object[]> paramList_t_perm_operationruleobj = new ArrayList<>(1);
        map.put("paramList_t_perm_operationruleobj", paramList_t_perm_operationruleobj);
        Map<String, Map<String /* appentKey */, String /* newObjId */>> oldObjId2NewObjIdMap = new HashMap<>(8);
        map.put("oldObjId2NewObjIdMap", oldObjId2NewObjIdMap);
        // newObjIdList runs parallel to need2AppendAuthList, and position i of one belongs to
        // position i of the other. That is why both are lists rather than a set, and why they are
        // trimmed together.
        List<String> newObjIdList = new ArrayList<>(10);
        List<String> need2AppendAuthList = new ArrayList<>(10);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid, a.foperationruleid, a.fseq, a.fentitytypeid, a.fobjenabled, a.fbizappid,  b.fispublic ");
        querySql.append(" from ").append("t_perm_operationruleobj").append(" a ");
        querySql.append(" inner join ").append("t_perm_operationrule").append(" b on a.foperationruleid = b.fid");
        querySql.append(" where ").append("a.fbizappid").append(" in ").append("('").append(authorizedAppId).append("')");
        querySql.append(" and ").append("a.fentitytypeid").append(" in ").append("('").append(entNumStr).append("')");
        try(DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramMap_t_perm_operationruleobj_1", DBRoute.basedata, querySql.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object entNum = row.get("fentitytypeid");
                String oldObjId = row.getString("fid");
                String fopratonruleid = "";
                // 是否公共 0否 1是
                String fispublic = row.getString("fispublic");
                if (Objects.equals("1", fispublic)) {
                    fopratonruleid = row.getString("foperationruleid");
                } else {
                    // The rule id comes from appidEntnumFopratonruleidMap. It is empty when no
                    // copy of this object's rule was inserted, and the row is then skipped.
                    fopratonruleid = appidEntnumFopratonruleidMap.get(newAppId + "|" + entNum + "|" + row.getString("foperationruleid"));
                }
                if (StringUtils.isEmpty(fopratonruleid)) {continue;}
                need2AppendAuthList.add(fopratonruleid + "|" + row.get("fseq") + "|" + entNum + "|" + row.get("fobjenabled") + "|" + newAppId);
                String newObjId = DB.genStringId("t_perm_operationruleobj");
                // The new id is generated now, before the target diff, so child rows can be
                // mapped. An object that turns out to exist in the target gives its id back below.
                oldObjId2NewObjIdMap.computeIfAbsent(oldObjId, k -> new HashMap(8)).put(newAppId + "|" + entNum, newObjId);
                newObjIdList.add(newObjId);
            }
        }
        querySql.setLength(0);
        querySql.append("select fid, foperationruleid, fseq, fentitytypeid, fobjenabled, fbizappid from ").append("t_perm_operationruleobj").append(" ");
        querySql.append(" where ").append("fbizappid").append(" in ").append("('").append(newAppId).append("')");
        querySql.append(" and ").append("fentitytypeid").append(" in ").append("('").append(entNumStr).append("')");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramMap_t_perm_operationruleobj_2", DBRoute.basedata, querySql.toString())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // indexOf finds only the first equal key, so each target row cancels at most one
                // pending copy. Two identical pending copies need two matching target rows.
                int removeIdx = need2AppendAuthList.indexOf(row.get("foperationruleid") + "|" + row.get("fseq") + "|" + row.get("fentitytypeid") + "|" + row.get("fobjenabled") + "|" + row.get("fbizappid"));
                if (removeIdx >= 0) {
                    need2AppendAuthList.remove(removeIdx);
                    String removedObjId = newObjIdList.remove(removeIdx);
                    // The cancelled id is also removed from every inner map. Directors, excluded
                    // users, user groups and roles of that object then find no parent and are
                    // skipped.
                    oldObjId2NewObjIdMap.values().forEach(m -> m.values().remove(removedObjId));
                }
            }
        }
        if (null != need2AppendAuthList && !need2AppendAuthList.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<>(10);
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthList) {
                if (StringUtils.isEmpty(need2AppendAuth)) { continue; }
                String[] split = need2AppendAuth.split("\\|");
                if (null != split && Objects.equals(5, split.length)) {
                    Object[] params = new Object[6];
                    // Ids are taken from newObjIdList in list order, matching the keys that
                    // survived. Values follow fid, foperationruleid, fseq, fentitytypeid,
                    // fobjenabled, fbizappid.
                    params[0] = newObjIdList.get(index++);
                    params[1] = split[0];
                    params[2] = Long.valueOf(split[1]);
                    params[3] = split[2];
                    params[4] = split[3];
                    params[5] = split[4];
                    insertParams.add(params);
                }
            }
            map.put("paramList_t_perm_operationruleobj", insertParams);
            map.put("oldObjId2NewObjIdMap", oldObjId2NewObjIdMap);
            // The id map is logged as JSON, at debug level only.
            logger.debug("oldObjId2NewObjIdMap:{}", JSON.toJSONString(oldObjId2NewObjIdMap));
            return map;
        }
        return map;
    }

    /**
     * 特殊权限分配
     *
     * @return
     */
    private static Map<String, List<Object[]>> appendPermForSpecialPerm(String newAppId, String entNumStr, String authorizedAppId) {
        // 操作规则
        Map<String, Object> paramMap_t_perm_operationrule = paramMap_t_perm_operationrule(newAppId, entNumStr, authorizedAppId);
        // The rule builder runs first because its appidEntnumFopratonruleidMap, from old rule id
        // to new rule id, is what the object builder needs. The object builder in turn yields
        // oldObjId2NewObjIdMap, which the four member builders read. Each builder returns lists
        // rather than null, and the casts here are unchecked.
        List<Object[]> paramList_t_perm_operationrule = (List<Object[]>)paramMap_t_perm_operationrule.get("paramList_t_perm_operationrule");
        List<Object[]> paramList_t_perm_operationrule_l = (List<Object[]>)paramMap_t_perm_operationrule.get("paramList_t_perm_operationrule_l");
        Map<String, String> appidEntnumFopratonruleidMap = (Map<String, String>) paramMap_t_perm_operationrule.get("appidEntnumFopratonruleidMap");
        // 操作规则对象
        Map<String, Object> paramMap_t_perm_operationruleobj = paramMap_t_perm_operationruleobj(appidEntnumFopratonruleidMap, newAppId, entNumStr, authorizedAppId);
        List<Object[]> paramList_t_perm_operationruleobj = (List<Object[]>)paramMap_t_perm_operationruleobj.get("paramList_t_perm_operationruleobj");
        Map<String, Map<String, String>> oldObjId2NewObjIdMap = (Map<String, Map<String, String>>) paramMap_t_perm_operationruleobj.get("oldObjId2NewObjIdMap");
        // 管理者
        List<Object[]> paramList_t_perm_director = paramList_t_perm_director(oldObjId2NewObjIdMap, newAppId, entNumStr, authorizedAppId);
        // 排除用户
        List<Object[]> paramList_t_perm_exceptuser = paramList_t_perm_exceptuser(oldObjId2NewObjIdMap, newAppId, entNumStr, authorizedAppId);
        // 用户组
        List<Object[]> paramList_t_perm_oprexusrgrp = paramList_t_perm_oprexusrgrp(oldObjId2NewObjIdMap, newAppId, entNumStr, authorizedAppId);
        // 角色
        List<Object[]> paramList_t_perm_oprexrole = paramList_t_perm_oprexrole(oldObjId2NewObjIdMap, newAppId, entNumStr, authorizedAppId);
        Map<String, List<Object[]>> map = new HashMap<>(8);
        map.put("paramList_t_perm_operationrule", paramList_t_perm_operationrule);
        map.put("paramList_t_perm_operationrule_l", paramList_t_perm_operationrule_l);
        map.put("paramList_t_perm_operationruleobj", paramList_t_perm_operationruleobj);
        map.put("paramList_t_perm_director", paramList_t_perm_director);
        map.put("paramList_t_perm_exceptuser", paramList_t_perm_exceptuser);
        map.put("paramList_t_perm_oprexusrgrp", paramList_t_perm_oprexusrgrp);
        map.put("paramList_t_perm_oprexrole", paramList_t_perm_oprexrole);
        return map;
    }

    /**
     * 获取 操作规则t_perm_operationrule 的数据
     *
     * @param newAppId
     * @param entNumStr
     * @param authorizedAppId
     * @return
     */
    private static Map<String, Object> paramMap_t_perm_operationrule(String newAppId, String entNumStr, String authorizedAppId) {
        // Copies operation rules by content. The key holds fenabled, foperationtype, entity,
        // fispublic, app, fispreset, frule, foperationkey, fname and fdescription, with newAppId
        // as the app for source rows, and it leaves out the source fid. oldRuleId2KeyMap keeps
        // each source fid's key so the new ids can be traced back after the diff.
        Map<String, Object> map = new HashMap<>(8);
        List<Object[]> paramList_t_perm_operationrule = new ArrayList<>(1);
        List<Object[]> paramList_t_perm_operationrule_l = new ArrayList<>(1);
        map.put("paramList_t_perm_operationrule", paramList_t_perm_operationrule);
        map.put("paramList_t_perm_operationrule_l", paramList_t_perm_operationrule_l);
        Map<String, String> appidEntnumFopratonruleidMap = new HashMap<>(8);
        Map<String, String> oldRuleId2KeyMap = new HashMap<>(8);
        map.put("appidEntnumFopratonruleidMap", appidEntnumFopratonruleidMap);
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fenabled, foperationtype, fentitytypeid, fispublic, fbizappid, fispreset, frule, foperationkey, fname, fdescription from ");
        querySql.append("t_perm_operationrule").append(" ");
        querySql.append(" where ").append("fbizappid").append(" in ").append("('").append(authorizedAppId).append("')");
        querySql.append(" and ").append("fentitytypeid").append(" in ").append("('").append(entNumStr).append("')");
        try(DataSet dataSet = DB.queryDataSet(("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramMap_t_perm_operationrule_1"), DBRoute.basedata, querySql.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // An empty description becomes a single space on both sides of the diff. The
                // description is the last field, and split drops trailing empty parts, so without
                // the space such a key would split into nine parts and fail the ten-part check.
                String ruleKey = row.get("fenabled") + "|" + row.get("foperationtype") + "|" + row.get("fentitytypeid") + "|" + row.get("fispublic") + "|" + newAppId + "|" + row.get("fispreset") + "|" + row.get("frule") + "|" + row.get("foperationkey") + "|" + row.get("fname") + "|" + (StringUtils.isEmpty(row.getString("fdescription"))? " " : row.getString("fdescription"));
                need2AppendAuthSet.add(ruleKey);
                oldRuleId2KeyMap.put(row.getString("fid"), ruleKey);
            }
        }
        querySql.setLength(0);
        querySql.append("select fid, fenabled, foperationtype, fentitytypeid, fispublic, fbizappid, fispreset, frule, foperationkey, fname, fdescription from ").append("t_perm_operationrule").append(" ");
        querySql.append(" where ").append("fbizappid").append(" in ").append("('").append(newAppId).append("')");
        querySql.append(" and ").append("fentitytypeid").append(" in ").append("('").append(entNumStr).append("')");
        try(DataSet ds = DB.queryDataSet(("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramMap_t_perm_operationrule_2"), DBRoute.basedata, querySql.toString())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Target keys use the row's own fbizappid, which is newAppId. A rule already
                // copied is therefore not created again, and it gets no entry in the id map.
                need2AppendAuthSet.remove(row.get("fenabled") + "|" + row.get("foperationtype") + "|" + row.get("fentitytypeid") + "|" + row.get("fispublic") + "|" + row.get("fbizappid") + "|" + row.get("fispreset") + "|" + row.get("frule") + "|" + row.get("foperationkey") + "|" + row.get("fname") + "|" + (StringUtils.isEmpty(row.getString("fdescription"))? " " : row.getString("fdescription")));
            }
        }
        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<>(10);
            List<Object[]> insertLParams = new ArrayList<>(10);
            // Rule ids and localized pkids are drawn in step, one of each per key.
            String[] ids = DB.genStringIds("t_perm_operationrule", need2AppendAuthSet.size());
            String[] pkids = DB.genStringIds("t_perm_operationrule_l", need2AppendAuthSet.size());
            int index = 0;
            int pkidsIndex = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) { continue; }
                String[] split = need2AppendAuth.split("\\|");
                if (null != split && Objects.equals(10, split.length)) {
                    Object[] params = new Object[11];
                    // Values follow fid, fenabled, foperationtype, fentitytypeid, fispublic,
                    // fbizappid, fispreset, frule, foperationkey, fname, fdescription, all kept as
                    // strings.
                    params[0] = ids[index++];
                    params[1] = split[0];
                    params[2] = split[1];
                    params[3] = split[2];
                    params[4] = split[3];
                    params[5] = split[4];
                    params[6] = split[5];
                    params[7] = split[6];
                    params[8] = split[7];
                    params[9] = split[8];
                    params[10] = split[9];
                    insertParams.add(params);
                    // Keyed by app (params[5]), entity (params[3]) and source rule id, so each
                    // copied object finds the copy of its own rule.
                    for (Map.Entry<String, String> oldRule : oldRuleId2KeyMap.entrySet()) {
                        // Source rules with identical content share one key and so one copy, and
                        // this loop maps each of their old ids to it. For example, sources r1 and
                        // r2 with the same ten fields give one new id X, and both N|entity|r1 and
                        // N|entity|r2 are set to X.
                        if (need2AppendAuth.equals(oldRule.getValue())) {
                            appidEntnumFopratonruleidMap.put(params[5] + "|" + params[3] + "|" + oldRule.getKey(), String.valueOf(params[0]));
                        }
                    }
                    // Localized row: the pkid, the new rule id, the fixed locale zh_CN, the rule
                    // name and a single space as the description, matching fpkid, fid, flocaleid,
                    // fname, fdescription.
                    insertLParams.add(new Object[]{pkids[pkidsIndex++], params[0], "zh_CN", params[9], " "});
                }
            }
            map.put("paramList_t_perm_operationrule", insertParams);
            map.put("paramList_t_perm_operationrule_l", insertLParams);
            map.put("appidEntnumFopratonruleidMap", appidEntnumFopratonruleidMap);
            return map;
        }
        return map;
    }

    /**
     * 获取管理者数据
     *
     * @param oldObjId2NewObjIdMap
     * @param newAppId
     * @param entNumStr
     * @param authorizedAppId
     * @return
     */
    private static List<Object[]> paramList_t_perm_director(Map<String, Map<String /* appentKey */, String /* newObjId */>> oldObjId2NewObjIdMap, String newAppId, String entNumStr, String authorizedAppId) {
        // Copies the directors attached to source operation rule objects. A row survives only when
        // its object was copied in this run: the old object id picks the inner map, and
        // newAppId|entity picks the new object id. The key is new object id, director, org, app,
        // entity. The last two only widen the key and are not inserted.
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid, a.foperationruleobjid, a.fdirectorid, a.forgid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from ").append("t_perm_director").append(" a ");
        querySql.append(" inner join ").append("t_perm_operationruleobj").append(" b on a.foperationruleobjid = b.fid ");
        querySql.append(" where ").append("b.fbizappid").append(" in ").append("('").append(authorizedAppId).append("')");
        querySql.append(" and ").append("b.fentitytypeid").append(" in ").append("('").append(entNumStr).append("')");
        try (DataSet dataSet = DB.queryDataSet(("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramList_t_perm_director_1"), DBRoute.basedata, querySql.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> newappentruleidObjIdMap = oldObjId2NewObjIdMap.get(row.getString("foperationruleobjid"));
                if (null == newappentruleidObjIdMap || newappentruleidObjIdMap.isEmpty()) {continue;}
                String newObjId = newappentruleidObjIdMap.get(newAppId + "|" + row.get("fentitytypeid"));
                if (StringUtils.isEmpty(newObjId)) {continue;}
                need2AppendAuthSet.add(newObjId + "|" + row.get("fdirectorid") + "|" + row.get("forgid") + "|" + newAppId + "|" + row.get("fentitytypeid"));
            }
        }
        querySql.setLength(0);
        querySql.append("select a.fid, a.foperationruleobjid, a.fdirectorid, a.forgid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from ").append("t_perm_director").append(" a ");
        querySql.append(" inner join ").append("t_perm_operationruleobj").append(" b on a.foperationruleobjid = b.fid ");
        querySql.append(" where ").append("b.fbizappid").append(" in ").append("('").append(newAppId).append("')");
        querySql.append(" and ").append("b.fentitytypeid").append(" in ").append("('").append(entNumStr).append("')");
        try(DataSet ds = DB.queryDataSet(("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramList_t_perm_director_2"), DBRoute.basedata, querySql.toString())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Target rows are keyed with their own object id and app, so a director already
                // attached to the new object cancels the pending copy.
                need2AppendAuthSet.remove(row.get("foperationruleobjid") + "|" + row.get("fdirectorid") + "|" + row.get("forgid") + "|" + row.get("fbizappid") + "|" + row.get("fentitytypeid"));
            }
        }
        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<>(10);
            String[] ids = DB.genStringIds("t_perm_director", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) { continue; }
                String[] split = need2AppendAuth.split("\\|");
                if (null != split && Objects.equals(5, split.length)) {
                    // Four values for fid, foperationruleobjid, fdirectorid, forgid. The director
                    // and org ids go back to Long.
                    Object[] params = new Object[4];
                    params[0] = ids[index++];
                    params[1] = split[0];
                    params[2] = Long.valueOf(split[1]);
                    params[3] = Long.valueOf(split[2]);
                    insertParams.add(params);
                }
            }
            return insertParams;
        }
        return new ArrayList<>(1);
    }

    /**
     * 获取排除用户数据
     *
     * @param oldObjId2NewObjIdMap
     * @param newAppId
     * @param entNumStr
     * @param authorizedAppId
     * @return
     */
    private static List<Object[]> paramList_t_perm_exceptuser(Map<String, Map<String /* appentKey */, String /* newObjId */>> oldObjId2NewObjIdMap, String newAppId, String entNumStr, String authorizedAppId) {
        // Follows the director pattern for excluded users. The key is new object
        // id|user|app|entity, and the row is inserted as fid, foperationruleobjid, fuserid with
        // the user id as Long.
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid, a.foperationruleobjid, a.fuserid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from ").append("t_perm_exceptuser").append(" a ");
        querySql.append(" inner join ").append("t_perm_operationruleobj").append(" b on a.foperationruleobjid = b.fid ");
        querySql.append(" where ").append("b.fbizappid").append(" in ").append("('").append(authorizedAppId).append("')");
        querySql.append(" and ").append("b.fentitytypeid").append(" in ").append("('").append(entNumStr).append("')");
        try (DataSet dataSet = DB.queryDataSet(("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramList_t_perm_exceptuser_1"), DBRoute.basedata, querySql.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> newappentruleidObjIdMap = oldObjId2NewObjIdMap.get(row.getString("foperationruleobjid"));
                if (null == newappentruleidObjIdMap || newappentruleidObjIdMap.isEmpty()) {continue;}
                String newObjId = newappentruleidObjIdMap.get(newAppId + "|" + row.get("fentitytypeid"));
                if (StringUtils.isEmpty(newObjId)) {continue;}
                need2AppendAuthSet.add(newObjId + "|" + row.get("fuserid") + "|" + newAppId + "|" + row.get("fentitytypeid"));
            }
        }
        querySql.setLength(0);
        querySql.append("select a.fid, a.foperationruleobjid, a.fuserid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from ").append("t_perm_exceptuser").append(" a ");
        querySql.append(" inner join ").append("t_perm_operationruleobj").append(" b on a.foperationruleobjid = b.fid ");
        querySql.append(" where ").append("b.fbizappid").append(" in ").append("('").append(newAppId).append("')");
        querySql.append(" and ").append("b.fentitytypeid").append(" in ").append("('").append(entNumStr).append("')");
        try(DataSet ds = DB.queryDataSet(("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramList_t_perm_exceptuser_2"), DBRoute.basedata, querySql.toString())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                need2AppendAuthSet.remove(row.get("foperationruleobjid") + "|" + row.get("fuserid") + "|" + row.get("fbizappid") + "|" + row.get("fentitytypeid"));
            }
        }
        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<>(10);
            String[] ids = DB.genStringIds("t_perm_exceptuser", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) { continue; }
                String[] split = need2AppendAuth.split("\\|");
                if (null != split && Objects.equals(4, split.length)) {
                    Object[] params = new Object[3];
                    params[0] = ids[index++];
                    params[1] = split[0];
                    params[2] = Long.valueOf(split[1]);
                    insertParams.add(params);
                }
            }
            return insertParams;
        }
        return new ArrayList<>(1);
    }

    /**
     * 获取用户组数据
     *
     * @param oldObjId2NewObjIdMap
     * @param newAppId
     * @param entNumStr
     * @param authorizedAppId
     * @return
     */
    private static List<Object[]> paramList_t_perm_oprexusrgrp(Map<String, Map<String /* appentKey */, String /* newObjId */>> oldObjId2NewObjIdMap, String newAppId, String entNumStr, String authorizedAppId) {
        // Follows the director pattern for user groups. The key is new object id|group|app|entity,
        // and the row is inserted as fid, foperationruleobjid, fusergroupid with the group id as
        // Long.
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid, a.foperationruleobjid, a.fusergroupid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from ").append("t_perm_oprexusrgrp").append(" a ");
        querySql.append(" inner join ").append("t_perm_operationruleobj").append(" b on a.foperationruleobjid = b.fid ");
        querySql.append(" where ").append("b.fbizappid").append(" in ").append("('").append(authorizedAppId).append("')");
        querySql.append(" and ").append("b.fentitytypeid").append(" in ").append("('").append(entNumStr).append("')");
        try (DataSet dataSet = DB.queryDataSet(("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramList_t_perm_oprexusrgrp_1"), DBRoute.basedata, querySql.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> newappentruleidObjIdMap = oldObjId2NewObjIdMap.get(row.getString("foperationruleobjid"));
                if (null == newappentruleidObjIdMap || newappentruleidObjIdMap.isEmpty()) {continue;}
                String newObjId = newappentruleidObjIdMap.get(newAppId + "|" + row.get("fentitytypeid"));
                if (StringUtils.isEmpty(newObjId)) {continue;}
                need2AppendAuthSet.add(newObjId + "|" + row.get("fusergroupid") + "|" + newAppId + "|" + row.get("fentitytypeid"));
            }
        }
        querySql.setLength(0);
        querySql.append("select a.fid, a.foperationruleobjid, a.fusergroupid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from ").append("t_perm_oprexusrgrp").append(" a ");
        querySql.append(" inner join ").append("t_perm_operationruleobj").append(" b on a.foperationruleobjid = b.fid ");
        querySql.append(" where ").append("b.fbizappid").append(" in ").append("('").append(newAppId).append("')");
        querySql.append(" and ").append("b.fentitytypeid").append(" in ").append("('").append(entNumStr).append("')");
        try(DataSet ds = DB.queryDataSet(("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramList_t_perm_oprexusrgrp_2"), DBRoute.basedata, querySql.toString())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                need2AppendAuthSet.remove(row.get("foperationruleobjid") + "|" + row.get("fusergroupid") + "|" + row.get("fbizappid") + "|" + row.get("fentitytypeid"));
            }
        }
        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<>(10);
            String[] ids = DB.genStringIds("t_perm_oprexusrgrp", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) { continue; }
                String[] split = need2AppendAuth.split("\\|");
                if (null != split && Objects.equals(4, split.length)) {
                    Object[] params = new Object[3];
                    params[0] = ids[index++];
                    params[1] = split[0];
                    params[2] = Long.valueOf(split[1]);
                    insertParams.add(params);
                }
            }
            return insertParams;
        }
        return new ArrayList<>(1);
    }

    /**
     * 获取角色数据
     *
     * @param oldObjId2NewObjIdMap
     * @param newAppId
     * @param entNumStr
     * @param authorizedAppId
     * @return
     */
    private static List<Object[]> paramList_t_perm_oprexrole(Map<String, Map<String /* appentKey */, String /* newObjId */>> oldObjId2NewObjIdMap, String newAppId, String entNumStr, String authorizedAppId) {
        // Follows the director pattern for roles. Here froleid is inserted as the string that was
        // read, while the user and group builders parse their ids to Long.
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid, a.foperationruleobjid, a.froleid, b.fbizappid, b.fentitytypeid, b.foperationruleid ");
        querySql.append(" from ").append("t_perm_oprexrole").append(" a ");
        querySql.append(" inner join ").append("t_perm_operationruleobj").append(" b on a.foperationruleobjid = b.fid ");
        querySql.append(" where ").append("b.fbizappid").append(" in ").append("('").append(authorizedAppId).append("')");
        querySql.append(" and ").append("b.fentitytypeid").append(" in ").append("('").append(entNumStr).append("')");
        try (DataSet dataSet = DB.queryDataSet(("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramList_t_perm_oprexrole_1"), DBRoute.basedata, querySql.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> newappentruleidObjIdMap = oldObjId2NewObjIdMap.get(row.getString("foperationruleobjid"));
                if (null == newappentruleidObjIdMap || newappentruleidObjIdMap.isEmpty()) {continue;}
                String newObjId = newappentruleidObjIdMap.get(newAppId + "|" + row.get("fentitytypeid"));
                if (StringUtils.isEmpty(newObjId)) {continue;}
                need2AppendAuthSet.add(newObjId + "|" + row.get("froleid") + "|" + newAppId + "|" + row.get("fentitytypeid"));
            }
        }
        querySql.setLength(0);
        querySql.append("select a.fid, a.foperationruleobjid, a.froleid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from ").append("t_perm_oprexrole").append(" a ");
        querySql.append(" inner join ").append("t_perm_operationruleobj").append(" b on a.foperationruleobjid = b.fid ");
        querySql.append(" where ").append("b.fbizappid").append(" in ").append("('").append(newAppId).append("')");
        querySql.append(" and ").append("b.fentitytypeid").append(" in ").append("('").append(entNumStr).append("')");
        try(DataSet ds = DB.queryDataSet(("AppendPermByAppEntNumMapAuthorizeUtil#" + "paramList_t_perm_oprexrole_2"), DBRoute.basedata, querySql.toString())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                need2AppendAuthSet.remove(row.get("foperationruleobjid") + "|" + row.get("froleid") + "|" + row.get("fbizappid") + "|" + row.get("fentitytypeid"));
            }
        }
        if (null != need2AppendAuthSet && !need2AppendAuthSet.isEmpty()) {
            List<Object[]> insertParams = new ArrayList<>(10);
            String[] ids = DB.genStringIds("t_perm_oprexrole", need2AppendAuthSet.size());
            int index = 0;
            for (String need2AppendAuth : need2AppendAuthSet) {
                if (StringUtils.isEmpty(need2AppendAuth)) { continue; }
                String[] split = need2AppendAuth.split("\\|");
                if (null != split && Objects.equals(4, split.length)) {
                    Object[] params = new Object[3];
                    params[0] = ids[index++];
                    params[1] = split[0];
                    params[2] = split[1];
                    insertParams.add(params);
                }
            }
            return insertParams;
        }
        return new ArrayList<>(1);
    }

    private static void DBAppendPermForFieldPermDetail(List<Object[]> paramList) {
        // Nothing is written for a null or empty list. Each array must hold seven values in this
        // column order, and each array becomes one batch row.
        if (null == paramList || paramList.isEmpty()) {return;}
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO ").append("t_perm_fieldpermdetail");
        insertSql.append(" (")
                .append("fentryid").append(", ")
                .append("fid").append(", ")
                .append("fseq").append(", ")
                .append("fentitytypeid").append(", ")
                .append("ffieldname").append(", ")
                .append("fcontrolmode").append(", ")
                .append("fbizappid")
                .append(") ");
        insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    private static void DBAppendPermForUserDirectDr(List<Object[]> paramList) {
        // Thirteen placeholders for the thirteen values built by appendPermForUserDirectDr.
        if (null == paramList || paramList.isEmpty()) {return;}
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO ").append("t_perm_userdatarule").append(" ");
        insertSql.append(" (")
                .append("fid").append(", ")
                .append("fuserid").append(", ")
                .append("fappid").append(", ")
                .append("fentitynum").append(", ")
                .append("fpermitemid").append(", ")
                .append("fdataruleid").append(", ")
                .append("fdimid").append(", ")
                .append("fisincludesub").append(", ")
                .append("fdimtype").append(", ")
                .append("fcreatetime").append(", ")
                .append("fcreatorid").append(", ")
                .append("fmodifytime").append(", ")
                .append("fmodifierid")
                .append(") ");
        insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    private static void DBAppendPermForUserDirectDrPr(List<Object[]> paramList) {
        // Fourteen placeholders, one more than the plain user rule because of fpropkey and
        // fpropentnum.
        if (null == paramList || paramList.isEmpty()) {return;}
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO ").append("t_perm_userdatarule_prop").append(" ");
        insertSql.append(" (")
                .append("fid").append(", ")
                .append("fuserid").append(", ")
                .append("fappid").append(", ")
                .append("fentitynum").append(", ")
                .append("fpropkey").append(", ")
                .append("fpropentnum").append(", ")
                .append("fdataruleid").append(", ")
                .append("fdimid").append(", ")
                .append("fisincludesub").append(", ")
                .append("fdimtype").append(", ")
                .append("fcreatetime").append(", ")
                .append("fcreatorid").append(", ")
                .append("fmodifytime").append(", ")
                .append("fmodifierid")
                .append(") ");
        insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * 按当前启用的角色数据权限模型写入角色数据权限
     * @param roleDrInsertParamMap
     */
    @SuppressWarnings("unchecked")
    private static void DBAppendPermForRoleDr(Map<String, List<Object[]>> roleDrInsertParamMap) {
        // Each table is written only when its list is non-empty. The model flag is asked again
        // here rather than taken from upgrade(), and a key missing from the map for the branch
        // taken gives null, which is skipped.
        if (null == roleDrInsertParamMap || roleDrInsertParamMap.isEmpty()) {return;}
        boolean hasEnableRoleDataRuleNewModel = isHasEnableRoleDataRuleNewModel();
        if (hasEnableRoleDataRuleNewModel) {
            List<Object[]> paramList_t_perm_roledatarule = roleDrInsertParamMap.get("paramList_t_perm_roledatarule");
            if (null != paramList_t_perm_roledatarule && !paramList_t_perm_roledatarule.isEmpty()) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO ").append("t_perm_roledatarule").append(" ");
                insertSql.append(" (")
                        .append("fid").append(",")
                        .append("froleid").append(",")
                        .append("fappid").append(",")
                        .append("fentitynum").append(",")
                        .append("fpermitemid").append(",")
                        .append("fdataruleid").append(",")
                        .append("fcreatorid").append(",")
                        .append("fcreatetime")
                        .append(") ");
                insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?);");
                // Both new-model tables are written through DBRoute.basedata, although their rows
                // were read through DBRoute.permission.
                DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_roledatarule);
            }
            List<Object[]> paramList_t_perm_roledatarule_prop = roleDrInsertParamMap.get("paramList_t_perm_roledatarule_prop");
            if (null != paramList_t_perm_roledatarule_prop && !paramList_t_perm_roledatarule_prop.isEmpty()) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO ").append("t_perm_roledatarule_prop").append(" ");
                insertSql.append(" (")
                        .append("fid").append(",")
                        .append("froleid").append(",")
                        .append("fappid").append(",")
                        .append("fentitynum").append(",")
                        .append("fpropkey").append(",")
                        .append("fpropentnum").append(",")
                        .append("fdataruleid").append(",")
                        .append("fcreatorid").append(",")
                        .append("fcreatetime")
                        .append(") ");
                insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);");
                DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_roledatarule_prop);
            }
        } else {
            // The old-model tables are written in this order: rule set entries, data rules, their
            // localized rows, rule entries, then rule properties.
            List<Object[]> paramList_t_perm_datarules_entry = roleDrInsertParamMap.get("paramList_t_perm_datarules_entry");
            if (null != paramList_t_perm_datarules_entry && !paramList_t_perm_datarules_entry.isEmpty()) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO ").append("t_perm_datarules_entry").append(" ");
                insertSql.append(" (")
                        .append("fentryid").append(", ")
                        .append("fid").append(", ")
                        .append("fseq").append(", ")
                        .append("fbizappid").append(", ")
                        .append("fentitynum").append(", ")
                        .append("fdataruleid")
                        .append(") ");
                insertSql.append(" VALUES(?, ?, ?, ?, ?, ?);");
                DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_datarules_entry);
            }
            List<Object[]> paramList_t_perm_datarule = roleDrInsertParamMap.get("paramList_t_perm_datarule");
            if (null != paramList_t_perm_datarule && !paramList_t_perm_datarule.isEmpty()) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO ").append("t_perm_datarule").append(" ");
                insertSql.append(" (")
                        .append("fid").append(", ")
                        .append("fmasterid").append(", ")
                        .append("fnumber").append(", ")
                        .append("fbizappid").append(", ")
                        .append("fentitynum").append(", ")
                        .append("frule").append(", ")
                        .append("fisdetail").append(", ")
                        .append("fcreatetime").append(", ")
                        .append("fcreatorid").append(", ")
                        .append("fmodifytime").append(", ")
                        .append("fmodifierid").append(", ")
                        .append("fstatus").append(", ")
                        .append("fenable").append(", ")
                        .append("fdescription").append(", ")
                        .append("frule_tag").append(", ")
                        .append("fname").append(", ")
                        .append("fapplyscope").append(", ")
                        .append("fcloudid")
                        .append(") ");
                // Eighteen placeholders, matching the eighteen-value arrays from
                // paramMap_t_perm_datarule.
                insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
                DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_datarule);
            }
            List<Object[]> paramList_t_perm_datarule_l = roleDrInsertParamMap.get("paramList_t_perm_datarule_l");
            if (null != paramList_t_perm_datarule_l && !paramList_t_perm_datarule_l.isEmpty()) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO ").append("t_perm_datarule_l").append(" ");
                insertSql.append(" (")
                        .append("fid").append(", ")
                        .append("flocaleid").append(", ")
                        .append("fname").append(", ")
                        .append("fdescription").append(", ")
                        .append("fpkid")
                        .append(") ");
                // Five values per row: fid, flocaleid, fname, fdescription, fpkid, the order built
                // in paramMap_t_perm_datarule.
                insertSql.append(" VALUES(?, ?, ?, ?, ?);");
                DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_datarule_l);
            }
            List<Object[]> paramList_t_perm_datarule_entry = roleDrInsertParamMap.get("paramList_t_perm_datarule_entry");
            if (null != paramList_t_perm_datarule_entry && !paramList_t_perm_datarule_entry.isEmpty()) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO ").append("t_perm_datarule_entry").append(" ");
                insertSql.append(" (")
                        .append("fentryid").append(", ")
                        .append("fid").append(", ")
                        .append("fseq").append(", ")
                        .append("fpermitemid").append(", ")
                        .append("fopkey").append(", ")
                        .append("foptype").append(", ")
                        .append("fdataruleid")
                        .append(") ");
                insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?);");
                DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_datarule_entry);
            }
            List<Object[]> paramList_t_perm_datarule_prop = roleDrInsertParamMap.get("paramList_t_perm_datarule_prop");
            if (null != paramList_t_perm_datarule_prop && !paramList_t_perm_datarule_prop.isEmpty()) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO ").append("t_perm_datarule_prop").append(" ");
                insertSql.append(" (")
                        .append("fid").append(", ")
                        .append("fentryid").append(", ")
                        .append("fpropkey").append(", ")
                        .append("fdataruleid").append(", ")
                        .append("fpropentnum").append(", ")
                        .append("fseq")
                        .append(") ");
                insertSql.append(" VALUES(?, ?, ?, ?, ?, ?);");
                // The clone id comes first and the generated entry id second, as
                // paramMap_t_perm_datarule_prop places them.
                DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_datarule_prop);
            }
        }
    }

    private static void DBAppendPermForSpecialPerm(Map<String, List<Object[]>> specialPermInsertParamMap) {
        // Writes the seven special-permission tables in a fixed order: rules, their localized
        // rows, rule objects, then directors, excluded users, user groups and roles. Each list is
        // skipped when it is null or empty.
        if (null == specialPermInsertParamMap || specialPermInsertParamMap.isEmpty()) {return;}
        List<Object[]> paramList_t_perm_operationrule = specialPermInsertParamMap.get("paramList_t_perm_operationrule");
        if (null != paramList_t_perm_operationrule && !paramList_t_perm_operationrule.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO ").append("t_perm_operationrule").append(" ");
            insertSql.append(" (")
                    .append("fid").append(", ")
                    .append("fenabled").append(", ")
                    .append("foperationtype").append(", ")
                    .append("fentitytypeid").append(", ")
                    .append("fispublic").append(", ")
                    .append("fbizappid").append(", ")
                    .append("fispreset").append(", ")
                    .append("frule").append(", ")
                    .append("foperationkey").append(", ")
                    .append("fname").append(", ")
                    .append("fdescription")
                    .append(") ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_operationrule);
        }
        List<Object[]> paramList_t_perm_operationrule_l = specialPermInsertParamMap.get("paramList_t_perm_operationrule_l");
        if (null != paramList_t_perm_operationrule_l && !paramList_t_perm_operationrule_l.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO ").append("t_perm_operationrule_l").append(" ");
            insertSql.append(" (")
                    .append("fpkid").append(", ")
                    .append("fid").append(", ")
                    .append("flocaleid").append(", ")
                    .append("fname").append(", ")
                    .append("fdescription")
                    .append(") ");
            // The localized pkid comes first here, while in t_perm_datarule_l it comes last.
            // paramMap_t_perm_operationrule builds its arrays in this order.
            insertSql.append(" VALUES(?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_operationrule_l);
        }
        List<Object[]> paramList_t_perm_operationruleobj = specialPermInsertParamMap.get("paramList_t_perm_operationruleobj");
        if (null != paramList_t_perm_operationruleobj && !paramList_t_perm_operationruleobj.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO ").append("t_perm_operationruleobj").append(" ");
            insertSql.append(" (")
                    .append("fid").append(", ")
                    .append("foperationruleid").append(", ")
                    .append("fseq").append(", ")
                    .append("fentitytypeid").append(", ")
                    .append("fobjenabled").append(", ")
                    .append("fbizappid")
                    .append(") ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?);");
            // Six values per object, with fseq as Long, as paramMap_t_perm_operationruleobj builds
            // them.
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_operationruleobj);
        }
        List<Object[]> paramList_t_perm_director = specialPermInsertParamMap.get("paramList_t_perm_director");
        if (null != paramList_t_perm_director && !paramList_t_perm_director.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO ").append("t_perm_director").append(" ");
            insertSql.append(" (")
                    .append("fid").append(", ")
                    .append("foperationruleobjid").append(", ")
                    .append("fdirectorid").append(", ")
                    .append("forgid")
                    .append(") ");
            insertSql.append(" VALUES(?, ?, ?, ?);");
            // The director, excluded user, user group and role inserts share the same shape: a new
            // id, the new rule object id, then the member ids.
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_director);
        }
        List<Object[]> paramList_t_perm_exceptuser = specialPermInsertParamMap.get("paramList_t_perm_exceptuser");
        if (null != paramList_t_perm_exceptuser && !paramList_t_perm_exceptuser.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO ").append("t_perm_exceptuser").append(" ");
            insertSql.append(" (")
                    .append("fid").append(", ")
                    .append("foperationruleobjid").append(", ")
                    .append("fuserid")
                    .append(") ");
            insertSql.append(" VALUES(?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_exceptuser);
        }
        List<Object[]> paramList_t_perm_oprexusrgrp = specialPermInsertParamMap.get("paramList_t_perm_oprexusrgrp");
        if (null != paramList_t_perm_oprexusrgrp && !paramList_t_perm_oprexusrgrp.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO ").append("t_perm_oprexusrgrp").append(" ");
            insertSql.append(" (")
                    .append("fid").append(", ")
                    .append("foperationruleobjid").append(", ")
                    .append("fusergroupid")
                    .append(") ");
            insertSql.append(" VALUES(?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_oprexusrgrp);
        }
        List<Object[]> paramList_t_perm_oprexrole = specialPermInsertParamMap.get("paramList_t_perm_oprexrole");
        if (null != paramList_t_perm_oprexrole && !paramList_t_perm_oprexrole.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO ").append("t_perm_oprexrole").append(" ");
            insertSql.append(" (")
                    .append("fid").append(", ")
                    .append("foperationruleobjid").append(", ")
                    .append("froleid")
                    .append(") ");
            insertSql.append(" VALUES(?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_oprexrole);
        }
    }

    /**
     * 判断是否已启用角色数据规则新模型
     * @return
     */
    private static boolean isHasEnableRoleDataRuleNewModel() {
        // Any exception from the platform check is logged and answered with false. Both upgrade()
        // and DBAppendPermForRoleDr then take the old-model path.
        boolean hasEnableRoleDataRuleNewModel = false;
        try {
            hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
        } catch (Exception e) {
            logger.error("PurPriceListDataPermUpgradeHelper.isHasEnableRoleDataRuleNewModel error.", e);
        }
        return hasEnableRoleDataRuleNewModel;
    }
}
