/*
 * Holds one row of the scripts table in memory: main builds one object per row of LoadScripts's
 * query and reads its flags and seven start slots to decide when to launch it. A database integer
 * flag becomes true only when it equals -1. For each slot, start holds the start time at index 0
 * and start plus delta at index 1. The script body is not part of the loaded row and is fetched on
 * first request through getScript_body.
 */
package com.zenreno.schedule;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class script {

    private int ID;
    private String name;
    private String script_localization;
    private String program_localization;
    /**
     * Seven rows, one for each slot start_1 to start_7, each holding two dates; getStart(day,
     * type) indexes the array directly, so day must be 0 to 6 and type 0 or 1.
     */
    private Date start[][];
    /**
     * main treats 0 as a one-shot run and any other value as recurring.
     */
    private int planning_type;
    /**
     * Stays null until getScript_body loads it; the copying constructor also leaves it null.
     */
    private String script_body;
    private boolean flag_editable;
    private boolean flag_blocked;
    private int worker_id;
    private String file_ini;
    private boolean add_file_ini;
    private boolean add_script_id;
    private boolean add_connection;
    private boolean run_now;
    private boolean stop_now;
    private boolean add_pid;
    private boolean always_utf8_file;

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getID() {
        return ID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setScript_localization(String script_localization) {
        this.script_localization = script_localization;
    }

    public String getScript_localization() {
        return script_localization;
    }

    public void setProgram_localization(String program_localization) {
        this.program_localization = program_localization;
    }

    public String getProgram_localization() {
        return program_localization;
    }

    public void setStart(Date start[][]) {
        this.start = start;
    }

    public Date[][] getStart() {
        return start;
    }

    public void setPlanning_type(int planning_type) {
        this.planning_type = planning_type;
    }

    public int getPlanning_type() {
        return planning_type;
    }

    public void setScript_body(String script_body) {
        this.script_body = script_body;
    }

    /**
     * Caches the first non-null body found for this ID. If none is found, it returns null and
     * queries again on the next call.
     */
    public String getScript_body(Connection connection) throws SQLException {
        if (this.script_body == null) {
            ResultSet rs = connection.prepareStatement("SELECT  script_body FROM scripts WHERE id=" + this.ID, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery();
            rs.beforeFirst();
            while (rs.next()) {
                this.script_body = rs.getString("script_body");
                if (this.script_body != null)
                    break;
            }
        }
        return this.script_body;
    }

    public void setFlag_editable(boolean flag_editable) {
        this.flag_editable = flag_editable;
    }

    public boolean isFlag_editable() {
        return flag_editable;
    }

    public void setFlag_blocked(boolean flag_blocked) {
        this.flag_blocked = flag_blocked;
    }

    public boolean isFlag_blocked() {
        return flag_blocked;
    }

    public void setWorker_id(int worker_id) {
        this.worker_id = worker_id;
    }

    public int getWorker_id() {
        return worker_id;
    }

    public void setFile_ini(String file_ini) {
        this.file_ini = file_ini;
    }

    public String getFile_ini() {
        return file_ini;
    }

    public void setAdd_file_ini(boolean add_file_ini) {
        this.add_file_ini = add_file_ini;
    }

    public boolean isAdd_file_ini() {
        return add_file_ini;
    }

    public void setAdd_script_id(boolean add_script_id) {
        this.add_script_id = add_script_id;
    }

    public boolean isAdd_script_id() {
        return add_script_id;
    }

    /**
     * Returns the stored Date object itself, so a caller that changes it alters this script's
     * schedule.
     */
    public Date getStart(int day, int type) {
        return start[day][type];
    }

    /**
     * Copies every field except script_body. The start dates are copied into new Date objects, so
     * the two scripts share no schedule state.
     */
    public script(script scriptOld) {
        this.setID(scriptOld.getID());
        this.setName(scriptOld.getName());
        this.setScript_localization(scriptOld.getScript_localization());
        this.setProgram_localization(scriptOld.getProgram_localization());
        this.setPlanning_type(scriptOld.getPlanning_type());
        this.setFlag_editable(scriptOld.isFlag_editable());
        this.setFlag_blocked(scriptOld.isFlag_blocked());
        this.setWorker_id(scriptOld.getWorker_id());
        this.setFile_ini(scriptOld.getFile_ini());
        this.setAdd_file_ini(scriptOld.isAdd_file_ini());
        this.setAdd_script_id(scriptOld.isAdd_script_id());
        this.setAdd_pid(scriptOld.isAdd_pid());
        this.setAdd_connection(scriptOld.isAdd_connection());
        this.setRun_now(scriptOld.isRun_now());
        this.setStop_now(scriptOld.isStop_now());
        this.LoadDate(scriptOld.getStart());
        this.setAlways_utf8_file(scriptOld.isAlways_utf8_file());
    }

    /**
     * Reads the current row, which must carry every named column, including start_N and
     * start_N_delta. A missing column throws SQLException, which is logged. Fields not yet set
     * then keep their defaults, and start stays null because LoadDate runs last.
     */
    public script(ResultSet rs) {
        try {
            this.setID(rs.getInt("id"));
            this.setName(rs.getString("name"));
            this.setScript_localization(rs.getString("script_localization"));
            this.setProgram_localization(rs.getString("program_localization"));
            this.setPlanning_type(rs.getInt("planning_type"));
            // -1 means true; 0 and any other value mean false.
            this.setFlag_editable(rs.getInt("flag_editable") == -1);
            this.setFlag_blocked(rs.getInt("flag_blocked") == -1);
            this.setWorker_id(rs.getInt("worker_id"));
            this.setFile_ini(rs.getString("file_ini"));
            this.setAdd_file_ini(rs.getInt("add_file_ini") == -1);
            this.setAdd_script_id(rs.getInt("add_script_id") == -1);
            this.setAdd_pid(rs.getInt("add_pid") == -1);
            this.setAdd_connection(rs.getInt("add_connection") == -1);
            this.setRun_now(rs.getInt("run_now") == -1);
            this.setStop_now(rs.getInt("stop_now") == -1);
            this.setAlways_utf8_file(rs.getInt("always_utf8_file") == -1);
            this.LoadDate(rs);
        } catch (SQLException ex) {
            schedule.saveLogToFile(schedule.Tab_code.getErr(-11) + ex.toString(), 1);
        }
    }

    /**
     * A NULL start or delta column makes getTimestamp return null and getTime throw
     * NullPointerException, which the constructor's SQLException catch does not handle.
     */
    private void LoadDate(ResultSet rs) throws SQLException {
        start = new Date[7][];
        for (int i = 1; i < 8; i++) {
            start[i - 1] = new Date[2];
            start[i - 1][0] = new Date(rs.getTimestamp("start_" + i).getTime());
            start[i - 1][1] = new Date(rs.getTimestamp("start_" + i + "_delta").getTime());
        }
    }

    /**
     * LoadDate() - metoda przepisująca daty z innego obiektu.
     *
     * @param scriptDate Tytułem wyjaśnienia: Date[][]
     */
    private void LoadDate(Date[][] scriptDate) {
        start = new Date[7][];
        for (int i = 1; i < 8; i++) {
            start[i - 1] = new Date[2];
            // Needs all seven rows of the source with both dates present; a null entry throws
            // NullPointerException.
            start[i - 1][0] = new Date(scriptDate[i - 1][0].getTime());
            start[i - 1][1] = new Date(scriptDate[i - 1][1].getTime());
        }
    }

    public void setAdd_connection(boolean add_connection) {
        this.add_connection = add_connection;
    }

    public boolean isAdd_connection() {
        return add_connection;
    }

    public void setRun_now(boolean run_now) {
        this.run_now = run_now;
    }

    public boolean isRun_now() {
        return run_now;
    }

    public void setStop_now(boolean stop_now) {
        this.stop_now = stop_now;
    }

    public boolean isStop_now() {
        return stop_now;
    }

    public boolean isAdd_pid() {
        return add_pid;
    }

    public void setAdd_pid(boolean add_pid) {
        this.add_pid = add_pid;
    }

    public boolean isAlways_utf8_file() {
        return always_utf8_file;
    }

    public void setAlways_utf8_file(boolean always_utf8_file) {
        this.always_utf8_file = always_utf8_file;
    }
}
