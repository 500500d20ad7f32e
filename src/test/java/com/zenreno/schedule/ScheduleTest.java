/*
 * End-to-end tests that launch the scheduler's main class as a separate JVM and check its effects
 * through a shared PostgreSQL connection, its log files and its printed output. Each test inserts
 * rows into scripts, writes a config.xml into a per-test temporary directory and starts one or
 * more child processes, which are then polled. Polling goes through await, which retries a
 * condition until a 40-second deadline. Every child is recorded in children so that stop can kill
 * it before the connection closes.
 */
package com.zenreno.schedule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the scheduler as its users do, in a child JVM, against the database named by PGHOST,
 * PGPORT, PGUSER and PGPASSWORD (a fresh schedule_test made from schema.sql for each test).
 */
class ScheduleTest {

    /**
     * Each setting comes from its environment variable when that is set, otherwise from the shown
     * default.
     */
    static final String HOST = env("PGHOST", "localhost"), PORT = env("PGPORT", "5432");
    static final String USER = env("PGUSER", "postgres"), PASSWORD = env("PGPASSWORD", "postgres");
    static final String DB = "schedule_test";
    static final String URL = "jdbc:postgresql://" + HOST + ":" + PORT + "/" + DB;

    /**
     * A new temporary directory is made for each test. It also serves as the child's working
     * directory, so relative log file names in the config land here.
     */
    @TempDir
    Path dir;
    Connection db;
    /**
     * Holds every process started by start or run, so stop can end all of them whatever the test
     * outcome.
     */
    final List<Process> children = new ArrayList<>();

    static String env(String name, String value) {
        return System.getenv(name) != null ? System.getenv(name) : value;
    }

