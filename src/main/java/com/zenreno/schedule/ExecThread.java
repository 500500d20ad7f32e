/*
 * Runs one scheduled script as an external process on its own thread and records its progress in
 * the database. The constructor opens a JDBC connection with the Config credentials, creates the
 * script_logs record, builds the command line, inserts the log row and only then starts the
 * thread. run() launches the command and polls once a second for the exit code. While waiting it
 * copies the error stream line by line and the output stream in small chunks into the log. It then
 * stores the stop time and exit code and closes the connection. StopProcess can kill the same
 * process from another thread, so runPHP, logs and SQLconn are shared between the constructor, run
 * and StopProcess.
 */
package com.zenreno.schedule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URI;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;

/**
 * Klasa obsluguje uruchamianie i dzialanie watku skryptu
 *
 */
public class ExecThread extends Thread {

    /**
     * Private copy of the job made through the script copy constructor.
     */
    private script script_run;
    private Date startData;
    private Date stopDate;
    private String cmd, OutStreamCmd;
    private int CodeOutCmd;
    /**
     * Set in run and destroyed by StopProcess; StopProcess needs run to have started the process
     * first.
     */
    private Process runPHP;
    /**
     * Owned by this thread: opened in the constructor and closed at the end of run or in its error
     * handlers.
     */
    private Connection SQLconn;
    private Config confFile;
    private script_logs logs;

    /**
     * On any failure the thread is never started, so run and its cleanup do not execute.
     */
    ExecThread(script job, Config conf) throws SQLException {
        try {
            script_run = new script(job);
            confFile = conf;

            
            // Loads the PostgreSQL JDBC driver class before getConnection asks DriverManager for
            // it.
            Class.forName("org.postgresql.Driver");
            
            SQLconn = DriverManager.getConnection(confFile.getUrl(), confFile.getLogin(), confFile.getPassword()); // Nawiązanie połączenia z bazą danych
            
            // The log object is tied to this script's id and uses the thread's own connection.
            logs = new script_logs(script_run.getID(), SQLconn,confFile);

            setStartData(new Date(schedule.getDateNow()));
            logs.setStart_script(getStartData());
            
            // The command is built before InsertLog so that the inserted row already holds the
            // start time and the exact command.
            cmd = BuildComd();
            logs.setCmd_run(cmd);
            logs.InsertLog();

            // Starting last means run always sees cmd, logs and SQLconn already assigned.
            this.start();

        } catch (IOException e) {
            // An IOException here comes from BuildComd after logs exists; the scheduler code -7
            // then replaces the -5 that BuildComd recorded.
            schedule.saveLogToFile(schedule.Tab_code.getErr(-7) + e.toString(), 1);
            logs.setStop_script(new Date(schedule.getDateNow()));
            logs.setLogs("Error: "+schedule.Tab_code.getErr( -7));
            logs.setSchedule_out_code(-7);
            if (!SQLconn.isClosed()) SQLconn.close();
        
        } catch(Exception e) {
            // The null check covers failures before the connection was opened, such as a missing
            // driver class.
            if (SQLconn !=null && !SQLconn.isClosed())
                SQLconn.close();
            
            schedule.saveLogToFile(schedule.Tab_code.getErr( -8) + " - "+ e.toString(), 1);
        }
    }
    @Override
    protected void finalize() {
        try {
            if (!SQLconn.isClosed())
                SQLconn.close();
            
            
        } catch (SQLException e) {
            schedule.saveLogToFile("Błąd zamknięcia podczas finalizacji połaczenia z bazą w wątku - "+e.toString(), 1);
        }
        
    }

