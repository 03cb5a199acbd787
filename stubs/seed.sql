-- Seed of the service stand-in's database: the account's databases (schemas) and tables, and the
-- views that serve Presto's system.jdbc tables from the database's own catalog.
CREATE ALIAS service_type FOR 'stub.ServiceStub.serviceType';
CREATE ALIAS sleep FOR 'java.lang.Thread.sleep(long)';

CREATE SCHEMA sales;
CREATE TABLE sales.customers (id INT, name VARCHAR(40), city VARCHAR(40));
INSERT INTO sales.customers VALUES (1, 'Ada Stone', 'Leeds'), (2, 'Ben Ortiz', 'Porto'), (3, 'Chen Wu', 'Oslo');
CREATE TABLE sales.orders (id INT, customer_id INT, amount DECIMAL(10,2), placed DATE, note VARCHAR);
INSERT INTO sales.orders VALUES (10, 1, 25.50, DATE '2026-11-02', 'first'), (11, 2, 7.25, DATE '2026-11-05', NULL),
    (12, 1, 120.00, DATE '2026-12-01', 'gift'), (13, 3, 42.10, DATE '2026-12-09', 'repeat');

CREATE SCHEMA hr;
CREATE TABLE hr.employees (id BIGINT, name VARCHAR(40), salary DOUBLE PRECISION, active BOOLEAN);
INSERT INTO hr.employees VALUES (1, 'Dana Reyes', 5200.5, TRUE), (2, 'Eli Novak', 4100.0, FALSE);

CREATE SCHEMA jdbc;
CREATE VIEW jdbc.schemas AS SELECT schema_name AS table_schem, catalog_name AS table_catalog
    FROM information_schema.schemata WHERE schema_name NOT IN ('information_schema', 'jdbc');
CREATE VIEW jdbc.tables AS SELECT table_catalog AS table_cat, table_schema AS table_schem, table_name
    FROM information_schema.tables WHERE table_schema NOT IN ('information_schema', 'jdbc');
CREATE VIEW jdbc.columns AS SELECT table_catalog AS table_cat, table_schema AS table_schem, table_name, column_name,
    service_type(data_type, COALESCE(character_maximum_length, numeric_precision), numeric_scale) AS type_name, ordinal_position
    FROM information_schema.columns WHERE table_schema NOT IN ('information_schema', 'jdbc');
