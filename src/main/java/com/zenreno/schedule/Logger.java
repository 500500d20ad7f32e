/*
 * Writes timestamped lines to the log file named in schedule.conf, appended as UTF-8. Every log or
 * logErr call first runs checkLogfile, which rotates the file once it exceeds the configured size.
 * Rotation keeps up to five numbered backups, name0.log to name4.log, with 0 the newest. Messages
 * whose level is above the configured level are then dropped. All I/O errors are swallowed, so
 * logging never throws to callers.
 */
package com.zenreno.schedule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Date;

public class Logger {
	/**
	 * Rebuilt from the configuration on each check and write, so a changed log file name takes
	 * effect at the next call.
	 */
	static File logFile;	
	public static String program_log;

	public static void checkLogfile()
	{
		logFile= new File(schedule.conf.getLogfile());
		try {
			// A limit of 10 means 10485760 bytes; a limit of 0 rotates on every call once the file
			// is not empty.
			if(logFile.length() > (schedule.conf.getMaxLogfileSize()*1024*1024))
			{
				if(logFile.getAbsoluteFile().getParentFile().isDirectory())
				{
	        		String[]files = logFile.getAbsoluteFile().getParentFile().list(new FilenameFilter() {
						
						@Override
						public boolean accept(File dir, String name) {
							// Accepts the base name plus one digit, for example "app3.log" for
							// "app.log". A name without ".log" makes substring throw, and the
							// empty catch then skips rotation.
							if(name.matches(logFile.getName().substring(0, logFile.getName().lastIndexOf(".log"))+"[0-9].log"))
								return true;
							else
								return false;
						}
					});
					
					// Slot i holds the existing backup with digit i, or null.
					File[] oldLogs=new File[5];
					for(int i=0;i<5;i++)
						{
							
							for(String s:files)
							{
								if(s.equals(logFile.getName().substring(0, logFile.getName().lastIndexOf(".log"))+i+".log"))
								{
									oldLogs[i]=new File(logFile.getPath().substring(0, logFile.getPath().lastIndexOf(".log"))+i+".log");
									
									break;
								}
							}
						}
					File temp=null;
					int z=0;
					// z becomes the first missing backup among 0 to 3, or 4 if all of them exist.
					for( z=0;z<4;z++)
						if(oldLogs[z]==null)
							break;
					// Everything from the gap upward is deleted. With app0, app1 and app3 present,
					// z is 2 and app3 is removed.
					for(int k=z;k<5;k++)
						if(oldLogs[k]!=null)
							if(oldLogs[k].delete())
								oldLogs[k]=null;
							else
								savelog(new Date().toLocaleString()+": ERROR: Nie powiodło się skasowanie pliku "+oldLogs[k]);


					
					// Shifts from the highest kept backup down, so app1 becomes app2 before app0
					// becomes app1, and no rename hits an existing name.
					for(--z;z>=0;z--)
					{
						temp=new File(oldLogs[z].getPath().substring(0, oldLogs[z].getPath().lastIndexOf(".log")-1)+(z+1)+".log");
						if(!(oldLogs[z]).renameTo(temp))
							savelog(new Date().toLocaleString()+": ERROR: Nie można zmienić nazwy pliku logow "+oldLogs[z]);
					}
				}

				// The current file becomes backup 0, and the next write creates a fresh file under
				// the configured name.
				File temp=new File (logFile.getPath().substring(0,logFile.getPath().lastIndexOf(".log"))+"0.log");
				if(!logFile.renameTo(temp))
					savelog(new Date().toLocaleString()+": ERROR: Nie można zmienić nazwy pliku logow "+logFile);
					
				logFile= new File(schedule.conf.getLogfile());
				// The new file starts with the program_log text and blank lines.
				savelog(new Date().toLocaleString()+":"+program_log+"\n"+"\n"+"\n");
			}
		} catch (Exception e) {
		}
	}
	
	public static void log(int level,String string)
	{
		checkLogfile();
		// Rotation runs before this filter, so even dropped messages can trigger it; with level 2
		// configured, levels 1 and 2 are written and 3 is dropped.
		if(level > schedule.conf.getLogLevel())
			return;
		
		savelog(new Date().toLocaleString()+":"+string+"\n"); 
	}
	
	public static void logErr(int level,String string)
	{
		checkLogfile();
		if(level > schedule.conf.getLogLevel())
			return;
		
		savelog(new Date().toLocaleString()+": ERROR: "+string+"\n"); 
	}
	
	/**
	 * Opens, appends and closes on every call, so no handle stays open between messages and a
	 * failed write is simply lost.
	 */
	static void savelog(String s)
	{
		logFile= new File(schedule.conf.getLogfile());
		
		try {
			Charset utf_8=Charset.forName("UTF-8");
			
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(logFile,true),utf_8);
			try {
				writer.write(s, 0, s.length());
			} finally {
				writer.close();
			}
		} catch (IOException e) {
		}
			
		}
}