    @BeforeAll
    static void createDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/postgres", USER, PASSWORD)) {
            // This runs once for the class. FORCE lets the drop succeed even if a scheduler from
            // an earlier run still holds a connection. Per-test isolation comes from the schema
            // reset in createSchema.
            c.createStatement().execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
            c.createStatement().execute("CREATE DATABASE " + DB);
        }
    }

    @BeforeEach
    void createSchema() throws Exception {
        db = DriverManager.getConnection(URL, USER, PASSWORD);
        // The PostgreSQL driver runs this whole semicolon-separated string as one statement. The
        // public schema is wiped and rebuilt from schema.sql on the test classpath before every
        // test.
        db.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public; "
                + new String(getClass().getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() throws Exception {
        for (Process p : children) {
            // Children are killed and awaited before the connection closes, so no scheduler
            // outlives its test or keeps writing into the next test's database.
            p.destroyForcibly().waitFor();
        }
        db.close();
    }

    String section(String name, String logfile, int loglevel, int timeout) {
        // Values are placed into the XML without escaping. With interval 1 the scheduler polls
        // every second, and the one-second sleeps in the tests rely on that. With php set to
        // /bin/sh, script bodies run as shell scripts. The rotation test writes 1024*1024+1 bytes
        // to push a log past maxlogfilesize 1.
        return "<schedule Name=\"" + name + "\"><url>" + URL + "</url><login>" + USER + "</login><password>" + PASSWORD
                + "</password><logfile>" + logfile + "</logfile><loglevel>" + loglevel + "</loglevel><maxlogfilesize>1</maxlogfilesize>"
                + "<interval>1</interval><temp>" + dir + "/</temp><php>/bin/sh</php><timeout>" + timeout + "</timeout></schedule>";
    }

    String config(String... sections) throws Exception {
        Path file = dir.resolve("config.xml");
        Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Berberis>" + String.join("", sections) + "</Berberis>");
        return file.toString();
    }

    String config() throws Exception {
        // Section "shedule" is the one read when no section name is passed on the command line, as
        // namedSectionIsRead shows.
        return config(section("shedule", "schedule.log", 2, 30));
    }

    ProcessBuilder builder(String... args) {
        // Runs the same java binary and classpath as the test JVM, so the child sees the compiled
        // scheduler and the JDBC driver.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "com.zenreno.schedule.schedule"));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
    }

    /** Starts the scheduler; it is ended after the test. */
    Process start(String... args) throws Exception {
        // Output is discarded because nobody reads it; an unread pipe could fill and block the
        // child.
        Process p = builder(args).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        children.add(p);
        return p;
    }

    /** Runs the program to its end and returns what it printed. */
    String run(int exitCode, String... args) throws Exception {
        Process p = builder(args).start();
        children.add(p);
        // Output is read to end-of-stream before waitFor, so a chatty child cannot block on a full
        // pipe. Stderr is merged in by builder.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(exitCode, p.exitValue(), out);
        return out;
    }

    String query(String sql) throws Exception {
        ResultSet rs = db.createStatement().executeQuery(sql);
        // Gives the first column of the first row, or null when there are no rows. A PostgreSQL
        // boolean comes back as "t" or "f".
        return rs.next() ? rs.getString(1) : null;
    }

    void await(String what, Callable<Boolean> condition) throws Exception {
        // The condition is polled every 200 ms. fail throws, which ends the loop after the
        // deadline.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Nie doczekano się: " + what);
            }
            Thread.sleep(200);
        }
    }

    void awaitQuery(String sql) throws Exception {
        // A null result, for example from an aggregate over no rows, is not "t", so waiting
        // continues.
        await(sql, () -> "t".equals(query(sql)));
    }

    String log(String name) throws Exception {
        File file = dir.resolve(name).toFile();
        // A missing file reads as empty, so awaits can start polling before the scheduler has
        // created its log.
        return file.exists() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
    }

    int script(String columns, String values) throws Exception {
        // Columns and values are raw SQL fragments. The generated id comes back through RETURNING.
        return Integer.parseInt(query("INSERT INTO scripts (" + columns + ") VALUES (" + values + ") RETURNING id"));
    }

    /** Waits until the script's single run has ended and returns its log text. */
    String awaitRun(int id) throws Exception {
        // bool_or is null until the script has a row, and it turns true once some run has a
        // date_end before the cutoff, meaning that run has ended.
        awaitQuery("SELECT bool_or(date_end < '9998-01-01') FROM script_log WHERE scripts_id=" + id);
        return query("SELECT log FROM script_log WHERE scripts_id=" + id);
    }

    /** A few passes later the script has still run only once. */
    void assertRanOnce() throws Exception {
        // At a one-second interval, three seconds covers several passes. The count spans all of
        // script_log, so it assumes the test created only one script.
        Thread.sleep(3000);
        assertEquals("1", query("SELECT count(*) FROM script_log"));
    }

    @Test
    void versionIsPrinted() throws Exception {
        assertTrue(run(0, "-v").contains("Schedule wersja: 12.3.0.3"));
    }

    @Test
    void wrongArgumentsPrintUsage() throws Exception {
        // 255 is exit code -1 taken modulo 256, the value a Unix parent sees. Both no arguments
        // and three arguments give the usage code.
        assertTrue(run(255).contains("[Kod  -1]"));
        assertTrue(run(255, "a.xml", "shedule", "c").contains("[Kod  -1]"));
        assertTrue(run(2, "brak.xml").contains("[Kod  -2]"));
    }

    @Test
    void namedSectionIsRead() throws Exception {
        String file = config(section("shedule", "domyslny.log", 2, 30), section("drugi", "drugi.log", 2, 30));
        start(file, "drugi");
        await("drugi.log", () -> log("drugi.log").contains("Załadowano plik konfiguracyjny."));
        // The default section's log must not exist yet, which proves only the named section was
        // read.
        assertFalse(new File(dir.toFile(), "domyslny.log").exists());
        start(file);
        await("domyslny.log", () -> log("domyslny.log").contains("Załadowano plik konfiguracyjny."));
        // 246 is -10 modulo 256, reported for a section name that is not in the file.
        assertTrue(run(246, file, "brak").contains("[Kod  -10]"));
    }

    @Test
    void startUpClosesOpenRunsStampsHeartbeatAndRegistersSession() throws Exception {
        // A run row left without date_end stands in for a run that was still open when the
        // scheduler stopped. Start-up must close it and annotate its log.
        db.createStatement().execute("INSERT INTO script_log (scripts_id, date_start, log) VALUES (0, now(), 'stary')");
        start(config());
        awaitQuery("SELECT date_end < '9998-01-01' FROM script_log");
        assertTrue(query("SELECT log FROM script_log").contains("Zmiana daty zakończenia skryptu podczas uruchamiania schedulera"));
        awaitQuery("SELECT schedule_work IS NOT NULL FROM global_setting");
        // The scheduler registers its own session, joined to the worker row whose administrator is
        // -2.
        assertEquals("sheduler", query("SELECT program FROM session JOIN worker ON worker.id=worker_id WHERE administrator=-2"));
    }

    @Test
    void repeatingScriptRunsOnceAndMovesItsSlotOn() throws Exception {
        // The body writes to stderr, writes 70000 bytes to stdout and exits with 3. This checks
        // that both streams are captured, that large output does not stall the run, and that the
        // exit value is stored.
        int id = script("name, script_body, planning_type, start_3, delta_3",
                "'co minute', 'echo blad >&2; yes a | head -c 70000; echo wyjscie; exit 3', 1, date_trunc('second', localtimestamp) - interval '90 seconds', '1 minute'");
        double before = Double.parseDouble(query("SELECT extract(epoch FROM start_3) FROM scripts"));
        start(config());
        String log = awaitRun(id);
        // The body is saved in the temp directory as id_name, with the space in "co minute" turned
        // into an underscore.
        assertTrue(log.contains("Uruchomiono /bin/sh " + dir + "/" + id + "_co_minute.php"), log);
        assertTrue(log.contains("wyjscie") && log.contains("blad") && log.contains("Kod wyjścia: 3"), log);
        assertEquals("3", query("SELECT script_exit_value FROM script_log"));
        // The slot starts 90 seconds in the past with a one-minute step. Adding one minute gives
        // now-30s, still past; adding another gives now+30s, so start_3 moves by 120 seconds.
        assertEquals(before + 120, Double.parseDouble(query("SELECT extract(epoch FROM start_3) FROM scripts")));
        assertRanOnce();
    }

    @Test
    void oneShotScriptRunsOnceAndIsBlocked() throws Exception {
        int id = script("name, script_body, start_7", "'raz', 'echo raz', localtimestamp - interval '1 minute'");
        start(config());
        assertTrue(awaitRun(id).contains("raz"));
        assertEquals("-1", query("SELECT flag_blocked FROM scripts"));
        // After a one-shot run the script is blocked and start_7 is pushed to a fixed far-off
        // value.
        assertEquals("9999-01-01 04:05:06", query("SELECT start_7 FROM scripts"));
        assertRanOnce();
    }

    @Test
    void commandLineCarriesTheRequestedArguments() throws Exception {
        // In Java, "\\n" becomes the SQL escape E'\n', so the body starts with a newline. Doubled
        // quotes give printf '[%s]' "$@", which prints each argument in brackets. The -1 values
        // switch on the optional arguments, the ini file and the BOM.
        int id = script("name, script_body, start_1, add_script_id, add_pid, add_file_ini, file_ini, always_utf8_file, add_connection",
                "'args', E'\\nprintf ''[%s]'' \"$@\"', localtimestamp, -1, -1, -1, 'klucz=wartość', -1, -1");
        Path file = Files.writeString(dir.resolve("plik.sh"), "echo z pliku");
        // When a script file and a program are given, the file is run with that program instead of
        // the body.
        int fromFile = script("name, script_body, script_localization, program_localization, start_1",
                "'plik', 'echo z ciala', '" + file + "', '/bin/bash', localtimestamp");
        // The temp path is given without its trailing slash; the expected paths still show exactly
        // one slash.
        Process p = start(config(section("shedule", "schedule.log", 2, 30).replace("/</temp>", "</temp>")));
        String log = awaitRun(id);
        // p.pid() equals the scheduler's pid because the child is started directly as java, not
        // through a shell.
        String args = " --scriptID=" + id + " --pid=" + p.pid() + " --file_ini=" + dir + "/" + id + "_args.ini --host=" + HOST
                + " --port=" + PORT + " --dbname=" + DB + " --user=" + USER + " --password=";
        // In the logged command line the password shows as ******, while the printf output at the
        // next check carries it in full. For example, "--scriptID=5 --pid=7" becomes
        // "[--scriptID=5][--pid=7]".
        assertTrue(log.contains("Uruchomiono /bin/sh " + dir + "/" + id + "_args.php" + args + "****** "), log);
        assertTrue(log.contains("[" + (args.trim() + PASSWORD).replace(" ", "][") + "]"), log);
        // The ini file must hold a UTF-8 byte order mark followed by file_ini's text, encoded as
        // UTF-8.
        assertArrayEquals(("\uFEFFklucz=wartość").getBytes(StandardCharsets.UTF_8), Files.readAllBytes(dir.resolve(id + "_args.ini")));
        log = awaitRun(fromFile);
        assertTrue(log.contains("Uruchomiono /bin/bash " + file) && log.contains("z pliku") && !log.contains("z ciala"), log);
    }

    @Test
    void runNowRunsBlockedScriptOnce() throws Exception {
        // run_now makes even a blocked script run once, after which run_now is reset to 0.
        int id = script("name, script_body, flag_blocked, run_now", "'reczny', 'echo recznie', -1, -1");
        start(config());
        assertTrue(awaitRun(id).contains("recznie"));
        assertEquals("0", query("SELECT run_now FROM scripts"));
        assertRanOnce();
    }

    /** Starts a script that runs for a minute and returns its id once its process is running. */
    int startLongScript(int timeout) throws Exception {
        // exec replaces the shell with sleep, so stopping the started process ends the sleep
        // itself and an exit value gets recorded.
        int id = script("name, script_body, start_2", "'dlugi', 'exec sleep 60', localtimestamp");
        start(config(section("shedule", "schedule.log", 2, timeout)));
        awaitQuery("SELECT count(*) = 1 FROM script_log");
        // The wait lets the run get past its start-up before the test asks for it to be stopped.
        Thread.sleep(1500);
        return id;
    }

    /** The run was stopped by the scheduler and its process has ended. */
    String awaitStopped() throws Exception {
        // A stopped run carries scheduler code -4, and a script exit value once the process is
        // gone.
        awaitQuery("SELECT schedule_exit_value = -4 AND script_exit_value IS NOT NULL FROM script_log");
        String log = query("SELECT log FROM script_log");
        assertTrue(log.contains("[Kod  -4]"), log);
        return log;
    }

    @Test
    void stopNowEndsRunningScript() throws Exception {
        int id = startLongScript(30);
        db.createStatement().execute("UPDATE scripts SET stop_now=-1 WHERE id=" + id);
        assertTrue(awaitStopped().contains("Zamknięcie skryptu wymuszone przez operatora"));
        assertEquals("0", query("SELECT stop_now FROM scripts"));
    }

    @Test
    void timeoutEndsRunningScript() throws Exception {
        // With a timeout of 0 the run is already past its limit on the next pass.
        startLongScript(0);
        awaitStopped();
    }

    @Test
    void programLogHonoursLevelAndRotates() throws Exception {
        start(config(section("shedule", "cichy.log", 1, 30)));
        awaitQuery("SELECT schedule_work IS NOT NULL FROM global_setting");
        Thread.sleep(2000);
        // At level 1 nothing but line-separator pairs reaches the file during these passes.
        assertEquals("\n\r\n\r\n\r\n\r\n\r", log("cichy.log"));

        // The oversized file forces rotation at start-up: schedule.log becomes schedule0.log, 0
        // becomes 1, and 1 becomes 2.
        Files.write(dir.resolve("schedule.log"), new byte[1024 * 1024 + 1]);
        Files.writeString(dir.resolve("schedule0.log"), "zero");
        Files.writeString(dir.resolve("schedule1.log"), "jeden");
        start(config());
        await("schedule.log", () -> log("schedule.log").contains("Uruchomiono Schedulera"));
        assertTrue(Files.size(dir.resolve("schedule0.log")) > 1024 * 1024);
        assertEquals("zero", log("schedule1.log"));
        assertEquals("jeden", log("schedule2.log"));
    }

    @Test
    void reconnectsAfterLosingItsSession() throws Exception {
        // The script becomes due eight seconds after insertion, with a step of one hour, so it is
        // meant to run only after the session has been killed below.
        int id = script("name, script_body, planning_type, start_5, delta_5", "'po', 'echo po', 1, localtimestamp + interval '8 seconds', '1 hour'");
        start(config());
        await("wczytanie skryptów", () -> log("schedule.log").contains("Podłaczono się z powodzeniem"));
        Thread.sleep(1500);
        // This kills every backend of the test database except this connection, including the
        // scheduler's.
        db.createStatement().execute("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname='" + DB + "' AND pid<>pg_backend_pid()");
        assertTrue(awaitRun(id).contains("po"));
        String log = log("schedule.log");
        assertTrue(log.contains("[Kod  -21]") && log.contains("[Kod  -13]"), log);
        // a failing update in every pass reconnects each time and closes the old connection
        db.createStatement().execute("ALTER TABLE scripts ADD CHECK (run_now <> 0) NOT VALID; UPDATE scripts SET run_now=-1");
        // The check makes the scheduler's reset of run_now to 0 fail on every pass. Three seconds
        // at a one-second interval is several passes, so open connections would pile up if old
        // ones were kept.
        Thread.sleep(3000);
        assertTrue(Integer.parseInt(query("SELECT count(*) FROM pg_stat_activity WHERE datname='" + DB + "' AND pid<>pg_backend_pid()")) < 10);
    }

    @Test
    void tempPathIsTrimmed() throws Exception {
        Path file = Files.writeString(dir.resolve("temp.xml"), "<Berberis><schedule Name=\"shedule\"><temp>  /tmp/x/  </temp></schedule></Berberis>");
        // Config is read directly from the file, without a child process, to check that whitespace
        // around the temp path is dropped.
        assertEquals("/tmp/x/", new Config(file.toFile(), "shedule").getTempPath());
    }
}
