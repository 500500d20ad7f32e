-- Database schema of the scheduler: only what the program reads and writes.
-- Flags are integers: -1 is true, 0 is false.

CREATE TABLE worker (
    id serial PRIMARY KEY,
    administrator integer NOT NULL DEFAULT 0
);
-- The worker that the scheduler ties its session to (administrator = -2).
INSERT INTO worker (administrator) VALUES (-2);

CREATE TABLE session (
    id serial PRIMARY KEY,
    program text,
    version text,
    worker_id integer
);

CREATE FUNCTION session_add(text, text, integer) RETURNS integer AS $$
    INSERT INTO session (program, version, worker_id) VALUES ($1, $2, $3) RETURNING id;
$$ LANGUAGE sql;

CREATE TABLE global_setting (
    id serial PRIMARY KEY,
    schedule_work timestamp without time zone
);
INSERT INTO global_setting (schedule_work) VALUES (NULL);

CREATE TABLE scripts (
    id serial PRIMARY KEY,
    name text NOT NULL DEFAULT '',
    script_localization text NOT NULL DEFAULT '',
    program_localization text NOT NULL DEFAULT '',
    script_body text,
    start_1 timestamp without time zone NOT NULL DEFAULT '9999-01-01',
    start_2 timestamp without time zone NOT NULL DEFAULT '9999-01-01',
    start_3 timestamp without time zone NOT NULL DEFAULT '9999-01-01',
    start_4 timestamp without time zone NOT NULL DEFAULT '9999-01-01',
    start_5 timestamp without time zone NOT NULL DEFAULT '9999-01-01',
    start_6 timestamp without time zone NOT NULL DEFAULT '9999-01-01',
    start_7 timestamp without time zone NOT NULL DEFAULT '9999-01-01',
    delta_1 interval NOT NULL DEFAULT '0',
    delta_2 interval NOT NULL DEFAULT '0',
    delta_3 interval NOT NULL DEFAULT '0',
    delta_4 interval NOT NULL DEFAULT '0',
    delta_5 interval NOT NULL DEFAULT '0',
    delta_6 interval NOT NULL DEFAULT '0',
    delta_7 interval NOT NULL DEFAULT '0',
    planning_type integer NOT NULL DEFAULT 0,
    flag_editable integer NOT NULL DEFAULT 0,
    flag_blocked integer NOT NULL DEFAULT 0,
    description text,
    worker_id integer,
    file_ini text,
    add_file_ini integer NOT NULL DEFAULT 0,
    add_script_id integer NOT NULL DEFAULT 0,
    add_connection integer NOT NULL DEFAULT 0,
    run_now integer NOT NULL DEFAULT 0,
    stop_now integer NOT NULL DEFAULT 0,
    add_pid integer NOT NULL DEFAULT 0,
    always_utf8_file integer NOT NULL DEFAULT 0
);

-- The scheduler reloads its scripts only on the Script_change notification,
-- so every change of the scripts table sends it.
CREATE FUNCTION scripts_notify() RETURNS trigger AS $$
BEGIN
    NOTIFY Script_change;
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER scripts_change AFTER INSERT OR UPDATE OR DELETE ON scripts
    FOR EACH STATEMENT EXECUTE FUNCTION scripts_notify();

CREATE SEQUENCE script_log_id_key;

-- A run that has not ended has a date_end after 9998-01-01.
CREATE TABLE script_log (
    id integer PRIMARY KEY DEFAULT nextval('script_log_id_key'),
    scripts_id integer,
    date_start timestamp without time zone,
    date_end timestamp without time zone NOT NULL DEFAULT '9999-12-31',
    log text NOT NULL DEFAULT '',
    script_exit_value integer,
    schedule_exit_value integer
);
