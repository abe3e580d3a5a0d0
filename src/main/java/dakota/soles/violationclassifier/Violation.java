/*
 * Wraps one row of a table that compares two analysis runs of an APK, and loads each run's log
 * file and output file. The constructor reads both logs into strings and flags whether either one
 * mentions java.lang.RuntimeException. It then builds an Output for each run: the XML section of
 * the output file is copied into a sibling file, that path goes to Main.readFlows, and each
 * returned flow is wrapped so flows can be compared by source and sink. The getters read fixed
 * column positions of the row.
 */
package dakota.soles.violationclassifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Violation
{
	String[] violationData;
	Output        output1;
	Output        output2;
	String		  logFile1;
	String 		  logFile2;
	
	boolean isCausedByError;
    boolean recreated;
	
	public Violation(String[] line)
	{
		// The row is stored as given, not copied. The getters read indexes 0–7 and 9–12, so the
		// row needs at least 13 entries; index 8 is never read here.
		violationData = line;
		// Both log paths must name existing files, because readLogFile returns null for a missing
		// file and isCausedByError then calls toLowerCase on the result.
		logFile1 = readLogFile(getLogFile1());
		logFile2 = readLogFile(getLogFile2());
		output1 = new Output(getOutFile1());
		output2 = new Output(getOutFile2());
		isCausedByError();
	}
	
	private void isCausedByError()
	{
		// Lowercasing both sides makes the substring test ignore case, so any casing of the
		// exception name in either log sets the flag.
		isCausedByError = (   logFile1.toLowerCase().contains("java.lang.runtimeexception") 
				           || logFile2.toLowerCase().contains("java.lang.runtimeexception"));
	}
	
	public int getID()
	{
		// Trimming lets a padded cell such as " 7 " parse as 7; non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(violationData[0].trim());
	}
	
	public String getAPK()
	{
		return violationData[1];
	}
	
	public String getGenConfig1()
	{
		return violationData[2];
	}
	
	public String getGenConfig2()
	{
		return violationData[3];
	}
	
	public boolean getTruePos1()
	{
		// After trimming, only the exact text "TRUE" counts, so "true" or "yes" gives false.
		return violationData[4].trim().equals("TRUE");
	}
	
	public boolean getTruePos2()
	{
		return violationData[5].trim().equals("TRUE");
	}
	
	public boolean getSuccess1()
	{
		return violationData[6].trim().equals("TRUE");
	}
	
	public boolean getSuccess2()
	{
		return violationData[7].trim().equals("TRUE");
	}
	
	public String getLogFile1()
	{
		return violationData[9];
	}
	
	public String getLogFile2()
	{
		return violationData[10];
	}
	
	public String getOutFile1()
	{
		return violationData[11];
	}
	
	public String getOutFile2()
	{
		return violationData[12];
	}
	
	
	class Output
	{
	    ArrayList<Flow> flowList;
	    
	    public Output(String outputFilePath)
	    {
	    	File fileS = Paths.get(outputFilePath).toFile();
        	String fileName = fileS.getName();
            String fileXMLName = makeFlowXML(fileS, fileName);
            ArrayList<com.elnotor.cs.alps.tamis.flows.Flow> flows = Main.readFlows(fileXMLName);
            
            flowList = new ArrayList<Flow>();
        	
        	// Each flow is wrapped in the inner Flow so that equals compares flows by source and
        	// sink.
        	for(com.elnotor.cs.alps.tamis.flows.Flow x : flows)
        	{
        		flowList.add(new Flow(x));
        	}
	    }
	    
	    // Copies the XML part of the output file (from the first tag up to </answer>) into <name>_flows.xml
	    public String makeFlowXML(File fileOut, String fileName)
	    {
	    	try
	        {
				Scanner sc = new Scanner(fileOut);
				boolean start = false;
				boolean stopped = false;
				Pattern p = Pattern.compile(".*<.*>.*");
				Pattern eof = Pattern.compile("</answer>");
				Pattern eof2 = Pattern.compile(".*AQL-System.*");
				String out = "";
				// Skips lines until the first one that contains a tag (any "<...>"), and keeps
				// that line as the start of the XML.
				while(sc.hasNextLine() && !start)
				{
					String line = sc.nextLine();
					Matcher m = p.matcher(line);
					if(m.matches())
					{
						start = true;
						out = out + line + "\n";
						continue;
					}
				}
				// Copies lines until one that is exactly "</answer>", which is kept, or one that
				// contains AQL-System, which is dropped. An indented "  </answer>" does not match,
				// and if neither line appears, copying runs to the end of the file.
				while(sc.hasNextLine() && start && !stopped)
				{
					String line = sc.nextLine();
					Matcher m = eof.matcher(line);
					if(m.matches())
					{
						stopped = true;
						out = out + line + "\n";
						continue;
					}
					
					m = eof2.matcher(line);
					if(m.matches())
					{
						stopped = true;
						continue;
					}
					
					out = out + line + "\n";
					
				}
				
				// The XML file sits next to the output file, so "run/out.txt" gives the absolute path of
				// "run/out.txt_flows.xml"; an existing file of that name is replaced.
				String xmlfile = fileOut.getAbsoluteFile().getParentFile().getPath() + File.separator + fileName + "_flows.xml";
				
				File s = Paths.get(xmlfile).toFile();
				
				if(s.exists())
				s.delete();
				
				s.createNewFile();
				FileWriter fw = new FileWriter(s);
				fw.write(out);
				fw.flush();
				fw.close();
				sc.close();
				
				return xmlfile;
			} 
	    	
	        catch (FileNotFoundException e)
	        {
				e.printStackTrace();
			} 
	        
	        catch (IOException e)
	        {
				e.printStackTrace();
			}
	
	        return null;
	    }
	    
	    
	    /**
	     * Equality rests on the equals methods of the library flow's source and sink.
	     */
	    class Flow
	    {
	        com.elnotor.cs.alps.tamis.flows.Flow flowData;
	
	        public Flow(com.elnotor.cs.alps.tamis.flows.Flow flowData)
	        {
	            this.flowData = flowData;
	        }
	
	        public boolean sameFlow(com.elnotor.cs.alps.tamis.flows.Flow flow)
	        {
	            return(flowData.getSource().equals(flow.getSource()) && flowData.getSink().equals(flow.getSink()));
	        }
	
	        @Override
	        public boolean equals(Object obj)
	        {
	            // The instanceof test also makes equals return false for null.
	            if (!(obj instanceof Flow))return false;
	            if (obj == this)return true;
	            return this.sameFlow(((Flow)obj).flowData);
	        }
	        
	        @Override
	        public String toString()
	        {
	            // The sink is printed before the source.
	            return "Sink: " + flowData.getSink().getStatement() + "  Source: " + flowData.getSource().getStatement();
	        }
	    }
    }

    public String readLogFile(String path)
    {
    	String returnVal = "";
    	Scanner sc;
		try
		{
			// Each line is trimmed and ends with a newline, so the content "  a \nb" becomes
			// "a\nb\n".
			sc = new Scanner(Paths.get(path).toFile());
			while(sc.hasNextLine())
			{
				String line = sc.nextLine().trim();
				returnVal = returnVal + line + "\n";
			}
			sc.close();
			return returnVal;
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		
    }
	
	@Override
	public String toString()
	{
		// Prints the raw row cells, not the parsed values.
		return (Arrays.toString(violationData));	
	}
	
}
