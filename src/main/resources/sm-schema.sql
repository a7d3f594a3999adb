-- The sales app's own tables, created in the database with the platform's.
-- Parameters of the sales app (SmDbParamServiceHelper).
CREATE TABLE t_sm_dbparam (fkey VARCHAR PRIMARY KEY, fvalue VARCHAR);
