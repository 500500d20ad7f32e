/*
 * Loads the settings for one named schedule from an XML file using a Xerces DOM parser. It finds
 * the first "Berberis" element, picks its "schedule" child whose Name attribute matches the
 * requested name, and copies the text of that schedule's child elements into fields through the
 * setters. ExecThread reads the database, program, temp-path and script settings through the
 * getters. Logger reads the log settings through schedule.conf. Any parsing or conversion failure
 * prints the error text for code -10 and ends the whole JVM, so a constructed Config either holds
 * the file's values or the process is gone.
 */
package com.zenreno.schedule;

import java.io.File;
import java.io.FileInputStream;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 Klasa obsługuje parsowanie pliku konfiguracyjnego
 */
public class Config {
    /**
     * JDBC URL, login and password passed to DriverManager.getConnection in ExecThread; the URL is
     * also split into --host, --port and --dbname arguments there.
     */
    private String url;
    private String login;
    private String password;
    private String logfile;
    /**
     * Program used to run a script whose own program location is an empty string.
     */
    private String DefaultPhp;
    /**
     * Directory for generated script and ini files; it is written only through setTempPath, which
     * strips leading and trailing spaces.
     */
    private String tempPath;
    /**
     * Logger drops any message whose level is greater than this value.
     */
    private int logLevel;
    /**
     * Limit in megabytes; Logger multiplies it by 1024*1024 before comparing it with the log file
     * length.
     */
    private long maxLogfileSize;
    private int interval ;
    private int timeout;
    
    public String getDefaultPhp() {
        return DefaultPhp;
    }

    public void setDefaultPhp(String DefaultPhp) {
        this.DefaultPhp = DefaultPhp;
    }

    public int getInterval() {
		return interval;
	}
    
    public void setInterval(int interval) {
		this.interval = interval;
	}
    public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}
    
    public int getLogLevel() {
		return logLevel;
	}

    public String getLogfile() {
		return logfile;
	}
	public void setMaxLogfileSize(long maxLogfileSize) {
		this.maxLogfileSize = maxLogfileSize;
	}
	public long getMaxLogfileSize() {
		return maxLogfileSize;
	}
	public void setLogfile(String logfile) {
		this.logfile = logfile;
	}

    public String getLogin() {
        return this.login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
	
	public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

	/**
	 * Fields not present in the chosen schedule keep their Java defaults of null or 0.
	 */
	public Config( File configFileName,String scheduleName) {
		try {
                    // The stream is closed right after parse, which is possible because the DOM
                    // document is then fully built in memory.
                    InputSource src = new InputSource(new FileInputStream(configFileName));                    
                    DOMParser parser = new DOMParser();
                    parser.parse(src);
                    src.getByteStream().close();
                    
                    Document doc = parser.getDocument();
                    
                    // Without a "Berberis" element only a message is printed, and the object is
                    // left with all default values instead of exiting.
                    if(doc.getElementsByTagName("Berberis").getLength() > 0) {
                        NodeList entry = doc.getElementsByTagName("Berberis").item(0).getChildNodes();
                        // i is declared outside the loop so that after the break it still points
                        // at the matching schedule node.
                        int i = 0;
                        for (i = 0; i < entry.getLength(); i++) {
                            Node child = entry.item(i);
                        
                            // The node-name test comes first so that text nodes are never asked
                            // for attributes; a schedule element without a Name attribute makes
                            // getNamedItem return null and the NullPointerException exits with
                            // -10.
                            if (child.getNodeName().equals("schedule") && child.getAttributes().getNamedItem("Name").getNodeValue().equalsIgnoreCase(scheduleName))
                                break;

                        }

                        // When no schedule matches, i equals the child count, item(i) returns
                        // null, and the NullPointerException is handled by the catch below.
                        entry = entry.item(i).getChildNodes();

                        for (i = 0; i < entry.getLength(); i++) {
                                Node child = entry.item(i);
                                // Names are matched exactly and case-sensitively; unknown elements
                                // are ignored, and a repeated element overwrites the earlier
                                // value. Numeric values are not trimmed, so text such as " 5"
                                // makes parseInt throw and the process exits with -10.
                                if (child.getNodeName().equals("url"))
                                        setUrl(parseText(child));
                                else if (child.getNodeName().equals("login"))
                                            setLogin(parseText(child));
                                else if (child.getNodeName().equals("password"))
                                        setPassword(parseText(child));
                                else if (child.getNodeName().equals("logfile"))
                                        setLogfile(parseText(child));
                                else if (child.getNodeName().equals("loglevel"))
                                        setLogLevel(Integer.parseInt(parseText(child)));
                                else if (child.getNodeName().equals("maxlogfilesize"))
                                        setMaxLogfileSize(Long.parseLong(parseText(child)));
                                else if (child.getNodeName().equals("interval"))
                                        setInterval(Integer.parseInt(parseText(child)));
                                else if (child.getNodeName().equals("temp"))
                                        setTempPath(parseText(child));
                                else if (child.getNodeName().equals("php"))
                                        setDefaultPhp(parseText(child));
                                else if (child.getNodeName().equals("timeout"))
                                        setTimeout(Integer.parseInt(parseText(child)));
                        }
                    } else
                        System.out.println(schedule.Tab_code.getErr(-10) + " ");
                    
                } catch (Exception e) {
                    // System.exit terminates the whole scheduler, not just this schedule.
                    System.out.println(schedule.Tab_code.getErr(-10)+" - "+e);
                    System.exit(-10);
                }
                
	}

	/**
	 * Joins only the direct text-node children, so CDATA sections and nested elements add nothing,
	 * and an empty element yields "".
	 */
	private String parseText(Node node) {		
		StringBuffer temp = new StringBuffer();
		NodeList children = node.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE)
				temp.append(child.getNodeValue());
		}
		
		return temp.toString();
	}
        
        /**
         * Removes leading and trailing space characters but keeps inner ones. For example, "
         * /tmp/a b " loses its first space at index 0, then its last space at index 3 of "a b ",
         * and gives "/tmp/a b". A null argument throws from the StringBuffer constructor.
         */
        public void setTempPath(String s){
            
            StringBuffer tempS = new StringBuffer(s);
            
            int index = 0;
            
           do{
            index = tempS.indexOf(" ",index);
           
                // A space at position 0 is deleted, and index stays 0 so the next search starts at
                // the new first character.
                if(index > -1 & index == 0 )
                        tempS = tempS.deleteCharAt(index);
                
                // A space at the last position is deleted, and index is stepped back so that it
                // stays inside the shorter buffer.
                if(index > -1 &index == tempS.length()-1)
                        tempS = tempS.deleteCharAt(index--);
                
                // An inner space is kept, and the search resumes after it.
                if(index > 0 & index < tempS.length()-1 )
                       index++;
                
            }while(index > -1);
            tempPath=tempS.toString();
        }
        
        public String getTempPath(){
            return tempPath;
        }
        public void setTimeout(int t){
        	timeout = t;
        }
        
        public int getTimeout(){
        	return timeout;
        }
}