    @Override
    public void run() {
        Runtime runtime = Runtime.getRuntime();
        // finished decides whether the polling loop runs another round.
        boolean finished = true;
        int c;


        try {
            String info = "";

            //uruchomienie komendy skryptu
            runPHP = runtime.exec(cmd);

            // Both streams are read on this thread between exit checks, without separate reader
            // threads.
            InputStream prunPHP_err = runPHP.getErrorStream();
            BufferedReader err = new BufferedReader(new InputStreamReader(prunPHP_err));
            InputStream prunPHP = runPHP.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(prunPHP));
            
            do {
	            try {
	                // exitValue throws IllegalThreadStateException while the process is still
	                // running, which serves as the non-blocking "still alive" test.
	                CodeOutCmd = runPHP.exitValue();
	                finished = true; //proces PHP zakończył działanie
	            } catch (IllegalThreadStateException e) {
	                finished = false;
	            }
                
                // Only ready() data is read, so the loop never blocks on a process that is silent
                // but still running.
                if (err.ready()) //czytamy strumień błędów i zapisujemy do logów
                {
                    while (err.ready() && (info = err.readLine()) != null) {
                        logs.setLogs(info);
                    }
                    
                }
                if (reader.ready()) {
                    info = "";
                    int i=0;
                    // Output is sent to the log every 21 characters. For example, 50 ready
                    // characters are sent as pieces of 21, 21 and 8.
                    while (reader.ready() && (c = reader.read()) != -1) //czytamy strumień wyjścia i zapisujemy do logów porcjami
                    {
                        info =info+(char) c;
                        i++;
                        if (i > 20) {
                            logs.setLogs(info);
                            info = "";
                            i = 0;
                        }
                    }
                    if (info != "") {
                        logs.setLogs(info);
                    }
                }
	            // The one-second pause sets how quickly an exit is noticed; an interrupt during it
	            // leads to the InterruptedException handler.
	            Thread.sleep(1000); //usypiamy wątek na sekundę
          } while (!finished);         
          // Exit is checked before the streams are read, so the round that sees the exit still
          // drains whatever output is ready.
          err.close();
          reader.close();
          logs.setStop_script(new Date(schedule.getDateNow()));
             
          // Adds a summary with the exit code and stop time after the script's own output.
          info = "\n\r\n\r"+"Kod wyjścia: "+runPHP.exitValue()+"\n\r"+"Zakonczono o:"+ logs.getStop_script().toLocaleString();
          

          logs.setLogs(info);
          // The process exit code is stored apart from the scheduler's own codes (-4, -5, -6, -7)
          // set by setSchedule_out_code.
          logs.setOut_code(runPHP.exitValue());
          SQLconn.close();
          
          setStopDate(new Date(schedule.getDateNow()));

        } catch (IOException e) {
            // A failure to launch or read leaves runPHP null when exec itself failed; the guard
            // avoids asking it for an exit value then.
            try {
                logs.setLogs("\n\r"+" Error: " + schedule.Tab_code.getErr(-7) + " - "+  e.toString());
                logs.setStop_script(new Date(schedule.getDateNow()));
                logs.setSchedule_out_code(-7);
                if (runPHP != null) logs.setOut_code(runPHP.exitValue());
                SQLconn.close();
            } catch (SQLException e1) {
                schedule.saveLogToFile(schedule.Tab_code.getErr(-9) + " - " + e1.toString(), 1);
            }

        } catch(SQLException e) {
            // Database errors while logging are written only to the scheduler's file log under
            // code -20.
            schedule.saveLogToFile(schedule.Tab_code.getErr(-20)+" - "+e.toString(), 1);
            try {
                SQLconn.close();
            } catch (SQLException e1) {
                schedule.saveLogToFile(schedule.Tab_code.getErr(-9) + " - " + e1.toString(), 1);
            }

        } catch(java.lang.InterruptedException e) {
            try {
                // Reached when the thread is interrupted during its one-second sleep.
                logs.setLogs("Skrypt został przerwany przed zakończeniem - "+e.toString());
                logs.setStop_script(new Date(schedule.getDateNow()));
                logs.setOut_code(runPHP.exitValue());
                SQLconn.close();
            } catch (SQLException e1) {
                schedule.saveLogToFile( schedule.Tab_code.getErr(-9) + " - " + e1.toString(), 1);

            }

        }
    }

    /**
    Metoda budująca komendę uruchamiającą program PHP z parametrami
    @return cmd
     */
    private String BuildComd() throws SQLException, IOException {
        // Builds the command as one string: the program, then the script path or a generated temp
        // file, then optional flags.
        int isTemp_space=0;
        File file_tmp,file_ini;
        String program_localization;

        // A space at index 0 is not counted, because setTempPath has already removed leading
        // spaces.
        if(new StringBuffer(confFile.getTempPath()).indexOf(" ")> 0)
            isTemp_space=1;
            
        // The script's own program wins, and the configured default is used only for an empty
        // string.
        if(!script_run.getProgram_localization().equals(""))//Sprawdzamy czy zdefiniowano program dla skryptu
            program_localization = script_run.getProgram_localization();
        else
            program_localization = confFile.getDefaultPhp();
        
        // A stored script path is used as given; otherwise the script body is written to a temp
        // file.
        if(!script_run.getScript_localization().equals("")){//Biorę ścieżkę do skryptu
            
            program_localization += " "+ script_run.getScript_localization();
            
        } else{
            try {
                // The name's non-alphanumeric characters become underscores; script 12 named
                // "Daily report!" gives "12_Daily_report_.php" in the temp directory.
                file_tmp = new File(confFile.getTempPath(), script_run.getID()+"_"+ script_run.getName().replaceAll("[^0-9a-zA-Z]", "_")+".php");
                
                writeScriptFileWithProperEncoding(file_tmp, script_run.getScript_body(SQLconn));
                
                // With a null body the empty file is still created, but no path is added to the
                // command.
                if (script_run.getScript_body(SQLconn) != null)
                    if(isTemp_space==1)
                    program_localization =program_localization + " \""+file_tmp.getPath()+"\"";
                    else
                    	program_localization =program_localization + " "+file_tmp.getPath();
            } catch (IOException e) {
                logs.setLogs( schedule.Tab_code.getErr(-5) + " - "+e.toString());
                logs.setSchedule_out_code(-5);
                // Rethrowing aborts the build, so the constructor's handler records the failure
                // and the thread is not started.
                throw new IOException( schedule.Tab_code.getErr(-5) + " - "+e.toString());
            }
            
        }

        // --scriptID passes the script id as a command-line flag.
        if (script_run.isAdd_script_id())
            program_localization =program_localization + " --scriptID="+ script_run.getID();
        if (script_run.isAdd_pid()) {
            RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
            // The runtime name has the form "pid@host" on common JVMs, so the first part is the
            // scheduler's own process id.
            String pidProces[] = rt.getName().split("@");
            program_localization =program_localization + " --pid="+pidProces[0];
        }
        if (script_run.isAdd_file_ini()) {
            //Tworzymy plik ini
            file_ini = new File(confFile.getTempPath(), script_run.getID() +"_"+ script_run.getName().replaceAll("[^0-9a-zA-Z]", "_") + ".ini");
            
            try {
                writeScriptFileWithProperEncoding(file_ini, script_run.getFile_ini());
                
                if (script_run.getFile_ini() != null)
                  if(isTemp_space==1)
                    program_localization =program_localization +" --file_ini=\""+file_ini.getPath()+"\"";
                  else
                	program_localization =program_localization +" --file_ini="+file_ini.getPath();  
                  
                
            } catch (IOException e) {
                // An ini write failure is only logged with code -6; the command still runs,
                // without --file_ini.
                logs.setLogs("Error:" + schedule.Tab_code.getErr(-6) + " - " + e.toString());
                logs.setSchedule_out_code(-6);
            }

        }
        if (script_run.isAdd_connection()) {
			
        	URI url = URI.create(confFile.getUrl()); //parsuję adres URI
			
        	URI uri = URI.create(url.getSchemeSpecificPart());
			
			StringBuffer suri = new StringBuffer(uri.getPath());
			
			int i = -1;
			
			// All backslashes and then all slashes are removed from the path, so "/sales" becomes
			// the database name "sales".
			do{
					i =suri.indexOf("\\");
					if(i > -1)
						suri = suri.deleteCharAt(i);
			}while(i > -1);
			
			do{
				i =suri.indexOf("/");
				if(i > -1)
					suri = suri.deleteCharAt(i);
			}while(i > -1);
			// The configured login and password are appended as literal arguments, followed by a
			// trailing space.
			program_localization =program_localization+" --host="+uri.getHost()+" --port="+uri.getPort()+" --dbname="+suri.toString()+" --user="+confFile.getLogin()+" --password="+confFile.getPassword()+" ";
			
        }
	
        return program_localization;
    }
    
    /**
     *  Metoda zapisuje dla skryptu pliki z odpowiednim kodowaniem
     * @param file
     * @param body
     * @throws IOException
     * @throws SQLException
     */
    
    private void writeScriptFileWithProperEncoding(File file, String body) throws IOException, SQLException 
    {
        // The file is truncated on write, because both writers open it without append; the
        // exception is passed unchanged to the caller.
        if (!file.exists())
            file.createNewFile();
        
        // With the script's UTF-8 flag the text is written as UTF-8 preceded by a byte order mark;
        // otherwise FileWriter uses the platform default charset.
        if(script_run.isAlways_utf8_file())
        {
            Writer writer = null;
            BufferedWriter bfw = null;
            try
            {
                
                writer = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));
                
                bfw = new BufferedWriter(writer);
                
                if(body != null) {
                    // The BOM is written only when there is a body, so a null body leaves a
                    // zero-length file.
                    bfw.write("\uFEFF");
                    bfw.write(body);
                    
                    bfw.close();
                }
                else
                    bfw.close();
            } catch (IOException e)
            {
                throw e;
            }
            finally{
                // Closing again in finally covers the path where write threw; closing an already
                // closed writer has no effect.
                try {
                    if(writer != null)
                        writer.close();
                    if(bfw != null)
                        bfw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                
            }
        }
        else
        {
            FileWriter fw = null;
            try{
                fw = new java.io.FileWriter(file);
                if(body != null) {
                   
                    fw.write(body);
                    
                    fw.close();
                }
                else 
                    fw.close();
                
            } catch(IOException e) {
                throw e;
            } finally {
                try {
                    if(fw != null)
                        fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                
            }
        }
    }
    
    /**
    Metoda zabija proces, zapisuje wynik operacji w logach
    @throws SQLException
     */
    public void StopProcess() throws SQLException, InterruptedException {
        // Records scheduler code -4 before killing the process. The 1.5 s wait is longer than
        // run's 1 s poll, so run has a chance to see the exit and write the stop data first.
        logs.setLogs(schedule.Tab_code.getErr(-4));
        logs.setSchedule_out_code(-4);
        //zabijamy proces
        runPHP.destroy();
        // czekamy 1,5 sek.
        Thread.sleep(1500);
    }
    public void setStartData(Date data){
        startData = data;
    }
    public Date getStartData()
    {
        return startData;
    }
    
    public int getScriptID() {
        return script_run.getID();
    }

    public void setStopDate(Date stopDate) {
       this.stopDate =stopDate;
    }

    public Date getStopDate() {
        return stopDate;
    }
}
