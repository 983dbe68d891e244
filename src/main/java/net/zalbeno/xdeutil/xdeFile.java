/*
 * Static helpers for text files and external commands: appending a line, scanning a file for a
 * matching line, reading a whole file into a string, writing a string out, and running a command
 * to collect its standard output. readFile and outputFile both take an optional charset name, and
 * convertFile chains them to re-encode one file into another. A private bisection search looks for
 * a line in a RandomAccessFile whose lines are ordered case-insensitively. Most failures are
 * printed and swallowed, so callers see an empty string, false or nothing rather than an
 * exception.
 */
package net.zalbeno.xdeutil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;

public class xdeFile {



/**
 * Platform line separator, appended after each output line that either CmdExec overload collects.
 */
private static final String lineSep =  java.lang.System.getProperty("line.separator");

/**
 * Bisects over byte offsets: each probe seeks to the midpoint, walks forward to the next '\n' and
 * reads the line after it, comparing lower-cased text to pick the half. It returns the offset of
 * the newline before an exact, case-sensitive match, 0 when the first line matches, or -1. When
 * the same line is read twice in a row, it steps back over up to nine preceding lines looking for
 * the key before giving up.
 */
@SuppressWarnings("unused")
private long FindLine (RandomAccessFile rfile, String key) 
{

	long t = 0;
	long first = 0;
	long last = 0;
	long mid = 0;
	boolean boolfound = false;
	int cc = 0;
	String oline = "";
	String last_oline = "";
	int icompare = 0;


	try
	{
		boolfound = false;
		last = rfile.length() - 1;
		first = 0;
		mid = 0;
		cc = 0;
		last_oline = "";
	}
	catch (Exception e)
	{
		return -1;
	}

	while (true)
	{
		// Example: for a 1000-byte file, last starts at 999, so the first probe is at (0 + 999) /
		// 2 = 499.
		mid = (first + last) / 2;

		// find seek pos
		t = 0;
		try
		{
			rfile.seek (mid);
			cc = rfile.read();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return t;
		}

		while (cc != '\n')
		{
			mid ++;
			try
			{
				rfile.seek (mid);

				if (mid == 0)
				{
					oline = rfile.readLine();
					if (oline.equals (key))
					{
						return mid;
					}
				}

				cc = rfile.read();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// read new line
		try
		{
			rfile.seek (mid + 1);
			oline = rfile.readLine();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// end of file
		if (oline == null)
		{
			return -1;
		}
		// Ordering uses lower-cased text while a hit needs an exact match, so the file's lines
		// must be sorted case-insensitively.
		icompare = oline.toLowerCase().compareTo (key.toLowerCase());

		if (oline.equals (key))
		{
			return mid;
		}

		if (icompare < 0)
		{
			first = mid + 1;
		}
		else
		{
			last = mid + 1;
		}

		// A repeated line means the bisection has stopped moving, so the search switches to a
		// short backward scan.
		if (oline.equals (last_oline))
		{
			for (int i = 1; i <= 9; i ++)
			{
				while (true)
				{
					mid --;
					if (mid < 0)
					{
						return -1;
					}

					try
					{
						rfile.seek (mid);
						// Offset 0 has no newline before it, so the first line is read and tested
						// on its own here.
						if (mid == 0)
						{
							oline = rfile.readLine();
							if (oline.equals (key))
							{
								return mid;
							}
						}
						cc = rfile.read();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					if (cc == '\n')
					{
						break;
					}
				}

				try
				{
					rfile.seek (mid + 1);
					oline = rfile.readLine();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (oline.equals (key))
				{
					return mid;
				}
			}
			break;
		}
		else
		{
			last_oline = oline;
		}

		if (boolfound)
		{
			break;
		}
	}

	return -1;
}

/**
 * Opens in append mode, writes s followed by '\n' rather than the platform separator, and closes.
 * FileWriter creates the file if it is absent.
 */
public static void appendToFile(String filepath, String s)
{
	try {
	BufferedWriter o = new BufferedWriter(new FileWriter(filepath,true) );
  o.write(s+"\n");
  o.close();
} catch (Exception e) { e.printStackTrace(); }
  
}
/**
 * Returns true at the first line equal to s ignoring case. It returns false when no line matches
 * or when the file cannot be opened.
 */
public static boolean searchFile(String filepath, String s)
{
	BufferedReader tx = null;
	try{
	tx = new BufferedReader(new FileReader(filepath));
	String line =  null;
	while ((line =tx.readLine()) != null)
	{
		if (line.equalsIgnoreCase(s))
		{
			return true;
		}
	}
	
	}catch (Exception e){ e.printStackTrace(); } finally { try { tx.close();}catch (Exception e1){} tx = null; }
	return false;
}
/**
 * Returns "" for a missing file or any IOException, including an unknown charset name. An empty
 * encoding selects the platform default.
 */
public static String readFile(String filepath, String encoding)
{
	try {
  File myFile = new File(filepath);
  if (myFile.exists()!=true)
	return "";
  FileInputStream is = new FileInputStream(filepath);
  InputStreamReader isr = null;
  if (encoding.equals(""))
   isr = new InputStreamReader(is);
 else
   isr = new InputStreamReader(is,encoding);
  Reader reader = new BufferedReader(isr);
  // The buffer holds as many chars as the file has bytes. Multibyte text decodes to fewer chars,
  // so the loop ends at end of stream and offset counts what was read. For example, a 6-byte UTF-8
  // file of two 3-byte characters gives offset 2.
  char[] buf = new char[(int)myFile.length()];
  int numRead=0;
  int offset;
  for (offset = 0; buf.length - offset > 0; offset += numRead) {
    numRead = reader.read(buf, offset, buf.length - offset);
    if (numRead == -1)
      break;
  }
  reader.close();
		  return new String(buf, 0, offset);
} catch (IOException e) { e.printStackTrace(); return "";}
 
}

public static String readFile(String filepath)
{
	return readFile(filepath,"");
}


/**
 * Runs the command with its arguments exactly as given and gathers stdout line by line. On failure
 * it returns what was read so far, or "" if the process never started.
 */
public static String CmdExec(String[] cmd)
{
  BufferedReader proIn =  null;
  String sline = "";
  String res = "";
  try {
    
 
  // stderr is discarded so a command that writes much to it cannot block on a full pipe.
  Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
  proIn = new BufferedReader(new InputStreamReader(p.getInputStream()));
  
  while ((sline = proIn.readLine()) != null) {
      res = res + sline +  lineSep;
 }
 proIn.close();
} catch (Exception e) { e.printStackTrace(); } 
  return  res;
}


public static String CmdExec(String cmd)
{
  BufferedReader proIn =  null;
  String sline = "";
  String res = "";
  Process p = null;
  try {
    
 
   // Trims the string, then splits it on runs of whitespace with no quote handling; "ls  -l /tmp"
   // becomes [ls, -l, /tmp].
   p = new ProcessBuilder(cmd.trim().split("[ \t\n\r\f]+")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
  proIn = new BufferedReader(new InputStreamReader(p.getInputStream()));
  
  while ((sline = proIn.readLine()) != null) {
      res = res + sline +  lineSep;
 }
 proIn.close();
} catch (Exception e) { e.printStackTrace(); }
    finally{
p = null; proIn = null; }
  return  res;
}

/**
 * Prints the default file encoding, then converts one fixed Big5 file to UTF-8.
 */
public static void main(String[] args)
{
	System.out.println("encoding:" + System.getProperty("file.encoding"));
convertFile ("C:\\temp\\TSAIWORD.TXT","BIG5","c:\\temp\\chinese.TXT","UTF-8");
System.out.println("Done");
}

public static boolean exists(String filepath)
{
  File f = new File (filepath);
  return f.exists();
  
}

/**
 * Replaces the file's contents, treating a null or empty encoding as the platform default. The
 * finally block closes the underlying stream again, so it is released even when writer setup or
 * writing throws.
 */
public static void outputFile(String filepath, String encoding, String s)
{
  FileOutputStream myfile = null;
  Writer text = null;
  try {
  myfile = new FileOutputStream(filepath);
  
  if (encoding == null)
	 encoding = "";
  
   if (encoding.equals(""))
   text = new BufferedWriter(new OutputStreamWriter(myfile));
   else
   text = new BufferedWriter(new OutputStreamWriter(myfile,encoding));
    

text.write(s);
text.flush();
text.close();
}catch (Exception e) { e.printStackTrace(); }
  finally{ 
 try { myfile.close(); } catch (Exception e) {}
 myfile = null;  text = null;
}
}


/**
 * Logs both paths and stops with a message if the input is missing. Otherwise it reads the whole
 * input with iencoding into memory and writes it with oencoding.
 */
public static void convertFile(String myfile_i, String iencoding, String myfile_o, String oencoding)
{
  
  String xsResult = "";
 	final File ifile = new File(myfile_i);	

	System.out.println("Input :" + myfile_i + " " + iencoding);
	System.out.println("Ouput  :" + myfile_o + " " + oencoding);
    if (!ifile.exists()) {
			System.err.println("Input  " + myfile_i + " not found");
			return;
		}
	 


    xsResult = readFile(myfile_i,iencoding);
	outputFile(myfile_o,oencoding,xsResult);
    return;
  
}

}
