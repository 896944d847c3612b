-- SelnoTec web application schema (H2). Run at every start: creates what is missing.

CREATE TABLE IF NOT EXISTS app_config (
  config_key VARCHAR(255) NOT NULL PRIMARY KEY,
  config_value VARCHAR(4000)
);
