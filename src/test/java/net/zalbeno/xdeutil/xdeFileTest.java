/*
 * Exercises xdeFile's static file helpers against files in a fresh JUnit temporary folder, and its
 * command runner against real shell commands. Each test builds its paths with path(), so nothing
 * is written to the working directory, and the rule gives every test its own empty folder.
 */
package net.zalbeno.xdeutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xdeFileTest
{
	/**
	 * Mixes non-ASCII characters, ASCII and two newlines, so a wrong charset or a dropped line
	 * break changes the bytes that are compared.
	 */
	private static final String TEXT = "\u4e2d\u6587 abc\n\u5b57\n";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private String path (String name)
	{
		return new File(dir.getRoot(), name).getPath();
	}

	@Test
	public void convertFileReencodesBig5ToUtf8() throws Exception
	{
		Files.write(new File(path("in.txt")).toPath(), TEXT.getBytes("BIG5"));
		xdeFile.convertFile(path("in.txt"), "BIG5", path("out.txt"), "UTF-8");
		assertArrayEquals(TEXT.getBytes("UTF-8"), Files.readAllBytes(new File(path("out.txt")).toPath()));
	}

	@Test
	public void convertFileWithMissingInputWritesNothing()
	{
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		// Captures standard error so the not-found message can be checked; the finally block puts
		// the original stream back even if convertFile throws.
		System.setErr(new PrintStream(err, true));
		try
		{
			xdeFile.convertFile(path("none.txt"), "BIG5", path("out.txt"), "UTF-8");
		}
		finally
		{
			System.setErr(old);
		}
		assertTrue(err.toString().contains("not found"));
		assertFalse(new File(path("out.txt")).exists());
	}

	@Test
	public void readFileGivesTextOrEmpty() throws Exception
	{
		Files.write(new File(path("a.txt")).toPath(), TEXT.getBytes("UTF-8"));
		assertEquals(TEXT, xdeFile.readFile(path("a.txt"), "UTF-8"));
		assertEquals("", xdeFile.readFile(path("none.txt")));
		// An unknown charset name is expected to give an empty string rather than an exception.
		assertEquals("", xdeFile.readFile(path("a.txt"), "no-such-encoding"));
	}

	@Test
	public void outputFileOverwritesWithDefaultEncoding()
	{
		xdeFile.outputFile(path("o.txt"), "UTF-16", "first text");
		// A null encoding is expected to fall back to the default one; reading back only "x" shows
		// the file was truncated, not appended to.
		xdeFile.outputFile(path("o.txt"), null, "x");
		assertEquals("x", xdeFile.readFile(path("o.txt")));
	}

	@Test
	public void appendThenSearchWholeLineIgnoringCase()
	{
		xdeFile.appendToFile(path("l.txt"), "Alpha");
		xdeFile.appendToFile(path("l.txt"), "beta");
		// Each append is expected to add a trailing newline.
		assertEquals("Alpha\nbeta\n", xdeFile.readFile(path("l.txt")));
		assertTrue(xdeFile.searchFile(path("l.txt"), "BETA"));
		// searchFile matches whole lines only, so the prefix "alp" fails even though case is
		// ignored.
		assertFalse(xdeFile.searchFile(path("l.txt"), "alp"));
	}

	@Test
	public void exists()
	{
		xdeFile.outputFile(path("e.txt"), "", "e");
		assertTrue(xdeFile.exists(path("e.txt")));
		assertFalse(xdeFile.exists(path("none.txt")));
	}

	@Test(timeout = 20000)
	public void cmdExecCollectsOutputLines()
	{
		String sep = System.getProperty("line.separator");
		// printf expands the escaped newline itself; CmdExec is expected to rejoin the output
		// lines with the platform line separator, including one after the last line.
		assertEquals("a" + sep + "b" + sep, xdeFile.CmdExec(new String[] {"printf", "a\\nb"}));
		assertEquals("hello" + sep, xdeFile.CmdExec("echo hello"));
		// more than a pipe holds on stderr must not block the command
		assertEquals("done" + sep, xdeFile.CmdExec(new String[] {"sh", "-c", "head -c 200000 /dev/zero >&2; echo done"}));
	}
}
