package com.solmevia.util;

import com.valbeza.runtime.OS;
import com.solmevia.io.IgnoredLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Interactive subprogram, automates stdin, stdout and stderr
 */
public class SubprogramInteraction {
	static final String StdoutPrefix = "read";
	static final String StderrPrefix = "read stderr";
	static final String LinePrefix = " line";
	private static Log log = new LogFile();

	/** reads all output and waits for sub program to complete */
	public static synchronized void testSubprogramInteraction() {
		String command;
		if (OS.isWindows()) {
			command = "dir /B";
		} else {
			command = "ls -a1 ~/.gnupg";
		}

		log.println("Testing SubprogramInteraction");

		SubprogramInteraction program = new SubprogramInteraction(command);
		program.start();

		// ignore the input
		clearInput(program);

		program.close();

		log.println("Test done");
	}

	public static void main(final String[] args) {
		testSubprogramInteraction();
	}

	private static final void clearInput(final SubprogramInteraction program) {
		String line;

		program.startRead();
		line = program.readLine();
		while (line != null) {
			line = program.readLine();
		}
	}

	private Subprogram program;

	private PrintStream stdin;

	private BufferedReader stdout;

	private BufferedReader stderr;

	boolean readStarted;

	boolean closed;

	private InteractionThread actor;

	public Subprogram getSubprogram() {
		return program;
	}

	/**
	 * waits until sub program finishes starting
	 */
	public void start() {
		actor.start();
		try {
			actor.waitForThread();
		} catch (final Throwable e) {
			log.print(e);
		}
		if (actor.getError() != null) {
			closed = true;
			throw new IllegalStateException("subprogram failed to start", actor.getError());
		}
	}

	/** waits for the sub program to write expect to its output stream */
	public String waitFor(final String expected) {
		final long logDelay = 500;
		char c;
		int i;
		long now, showtime;
		final StringBuffer input;
		int shown;
		String s;
		boolean done;

		log.println(new StringBuffer("waiting for: ").append(expected).toString());
		input = new StringBuffer();
		done = false;
		shown = 0;
		showtime = System.currentTimeMillis();
		while (!done) {
			i = read();
			if (i < 0) {
				done = true;
				log.println("unexpected end of stdout");
			} else {
				c = (char) i;
				input.append(c);
				s = input.toString();

				now = System.currentTimeMillis();
				if ((c == '\n') || (now >= showtime + logDelay) || s.endsWith(expected)) {
					// log all at once
					log.println(new StringBuffer("got: ").append(s.substring(shown)).toString());
					shown = s.length();
					showtime = now;
				}

				if (s.endsWith(expected)) {
					done = true;
				}
			}
		}
		return input.toString();
	}

	/** @see waitForLine(String) */
	public String waitForLine() {
		return waitForLine(null);
	}

	/**
	 * waits for the subprogram to write line to its output stream
	 * 
	 * @param line
	 *            in the expected future output, EXCLUDING LINE SEPARATOR
	 */
	public String waitForLine(final String line) {
		String input;

		if (line == null) {
			log.println("waiting for any line");
		} else {
			log.println(new StringBuffer("waiting for line: ").append(line).toString());
		}
		input = readLine();
		if (line != null) {
			while (input != null && !input.equals(line)) {
				input = readLine();
			}
		}
		return input;
	}

	/** writes the string to the sub program's input stream */
	public void write(final String s) {
		log.println(new StringBuffer("writing char: ").append(s).toString());
		stdin.print(s);
		stdin.flush();
	}

	/** writes the line+LINE_SEPARATOR to the sub program's input stream */
	public void writeLine(final String line) {
		log.println(new StringBuffer("writing line: ").append(line).toString());
		stdin.println(line);
		stdin.flush();
	}

	/** reads a character from the sub program's output stream */
	public int read() {
		return read(stdout, StdoutPrefix);
	}

	/** reads a character from the sub program's stderr stream */
	public int readStderr() {
		return read(stderr, StderrPrefix);
	}

	/**
	 * reads a line of text from the sub program's output stream, WITHOUT
	 * LINE_SEPARATOR
	 */
	public String readLine() {
		return readLine(stdout, StdoutPrefix + LinePrefix);
	}

	/**
	 * reads a line of text from the sub program's stderr stream, WITHOUT
	 * LINE_SEPARATOR
	 */
	public String readStderrLine() {
		return readLine(stderr, StderrPrefix + LinePrefix);
	}

	/**
	 * closes the subprogram, i/o streams, and waits for the results.
	 */
	public void close() {
		if (!closed) {
			startRead();
			try {
				program.waitFor();
				logFinalOutput("stderr", program.getStderrString());
				logFinalOutput("stdout", program.getStdoutString());
			} catch (final Throwable e) {
				log.print(e);
			} finally {
				try {
					stdout.close();
					stderr.close();
				} catch (final IOException ioe) {
					IgnoredLog.getLog().print(ioe);
				}
				program.close();
				log.println("closed");
			}
		}
		closed = true;
	}

	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} catch (final Throwable t) {
			IgnoredLog.getLog().print(t);
		} finally {
			close();
		}
	}

	/** closes stdin once, before the first read */
	private final void startRead() {
		if (!readStarted) {
			stdin.close();
			readStarted = true;
			log.println("closed stdin");
		}
	}

	private final String readLine(final BufferedReader inStream, final String prefix) {
		String line;

		startRead();

		line = null;
		try {
			line = inStream.readLine();
			if (line != null) {
				log.println(new StringBuffer().append(prefix).append(": ").append(line).toString());
			}
		} catch (final IOException ioe) {
			log.print(ioe);
		}
		return (line);
	}

	private final int read(final BufferedReader inStream, final String logPrefix) {
		final boolean LogEachCharacter = false;
		int c;

		startRead();
		try {
			startRead();
			c = inStream.read();
		} catch (final IOException ioe) {
			log.print(ioe);
			c = -1;
		}
		return (c);
	}

	private final void logFinalOutput(final String label, final String output) {
		if (output.length() > 0) {
			log.println(new StringBuffer("final ").append(label).append(": ").append(output).toString());
		} else {
			log.println(new StringBuffer("no final ").append(label).toString());
		}
	}

	private final void init() {
		readStarted = false;
		closed = false;
	}

	public SubprogramInteraction(final String command) {
		this(Subprogram.commandLineToArgs(command));
	}

	public SubprogramInteraction(final String[] command) {
		init();
		log.println(new StringBuffer("command: ").append(Subprogram.argsToCommandLine(command)).toString());
		actor = new InteractionThread(command);
	}

	class InteractionThread extends Thread {
		String[] command;

		boolean done;

		/** floats errors between threads */
		Throwable error;

		public Throwable getError() {
			return error;
		}

		public void start() {
			try {
				program = new Subprogram(command);
				program.start();

				stdin = new PrintStream(program.getStdin());
				stdout = new BufferedReader(new InputStreamReader(program.getStdout()));
				stderr = new BufferedReader(new InputStreamReader(program.getStderr()));
			} catch (final Throwable e) {
				log.print(e);
				error = e;
			} finally {
				notifyThread();
			}
		}

		public synchronized void waitForThread() {
			try {
				if (!done) {
					super.wait();
				}
			} catch (final InterruptedException ie) {
			}
		}

		public synchronized void notifyThread() {
			super.notify();
			done = true;
		}

		private final void init() {
			done = false;
			error = null;
		}

		public InteractionThread(final String[] command) {
			super();

			init();
			this.command = command;
		}
	}
}
