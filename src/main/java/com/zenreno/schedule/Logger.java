package com.zenreno.schedule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Date;

public class Logger {
	static File ff;	
	public static String program_log;

	public static void checkLogfile()
	{
		ff= new File(schedule.conf.getLogfile());
		try {
			if(ff.length() > (schedule.conf.getMaxLogfileSize()*1024*1024))
			{
				if(ff.getAbsoluteFile().getParentFile().isDirectory())
				{
	        		String[]files = ff.getAbsoluteFile().getParentFile().list(new FilenameFilter() {
						
						@Override
						public boolean accept(File dir, String name) {
							if(name.matches(ff.getName().substring(0, ff.getName().lastIndexOf(".log"))+"[0-9].log"))
								return true;
							else
								return false;
						}
					});
					
					File[] fff=new File[5];
					for(int i=0;i<5;i++)
						{
							
							for(String s:files)
							{
								if(s.equals(ff.getName().substring(0, ff.getName().lastIndexOf(".log"))+i+".log"))
								{
									fff[i]=new File(ff.getPath().substring(0, ff.getPath().lastIndexOf(".log"))+i+".log");
									
									break;
								}
							}
						}
					File temp=null;
					int z=0;
					for( z=0;z<4;z++)
						if(fff[z]==null)
							break;
					for(int k=z;k<5;k++)
						if(fff[k]!=null)
							if(fff[k].delete())
								fff[k]=null;
							else
								savelog(new Date().toLocaleString()+": ERROR: Nie powiodło się skasowanie pliku "+fff[k]);


					
					for(--z;z>=0;z--)
					{
						temp=new File(fff[z].getPath().substring(0, fff[z].getPath().lastIndexOf(".log")-1)+(z+1)+".log");
						if(!(fff[z]).renameTo(temp))
							savelog(new Date().toLocaleString()+": ERROR: Nie można zmienić nazwy pliku logow "+fff[z]);
					}
				}

				File temp=new File (ff.getPath().substring(0,ff.getPath().lastIndexOf(".log"))+"0.log");
				if(!ff.renameTo(temp))
					savelog(new Date().toLocaleString()+": ERROR: Nie można zmienić nazwy pliku logow "+ff);
					
				ff= new File(schedule.conf.getLogfile());
				savelog(new Date().toLocaleString()+":"+program_log+"\n"+"\n"+"\n");
			}
		} catch (Exception e) {
		}
	}
	
	public static void log(int level,String string)
	{
		checkLogfile();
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
	
	static void savelog(String s)
	{
		ff= new File(schedule.conf.getLogfile());
		
		try {
			Charset utf_8=Charset.forName("UTF-8");
			
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(ff,true),utf_8);
			try {
				writer.write(s, 0, s.length());
			} finally {
				writer.close();
			}
		} catch (IOException e) {
		}
			
		}
}
