/*
 * Runs a PostgreSQL-driven scheduler: main reads a config section, connects, and then loops
 * forever, loading rows of the scripts table into the scripts array and launching an ExecThread
 * for each script whose start time has passed or whose run_now flag is set. Script state flows
 * from the database through LoadScripts into script objects. Running threads live in listOfThread,
 * which isScriptRunning, stopScript and CheckThreadList all share. A LISTEN on the script_change
 * channel lets the loop reload the list only when notified, and diff_time keeps a clock offset so
 * getDateNow reports database time. Tab_code_init must run before any getErr call, including the
 * int overload of saveLogToFile.
 */
package com.zenreno.schedule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;

/**
 *
 * @version 12.3.0.3
 */
public class schedule {

    /**
     * Set once by main from the config file and section, then read by getConnection, the sleep
     * interval, the thread timeout and each ExecThread.
     */
    public static Config conf;
    /**
     * Replaced wholesale by LoadScripts; main walks only the first deep entries, where deep is the
     * count returned by that call.
     */
    public static script[] scripts;
    /**
     * Holds every thread RunScript creates; a finished thread stays listed until CheckThreadList
     * sees it dead with a stop date.
     */
    public static ArrayList<ExecThread> listOfThread;
    /**
     * Local clock minus database clock in milliseconds, measured at startup and about every ten
     * minutes; getDateNow subtracts it.
     */
    private static long diff_time;
    /**
     * Local time of the last offset measurement; main compares it with the current time to decide
     * when ten minutes have passed.
     */
    private static Date interval_date;

    /**
     * Maps numeric codes to the Polish message texts used in log lines and console output;
     * codes_tab stays null until Tab_code_init runs.
     */
    public static final class Tab_code {

        private static ArrayList<Code> codes_tab;

        static class Code {

            private int code;
            private String err_str;

            public void setCode(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }

            public void setErr_str(String err_str) {
                this.err_str = err_str;
            }

            public String getErr_str() {
                return err_str;
            }

            public Code(int code, String err_str) {
                this.code = code;
                this.err_str = err_str;
            }
        }

        /**
         * Rebuilds the list on each call, so a second call only replaces the entries; codes run
         * from 0 down to -23, with one entry for each code.
         */
        public static void Tab_code_init() {
            codes_tab = new ArrayList<>();
            codes_tab.add(new Code(0, "Prawidłolwa praca programu."));
            codes_tab.add(new Code(-1, "Nieprawidłowe wywołanie programu!\n\rUżycie: schedule <plik_konfiguracyjny> [<nazwa_sekcji_konfiguracyjnej>] | -v"));
            codes_tab.add(new Code(-2, "Podany plik konfiguracyjny nie istnieje."));
            codes_tab.add(new Code(-3, "Próba zainicjowania pliku logów nie powiodła się"));
            codes_tab.add(new Code(-4, "Wymuszenie zatrzymania wątku."));
            codes_tab.add(new Code(-5, "Brak ciała skryptu w bazie lub ścieżki do pliku!"));
            codes_tab.add(new Code(-6, "Brak ciała pliku conf lub ścieżki do pliku"));
            codes_tab.add(new Code(-7, "Błąd uruchomienia skryptu"));
            codes_tab.add(new Code(-8, "Wątek nie nawiązał połaczenia z baza danych"));
            codes_tab.add(new Code(-9, "Błąd zapisu logu do tabeli script_log"));
            codes_tab.add(new Code(-10, "Błąd podczas odczytu pliku konfiguracyjnego"));
            codes_tab.add(new Code(-11, "Błąd podczas wczytywania skryptu"));
            codes_tab.add(new Code(-12, "Nie można pobrać aktualnego czasu z bazy danych"));
            codes_tab.add(new Code(-13, "Ponownie połączono się z bazą"));
            codes_tab.add(new Code(-14, "Błąd podczas wczytywania listy skryptów z bazy"));
            codes_tab.add(new Code(-15, "Błąd podczas uruchamiania Schedulera"));
            codes_tab.add(new Code(-16, "Błąd podczas wymuszonego zatrzymania skryptu"));
            codes_tab.add(new Code(-17, "Nie można pobrać Notify script_change"));
            codes_tab.add(new Code(-18, "Błąd podczas próby zamknięcia logów"));
            codes_tab.add(new Code(-19, "Błąd uśpienia głównego wątku"));
            codes_tab.add(new Code(-20, "Błąd zapisu zapisu do bazy w wątku"));
            codes_tab.add(new Code(-21, "Błąd w głównej pętli"));
            codes_tab.add(new Code(-22, "Błąd uruchomienia Schedulera"));
            codes_tab.add(new Code(-23, "Nie można otworzyć pliku logów ponieważ jest tylko do odczytu"));
        }

