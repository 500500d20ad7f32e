/*
 * Records one script run as a row in the script_log table through the given JDBC connection.
 * InsertLog must run first: it takes a new id from the script_log_id_key sequence, keeps it in
 * log_id and inserts the start time with a header naming the command, its --password= value
 * masked. The stop-time, log, exit-code and schedule-exit-code setters each write their value at
 * once to the row whose id is log_id.
 */
package com.zenreno.schedule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class script_logs  {

	
	private int script_id;
	private int log_id;
	private Date start_script;
	private Date stop_script;
	private String cmd_run;
	private String logs;
	private int out_code;
	private int schedule_out_code;
	
	private Connection conn;
	private Config confFile;
	/**
	 * One format is used for both date_start and date_end, so both columns get the same text
	 * layout.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	
	public script_logs(int script_id, Connection conn, Config confFile) {
		super();
		this.script_id = script_id;
		this.conn = conn;
		this.confFile = confFile;
	}
	

	/**
	 * Needs cmd_run and start_script set beforehand, since both are read here.
	 */
	public void InsertLog() throws SQLException   {
		StringBuffer buff = new StringBuffer(this.getCmd_run());
		int pwd = buff.indexOf("--password=");	
		if (pwd>-1) {
			// mask the password value in the logged command
			int pwdEnd = buff.indexOf(" ",pwd+11);
			// With no space after the value, the mask runs to the end of the command.
			if (pwdEnd < 0) {
				pwdEnd = buff.length();
			}
		  	// For example "run --password=abc -v" becomes "run --password=******  -v": only the
		  	// value is replaced, and the following space is kept.
		  	buff = buff.replace(pwd+11, pwdEnd, "****** ");
		}
		

		// This replaces any earlier text, so setLogs appends after this header.
		logs = "\n\r" + "Rozpoczęto o " + this.start_script.toLocaleString() + 
	    	"\n\r" + "Uruchomiono " + buff.toString() + "\n\r\n\r";
    	    	
		String insert_sql;

		PreparedStatement statement = conn.prepareStatement("SELECT nextval('script_log_id_key') as id", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = statement.executeQuery();

		// The scrollable result set allows rewinding before moving onto the single sequence row.
		rs.beforeFirst();
		rs.next();

		this.setLog_id(rs.getInt("id"));
		statement.close();

		insert_sql = "INSERT INTO script_log (id,scripts_id,date_start,log)values(";
		insert_sql += this.getLog_id() + "," + this.getScript_id() + ",'" + df.format(this.start_script) + "'";
		// Only the log text is bound as a parameter; the id and date are written into the SQL
		// text.
		insert_sql += ",?);";
		
		statement = conn.prepareStatement(insert_sql);
		statement.setString(1, this.logs);
		statement.execute();
		statement.close();
	}
	
	
	
	public void setScript_id(int script_id) {
		this.script_id = script_id;
	}

	public int getScript_id() {
		return script_id;
	}

	public void setStart_script(Date start_script) {
		this.start_script = start_script;
	}

	public Date getStart_script() {
		return start_script;
	}

	
	public void setStop_script(Date stop_script) throws SQLException {
		this.stop_script = stop_script;
		
		String str = "UPDATE script_log SET date_end = '" + df.format(this.getStop_script()) + "' WHERE id="+this.getLog_id()+" ;";

    	PreparedStatement statement = conn.prepareStatement(str);
    	statement.execute();
    	statement.close();
	}

	public Date getStop_script() {
		return stop_script;
	}

	public void setCmd_run(String cmd_run) {
		this.cmd_run = cmd_run;
	}

	public String getCmd_run() {
		return cmd_run;
	}

	/**
	 * Appends to both the in-memory text and the stored column with ||, keeping getLogs and the
	 * row in step.
	 */
	public void setLogs(String logs) throws SQLException {
		this.logs +=  logs;
		String str = "UPDATE script_log SET log = log || ? WHERE id=? ;";
		PreparedStatement st = conn.prepareStatement(str);
		st.setString(1, logs);
		st.setInt(2, this.getLog_id());
		st.execute();
		st.close();
	}

	public String getLogs() {
		return logs;
	}

	public void setOut_code(int out_code) throws SQLException {
		this.out_code = out_code;
		
		String sql = "UPDATE script_log SET script_exit_value = '" + this.out_code + "' WHERE id="+this.getLog_id()+" ;";
    	PreparedStatement statement = conn.prepareStatement(sql);
    	statement.execute();
    	statement.close();
	}

	public int getOut_code() {
		return out_code;
	}
	
	public void setLog_id(int log_id) {
		this.log_id = log_id;
	}

	public int getLog_id() {
		return log_id;
	}

	public void setSchedule_out_code(int schedule_out_code) throws SQLException {
		this.schedule_out_code = schedule_out_code;
		String sql = "UPDATE script_log SET schedule_exit_value = '" + this.schedule_out_code + "' WHERE id="+this.getLog_id()+" ;";
    	PreparedStatement statement = conn.prepareStatement(sql);
    	statement.execute();
    	statement.close();
	}

	public int getSchedule_out_code() {
		return schedule_out_code;
	}
}
