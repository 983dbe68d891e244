package net.zalbeno.xdeutil;

import java.io.PrintWriter;
import java.io.StringWriter;

public class xdestring
{
	/**
	 * The full stack trace, as printStackTrace would print it.
	 */
	public static String getStackTraceAsString (Exception e)
	{
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}
}