        /**
         * Searches codes_tab linearly. A match yields the text prefixed with its code, for example
         * "[Kod  -2] " followed by the missing-config message; an unknown code yields a fallback
         * sentence instead of an exception.
         */
        public static String getErr(int errCode) {
            for (Code code : codes_tab) {
                if (code.getCode() == errCode) {
                    return "[Kod  " + errCode + "] " + code.getErr_str();
                }
            }
            return "Błąd o numerze " + errCode + " nie istnieje";
        }
    }

    /**
     * Startup order matters: codes table, argument checks, config, log file marker, then a connect
     * loop that retries every three seconds until the clock offset is measured, stale log rows are
     * closed and the scripts load. After that, each pass of the endless loop handles
     * notifications, manual run and stop flags, due start times, the sleep, thread cleanup and the
     * periodic clock resync. Only an exception escaping the startup phase reaches the outer
     * handler, which logs it and lets main return.
     */
    public static void main(String[] args) {
        int deep = 0;
        int retry = 1;
        Connection connection = null;
        Tab_code.Tab_code_init();
        try {

            // Exactly one or two arguments are accepted; anything else prints the usage message
            // and exits with status -1.
            if (args.length != 1 && args.length != 2) {
                System.out.println(Tab_code.getErr(-1));
                System.exit(-1);
            }

            // -v is checked only as the first argument, so "-v x" also prints the version and
            // exits with status 0.
            if (args[0].equals("-v")) {
                System.out.println("Schedule wersja: " + Version.version + " " + Version.dateCompile);
                System.exit(0);
            }

            String pathConf = args[0];
            // Used as the config section when no second argument is given.
            String ConfSection = "shedule";
            if (args.length > 1) {
                ConfSection = args[1];
            }
            File file = new File(pathConf);
            if (!file.exists()) {
                System.out.println(Tab_code.getErr(-2));
                // Exits with status 2, not with the -2 of the table code.
                System.exit(2);
            }

            conf = new Config(file, ConfSection);
            // Appending blank lines marks a new run in the log file; a failure here is only
            // printed, and startup continues.
            try {
                FileWriter logFile = new FileWriter(conf.getLogfile(), true);
                logFile.write("\n\r\n\r\n\r\n\r\n\r");
                logFile.close();
            } catch (IOException e) {
                System.out.println(Tab_code.getErr(-3) + " - " + e.toString());
            }


            Logger.program_log = "Uruchomiono Schedulera wersja: " + Version.version + " " + Version.dateCompile;
            saveLogToFile(Logger.program_log, 2);
            saveLogToFile("Załadowano plik konfiguracyjny.", 2);
            listOfThread = new ArrayList<>();

            // retry becomes 0 only after a connection is made and every startup statement
            // succeeds; any exception closes the connection, waits three seconds and tries again.
            while (retry != 0) {
                try {
                    connection = getConnection();
                    if (connection != null) {
                        saveLogToFile("Podłaczono się z powodzeniem do bazy danych", 2);
                        Date date_now = new Date();
                        interval_date = new Date();
                        // The offset is local time minus database time: local 12:00:05 against
                        // database 12:00:00 gives diff_time 5000, so getDateNow later returns
                        // local time minus five seconds.
                        ResultSet rs = connection.prepareStatement("SELECT  CAST(now() as timestamp without time zone) as now;", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery();
                        rs.beforeFirst();
                        while (rs.next()) {
                            date_now.setTime(new Date().getTime());
                            schedule.diff_time = (date_now.getTime() - rs.getTimestamp("now").getTime());
                            interval_date.setTime(date_now.getTime());
                        }
                        // Rows whose date_end is still beyond 9998-01-01 get the current time and
                        // an appended note; stopScript uses the same test for the rows of a single
                        // script.
                        connection.prepareStatement("UPDATE script_log "
                                + "SET date_end=now(), "
                                + "log=log||'\n Zmiana daty zakończenia skryptu podczas uruchamiania schedulera, dla nieprawidłowo zakończonych skryptów.'"
                                + " WHERE date_end >'9998-01-01';").execute();

                        // Stamps schedule_work on the lowest-id global_setting row; the main loop
                        // repeats this on each ten-minute resync.
                        connection.prepareStatement("UPDATE global_setting "
                                + "SET schedule_work = now() "
                                + "WHERE id=(SELECT id FROM global_setting ORDER BY id LIMIT 1)").execute();

                        // deep bounds every later walk over scripts; LoadScripts returns 0 if its
                        // query fails.
                        deep = LoadScripts(connection);
                        retry = 0;
                    } else {
                        throw new Exception("Nie można połaczyć się z bazą podczas uruchamiania Schedulera!");
                    }
                } catch (Exception e) {
                    saveLogToFile(Tab_code.getErr(-15) + " - " + e.toString(), 1);
                    if (connection != null) {
                        saveLogToFile("Rozłączanie połączenia z bazą", 2);
                        connection.close();
                        connection = null;
                    }
                    Thread.sleep(3 * 1000);
                    retry = 1;
                }
            }


            Date date_now = new Date();
            Date start_date = date_now;
            long deltaTime = 0;
            Date end_date = new Date();

            for (;;) {
                try {
                    // The list is reloaded only when a script_change notification has arrived, so
                    // between notifications the in-memory flags and start times are those of the
                    // last load.
                    if (getNotifyFromBase(connection)) {
                        deep = LoadScripts(connection);
                    }

                    for (int i = 0; i < deep; i++) {
                        // The database flag is cleared before the thread is created, and a script
                        // that is already running is not started twice; the in-memory flag is left
                        // unchanged here.
                        if (scripts[i].isRun_now() && !isScriptRunning(scripts[i].getID())) {
                            connection.prepareStatement("UPDATE scripts SET run_now=0 WHERE id=" + scripts[i].getID()).execute();
                            RunScript(i, connection);
                        }
                        // Stop requests are acted on whether or not the script is running, and
                        // stopScript still closes its open log rows.
                        if (scripts[i].isStop_now()) {
                            connection.prepareStatement("UPDATE scripts SET stop_now=0 WHERE id=" + scripts[i].getID()).execute();
                            stopScript(scripts[i].getID(), connection);
                        }
                    }

                    // Due times are compared with database time, not with the local clock.
                    date_now = new Date(getDateNow());
                    for (int i = 0; i < deep; i++) {
                        // Each script has seven start slots, indexed 0 to 6 here and numbered
                        // start_1 to start_7 in the table.
                        for (int day = 0; day < 7; day++) {
                            if ((scripts[i].getStart(day, 0).before(date_now)) && !scripts[i].isFlag_blocked() && !isScriptRunning(scripts[i].getID())) {

                                // A nonzero planning_type is treated as recurring: the slot's
                                // start is moved forward past the database's now and saved. Type 0
                                // is one-shot: the script is blocked and the slot is pushed to
                                // year 9999 before the script runs.
                                if (scripts[i].getPlanning_type() != 0) {
                                    // Fresh start and delta values are read here instead of the
                                    // cached script fields, which are only as recent as the last
                                    // reload; date_part epoch returns the delta in seconds.
                                    ResultSet rs = connection.prepareStatement("SELECT "
                                            + "start_" + (day + 1)
                                            + ", date_part('epoch',delta_" + (day + 1)
                                            + ") AS delta_" + (day + 1)
                                            + ", now() FROM scripts WHERE id=" + scripts[i].getID() + ";", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery();

                                    rs.beforeFirst();
                                    while (rs.next()) {
                                        start_date = rs.getTimestamp("start_" + (day + 1));
                                        deltaTime = rs.getLong("delta_" + (day + 1));
                                        end_date = rs.getTimestamp("now");
                                    }
                                    rs.getStatement().close();
                                    // Converts seconds to milliseconds. A zero or NULL delta
                                    // (getLong gives 0 for NULL) falls back to one minute, so the
                                    // loop below always advances.
                                    deltaTime *= 1000;
                                    if (deltaTime == 0) {
                                        deltaTime = 60000;
                                    }
                                    // Steps at least once, then continues until the start is past
                                    // the database time: start 10:00, delta 3600 s and now 12:30
                                    // give 11:00, 12:00 and 13:00, and 13:00 is stored.
                                    do {
                                        start_date.setTime(start_date.getTime() + deltaTime);
                                    } while (start_date.getTime() < end_date.getTime());

                                    // The milliseconds are divided by 1000 in SQL; both operands
                                    // are integers, so this is integer division and sub-second
                                    // parts are dropped.
                                    connection.prepareStatement("UPDATE scripts SET start_" + (day + 1) + "=to_timestamp(" + start_date.getTime() + "/1000)::timestamp without time zone WHERE id=" + scripts[i].getID()).execute();
                                } else {
                                    connection.prepareStatement("UPDATE scripts SET flag_blocked = -1, "
                                            + "start_" + (day + 1) + "='9999-01-01 04:05:06' "
                                            + " WHERE id=" + scripts[i].getID()).execute();
                                }//end if
                                // Runs after the database update, for either planning type, once
                                // for each due slot.
                                RunScript(i, connection);
                            }
                        }//end for
                    }//end for
                    try {
                        // getInterval is in seconds; an interrupt is only logged, and the pass
                        // continues.
                        Thread.sleep(conf.getInterval() * 1000);
                    } catch (InterruptedException ex) {
                        saveLogToFile(Tab_code.getErr(-19) + " - " + ex.toString(), 1);
                    }
                    CheckThreadList();
                    // Resynchronises the clock offset and the heartbeat roughly every ten minutes
                    // (600000 ms).
                    if (date_now.getTime() - interval_date.getTime() > (10 * 60 * 1000)) {//jeżeli minęło 10 minut to ...
                        try {
                            Date date_now2 = new Date();
                            ResultSet rs = connection.prepareStatement("SELECT  CAST(now() as timestamp without time zone) as now;", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery();
                            rs.beforeFirst();
                            while (rs.next()) {
                                date_now2.setTime(new Date().getTime());
                                schedule.diff_time = (date_now2.getTime() - rs.getTimestamp("now").getTime());
                                interval_date.setTime(date_now2.getTime());
                            }
                            connection.prepareStatement("UPDATE global_setting "
                                    + "SET schedule_work = now() "
                                    + "WHERE id=(SELECT id FROM global_setting ORDER BY id LIMIT 1)").execute();
                        } catch (SQLException e) {
                            // A failed resync is treated as a lost connection: the old connection
                            // is closed and a new one opened, and a null result leaves connection
                            // null.
                            saveLogToFile(Tab_code.getErr(-12) + " - " + e.toString(), 1);
                            try {
                                if (connection != null) connection.close();
                            } catch (SQLException ex) {
                                saveLogToFile(Tab_code.getErr(-12) + " - " + ex, 1);
                            }
                            connection = getConnection();
                            if (connection != null) {
                                saveLogToFile(Tab_code.getErr(-13), 2);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other failure in a pass reconnects the same way, and the loop then
                    // continues with the next pass.
                    saveLogToFile(Tab_code.getErr(-21) + " - " + e, 1);
                    try {
                        if (connection != null) connection.close();
                    } catch (SQLException ex) {
                        saveLogToFile(Tab_code.getErr(-21) + " - " + ex, 1);
                    }
                    connection = getConnection();
                    if (connection != null) {
                        saveLogToFile(Tab_code.getErr(-13), 2);
                    }
                }
            }//end for
        } catch (Exception exc) {
            saveLogToFile(Tab_code.getErr(-22) + " - " + exc, 1);
        }


    }

    /**
     * Metoda wywoływana podczas inicjowania połączenia z bazą.
     *
     * @return obiekt połączenia z bazą. wartość gdy null oznacza, że nie udało
     * się nawiązać połączenia.
     */
    private static Connection getConnection() {
        Connection conn = null;
        try {
            // Loads the PostgreSQL JDBC driver class so DriverManager can find it.
            Class.forName("org.postgresql.Driver");
            conn = DriverManager.getConnection(
                    conf.getUrl(),
                    conf.getLogin(),
                    conf.getPassword());
            
            // Each connection registers a session through the database function session_add,
            // passing the program name, the version and the id of a worker whose administrator
            // column is -2.
            PreparedStatement pstmtAddSession = conn.prepareStatement("SELECT session_add(?, ?, (SELECT id FROM worker WHERE administrator = -2 LIMIT 1))");
            pstmtAddSession.setString(1, Version.programName);
            pstmtAddSession.setString(2, Version.version);
            pstmtAddSession.execute();



            // PostgreSQL folds the unquoted channel name to lowercase, which is why
            // getNotifyFromBase matches "script_change".
            PreparedStatement pstmt = conn.prepareCall("Listen Script_change;");
            pstmt.execute();
            pstmt.close();
        } catch (Exception e) {
            // Any failure, including one in session registration or LISTEN, returns null; callers
            // test for null instead of catching.
            saveLogToFile("Funkcja getConnection nie mogła nawiązać połączenia z baza danych: " + e, 1);
            conn = null;
        }
        return conn;
    }

    /**
     * Metoda wywoływana podczas zmiany listy skryptów
     *
     * @param connection jest połączoen się z bazą
     * @return liczbę załadowanych skryptów.
     */
    private static int LoadScripts(Connection connection) {
        // The old array is cleared before the query runs, so a failed query leaves scripts null
        // and returns 0, and nothing is scheduled until a later reload succeeds.
        int deep = 0;
        try {
            if (scripts != null) {
                for (int i = 0; i < scripts.length; i++) {
                    scripts[i] = null;
                }
                scripts = null;
            }
            // Loads only unblocked scripts and scripts with a pending run or stop flag; the
            // database computes each start_N_delta column as start plus delta.
            ResultSet rs = connection.prepareStatement("SELECT"
                    + "  id "
                    + ",name"
                    + ",script_localization"
                    + ",program_localization"
                    + " , start_1 ,start_1+delta_1 as start_1_delta"
                    + " ,start_2, start_2+delta_2 as start_2_delta,"
                    + " start_3,start_3+delta_3 as start_3_delta,"
                    + " start_4, start_4+delta_4 as start_4_delta,"
                    + " start_5, start_5+delta_5 as start_5_delta,"
                    + " start_6, start_6+delta_6 as start_6_delta,"
                    + " start_7, start_7+delta_7 as start_7_delta,"
                    + " planning_type, flag_editable,  flag_blocked,"
                    + " description , worker_id, file_ini, add_file_ini,"
                    + " add_script_id, add_connection,  run_now, stop_now, add_pid, "
                    + " always_utf8_file  "
                    + " FROM scripts WHERE flag_blocked=0 OR run_now=-1 OR stop_now=-1;", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery();
            // A scrollable result set allows counting the rows in one pass and rewinding to build
            // the array in a second pass.
            rs.beforeFirst();
            while (rs.next()) {
                deep++;
            }
            scripts = new script[deep];
            deep = 0;
            rs.beforeFirst();
            while (rs.next()) {
                // script's constructor catches its own SQLException. A NULL start column instead
                // raises NullPointerException, which reaches the catch below and leaves deep at
                // the count built so far.
                scripts[deep] = new script(rs);
                deep++;
            }
        } catch (SQLException ex) {
            saveLogToFile(Tab_code.getErr(-14) + " - " + ex, 1);
        } catch (Exception ex) {
            saveLogToFile(Tab_code.getErr(-14) + " - " + ex, 1);
        }
        return deep;
    }

    private static void RunScript(final int controlScript, Connection connection) throws SQLException {
        // The thread is built for scripts[controlScript] and registered, and isScriptRunning,
        // stopScript and CheckThreadList then find it through listOfThread.
        listOfThread.add(new ExecThread(scripts[controlScript], conf));
    }

    /**
     * A dead thread is removed only once it reports a stop date. A live thread older than
     * conf.getTimeout minutes is asked to stop: a timeout of 30 means 1,800,000 ms since
     * getStartData.
     */
    private static void CheckThreadList() {
        // Only shrinks the list's capacity and removes no entries.
        listOfThread.trimToSize();
        Iterator<ExecThread> iterator = listOfThread.iterator();
        while (iterator.hasNext()) {
            Date date = new Date();         //data bierząca
            ExecThread thread = iterator.next();
            if (!thread.isAlive()) { //jeżeli wątek nie żyje
                if (thread.getStopDate() != null) {//jeżeli czas zatrzymania wątku nie jest pusta
                    iterator.remove();    //usunąć z listy
                }
            } else {    //wątek żyje
                if ((date.getTime() - thread.getStartData().getTime()) > conf.getTimeout() * 60 * 1000) {
                    try {
                        thread.StopProcess();
                    } catch (Exception ex) {
                        saveLogToFile(Tab_code.getErr(-16) + " - " + ex.toString(), 1);
                    }
                }
            }
        }
    }

    /**
     * The pgjdbc driver receives notifications only while talking to the server, so running LISTEN
     * again both renews the subscription and pulls in pending notifications before
     * getNotifications reads them. Returns true on the first script_change; errors, including a
     * null connection, are logged and return false.
     */
    private static boolean getNotifyFromBase(Connection connection) {
        try {

            PreparedStatement pstmt = connection.prepareCall("Listen Script_change;");
            pstmt.execute();
            pstmt.close();
            PGNotification notifications[] = ((PGConnection) connection).getNotifications();

            if (notifications != null) {
                for (int i = 0; i < notifications.length; i++) {
                    if (notifications[i].getName().equals("script_change")) {
                        return true;
                    }

                }

            }
        } catch (Exception ex) {
            saveLogToFile(Tab_code.getErr(-17) + " - " + ex.toString(), 1);

        }

        return false;
    }

    public static long getDateNow() {
        // Local time shifted to database time by diff_time: with diff_time 5000, a local 12:00:05
        // returns 12:00:00.
        return new Date().getTime() - diff_time;
    }

    /**
     * Metoda wywoływana przy zapisie do logów
     *
     * @param logText tekst logu
     * @param code kod logu (1 - error, 2 - info, 3 - warning)
     * @return zawsze true
     */
    public static boolean saveLogToFile(String logText, int code) {
        String delimiter = " : ";
        String status = "Information";

        // Any code other than 2 or 3 is logged as Error, so the initial Information value is
        // always overwritten.
        switch (code) {
            case 1:
                status = "Error";
                break;
            case 2:
                status = "Information";
                break;
            case 3:
                status = "Warning";
                break;
            default:
                status = "Error";
                break;
        }

        Logger.log(2, status + delimiter + logText);
        return true;

    }

    public static boolean saveLogToFile(int code_tab) {
        // Always logs the table message for code_tab at Error level, whatever the code stands for.
        saveLogToFile(Tab_code.getErr(code_tab), 1);
        return true;
    }

    /**
     * Closes the script's open script_log rows, then stops every live thread of the script, so
     * the note lands before a stopped thread closes its row itself. The log update runs even if
     * no thread was found.
     */
    public static void stopScript(int scriptID, Connection connection) {
        try {
            connection.prepareStatement("UPDATE script_log SET date_end=now(), log=log||'\n" + "Zamknięcie skryptu wymuszone przez operatora - '||now()"
                    + " WHERE date_end >'9998-01-01' AND scripts_id=" + scriptID).execute();
        } catch (SQLException e) {
            // A failed update is only logged, and matching threads are still stopped.
            saveLogToFile(Tab_code.getErr(-18) + " - " + e.toString(), 1);
        }
        for (ExecThread thread : listOfThread) {
            if (thread.isAlive() & thread.getScriptID() == scriptID) {
                try {
                    thread.StopProcess();
                } catch (Exception e) {
                    saveLogToFile(Tab_code.getErr(-16) + " - " + e.toString(), 1);
                }
            }
        }
    }

    /**
     * Only live threads count, so a finished thread still in listOfThread does not block a new
     * run.
     */
    private static boolean isScriptRunning(int scriptID) {
        if (listOfThread.size() == 0) {
            return false;
        }
        for (ExecThread thread : listOfThread) {
            if (thread.getScriptID() == scriptID & thread.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
