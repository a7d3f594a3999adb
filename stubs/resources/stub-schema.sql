-- Stand-in's schema: the platform tables that given SQL reads and writes, created in the in-memory
-- H2 database when it is first opened. Column types follow the values the code reads and binds.
-- Permission tables (SalePriceListDataPermUpgradeHelper).
CREATE TABLE t_perm_fieldpermdetail (fentryid VARCHAR PRIMARY KEY, fid VARCHAR, fseq BIGINT, fentitytypeid VARCHAR,
    ffieldname VARCHAR, fcontrolmode VARCHAR, fbizappid VARCHAR);
CREATE TABLE t_perm_userdatarule (fid BIGINT PRIMARY KEY, fuserid BIGINT, fappid VARCHAR, fentitynum VARCHAR,
    fpermitemid VARCHAR, fdataruleid BIGINT, fdimid BIGINT, fisincludesub VARCHAR, fdimtype VARCHAR,
    fcreatetime TIMESTAMP, fcreatorid BIGINT, fmodifytime TIMESTAMP, fmodifierid BIGINT);
CREATE TABLE t_perm_userdatarule_prop (fid BIGINT PRIMARY KEY, fuserid BIGINT, fappid VARCHAR, fentitynum VARCHAR,
    fpropkey VARCHAR, fpropentnum VARCHAR, fdataruleid BIGINT, fdimid BIGINT, fisincludesub VARCHAR, fdimtype VARCHAR,
    fcreatetime TIMESTAMP, fcreatorid BIGINT, fmodifytime TIMESTAMP, fmodifierid BIGINT);
CREATE TABLE t_perm_roledatarule (fid BIGINT PRIMARY KEY, froleid VARCHAR, fappid VARCHAR, fentitynum VARCHAR,
    fpermitemid VARCHAR, fdataruleid BIGINT, fcreatorid BIGINT, fcreatetime TIMESTAMP);
CREATE TABLE t_perm_roledatarule_prop (fid BIGINT PRIMARY KEY, froleid VARCHAR, fappid VARCHAR, fentitynum VARCHAR,
    fpropkey VARCHAR, fpropentnum VARCHAR, fdataruleid BIGINT, fcreatorid BIGINT, fcreatetime TIMESTAMP);
CREATE TABLE t_perm_roledatarules (fdatarulesid BIGINT);
CREATE TABLE t_perm_datarules_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq BIGINT, fbizappid VARCHAR,
    fentitynum VARCHAR, fdataruleid BIGINT);
CREATE TABLE t_perm_datarule (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR, fbizappid VARCHAR,
    fentitynum VARCHAR, frule VARCHAR, fisdetail VARCHAR, fcreatetime TIMESTAMP, fcreatorid BIGINT,
    fmodifytime TIMESTAMP, fmodifierid BIGINT, fstatus VARCHAR, fenable VARCHAR, fdescription VARCHAR,
    frule_tag VARCHAR, fname VARCHAR, fapplyscope VARCHAR, fcloudid VARCHAR);
CREATE TABLE t_perm_datarule_l (fpkid VARCHAR PRIMARY KEY, fid BIGINT, flocaleid VARCHAR, fname VARCHAR,
    fdescription VARCHAR);
CREATE TABLE t_perm_datarule_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq BIGINT, fpermitemid VARCHAR,
    fopkey VARCHAR, foptype VARCHAR, fdataruleid BIGINT);
CREATE TABLE t_perm_datarule_prop (fentryid BIGINT PRIMARY KEY, fid BIGINT, fpropkey VARCHAR, fdataruleid BIGINT,
    fpropentnum VARCHAR, fseq BIGINT);
CREATE TABLE t_perm_operationrule (fid VARCHAR PRIMARY KEY, fenabled VARCHAR, foperationtype VARCHAR,
    fentitytypeid VARCHAR, fispublic VARCHAR, fbizappid VARCHAR, fispreset VARCHAR, frule VARCHAR,
    foperationkey VARCHAR, fname VARCHAR, fdescription VARCHAR);
CREATE TABLE t_perm_operationrule_l (fpkid VARCHAR PRIMARY KEY, fid VARCHAR, flocaleid VARCHAR, fname VARCHAR,
    fdescription VARCHAR);
CREATE TABLE t_perm_operationruleobj (fid VARCHAR PRIMARY KEY, foperationruleid VARCHAR, fseq BIGINT,
    fentitytypeid VARCHAR, fobjenabled VARCHAR, fbizappid VARCHAR);
CREATE TABLE t_perm_director (fid VARCHAR PRIMARY KEY, foperationruleobjid VARCHAR, fdirectorid BIGINT, forgid BIGINT);
CREATE TABLE t_perm_exceptuser (fid VARCHAR PRIMARY KEY, foperationruleobjid VARCHAR, fuserid BIGINT);
CREATE TABLE t_perm_oprexusrgrp (fid VARCHAR PRIMARY KEY, foperationruleobjid VARCHAR, fusergroupid BIGINT);
CREATE TABLE t_perm_oprexrole (fid VARCHAR PRIMARY KEY, foperationruleobjid VARCHAR, froleid VARCHAR);
-- Users' saved list filter schemes (quote strategy and scheme lists).
CREATE TABLE t_bas_filterscheme (fschemeid VARCHAR PRIMARY KEY, fformid VARCHAR, fuserid BIGINT, fisdefault VARCHAR);
