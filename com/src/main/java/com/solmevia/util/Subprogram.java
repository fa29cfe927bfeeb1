/*
 * Runs external commands as child processes, capturing their stdout and stderr in memory and
 * feeding their stdin from bytes written in advance. Static helpers split and check command lines,
 * join arguments, and find executables on a search path held in one shared static array. An
 * instance is built from a command array; start() resolves the executable and launches the
 * process, and waitFor() starts copier threads and a CommandWaiter that polls them and the process
 * until both finish. stop() cancels any timeout and destroys the process if it is still running,
 * and close() releases the streams. getCommandOutput() runs that whole cycle in one call.
 */
package com.solmevia.util;

import com.valbeza.runtime.Exec;
import com.valbeza.runtime.OS;
import com.valbeza.util.StringConversions;
import com.solmevia.io.ExceptionLog;
import com.solmevia.io.IgnoredLog;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.io.StreamCopier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Subprogram {

  /**
   * Result code stored when the thread blocked in CommandWaiter.waitFor is interrupted.
   */
  public static final int InterruptedResultCode = -1;

  /**
   * Result code stored by waitFor when it catches ThreadDeath, just before stopping the command
   * and rethrowing.
   */
  public static final int ThreadDeathResultCode = -2;

  /**
   * Characters that isValidCommandChar rejects in unquoted arguments; outside Windows each is
   * allowed right after a backslash.
   */
  public static final String BadCommandCharacters = "<>|&`";

  private static final char Backslash = '\\';

  /**
   * Poll interval in milliseconds for the waiter loops, and the pause between checks in
   * CommandWaiter.waitFor.
   */
  private static final int SleepTime = 100;

  /**
   * When true, CommandWaiter checks for the process end only after all three stream copiers are
   * done, so captured output is complete when the result code is read.
   */
  private static final boolean  WaitForStreamsFirst = true;

  private static final boolean  IgnoreThreadDeath = false;

  private static final boolean LogCommandOutput = false;

  /**
   * One log shared by every static helper and instance, so switching its logging off in
   * getCommandOutput affects all of them.
   */
  private static Log log = new LogFile();

  /**
   * Search path set by setSystemPath or addSystemPath; while null, getSystemPath uses the OS path
   * string or the fixed defaults.
   */
  private static String[] systemPath = null;


  /**
   * Stores a copy, so later changes to the caller's array do not change the shared path. A null
   * array throws before the field is assigned; the exception is logged and the previous path
   * stays.
   */
  public static synchronized void setSystemPath( String[] path ) {
    try {
      Subprogram.systemPath = new String[path.length];
      System.arraycopy(path, 0, Subprogram.systemPath, 0, path.length);
      log.println("copied path to system path");
    } catch (Exception e) {
      log.print(e);
    }
  }


  /**
   * Sets the system path with string paths delimited by the
   * system default separator, path.separator.
   */
  public static synchronized void setSystemPath( String path ) {
    Subprogram.systemPath = StringConversions.splitString(path, System.getProperty("path.separator"));
  }


  /**
   * Returns the commands output to stderr and stdout as a String, or null on error.
   */
  public static String getCommandOutput( String commandLine ) {
    // An invalid command line throws IllegalArgumentException from commandLineToArgs before any
    // process exists, instead of returning null.
    return getCommandOutput(commandLineToArgs(commandLine), null);
  }

  /**
   * Returns the commands output to stderr and stdout as a String, or null on error.
   */
  public static String getCommandOutput( String[] command ) {
    return getCommandOutput(command, null);
  }

  /**
   * Returns the commands output to stderr and stdout as a String, or null on error.
   */
  public static String getCommandOutput( String[] command, String[] environmentVariables ) {

    String output = null;

    Subprogram subprogram = new Subprogram(command, environmentVariables);
    try {
      // Logging is turned off for the run so the captured command is not logged, and the saved
      // flag is put back afterwards.
      boolean logging = subprogram.getLog().isLogging();
      subprogram.getLog().setLogging(false);
      subprogram.run();
      // stderr text comes first, then stdout, so the two are not interleaved in the order written;
      // for example "err\n" and "out\n" give "err\nout\n".
      output = (new StringBuffer(subprogram.getStderrString()).append(subprogram.getStdoutString())).toString();
      subprogram.getLog().setLogging(logging);

    } catch (Throwable t) {
      // Any failure, such as FileNotFoundException from start when the executable is not on the
      // path, leaves output null, which is how callers see an error.
      IgnoredLog.getLog().print(t);
    } finally {
      // Runs on both paths, closing the streams and destroying the process if one was started.
      subprogram.close();
    }

    return output;
  }

  /**
   * Runs the command line with command.com, falling back to CMD.exe.
   */
  public static synchronized String getMsCommandOutput( String commandLine ) {

    final String OldCommandPrefix = "command.com ";

    final String NewCommandPrefix = "CMD.exe ";

    final String CommandFlags = "/c ";

    // First try "command.com"
    String command = OldCommandPrefix + CommandFlags + commandLine;
    // The whole line, commandLine included, goes through commandLineToArgs, so an unquoted pipe or
    // redirect character throws IllegalArgumentException rather than reaching the shell.
    String output = getCommandOutput(command);

    // Only null, meaning the first run failed, triggers the CMD.exe attempt; an empty string from
    // a run that completed does not.
    if (output == null) {
      // Then try "CMD.exe"
      command = NewCommandPrefix + CommandFlags + commandLine;
      output = getCommandOutput(command);
    }

    return output;
  }


  public static String[] getSystemPath() {

    // The defaults are computed first and kept only when no path was stored and the OS gives no
    // path string.
    String result[] = getDefaultSystemPath();

    if (Subprogram.systemPath == null) {
      log.println("getting system path from OS");
      String pathString = Environment.getSystemPath();
      log.println("path string is " + pathString);
      if (pathString != null) {
        result = StringConversions.splitString( pathString, System.getProperty("path.separator") );
      }
    }
    else {
      // Returns the stored array itself, so a caller that changes its elements changes the shared
      // path.
      result = Subprogram.systemPath;
    }

    log.println("system path: " + result.toString());

    return result;
  }


  public static String[] getDefaultSystemPath() {

    String result[] = null;

    // The fixed fallback directories depend only on OS.isWindows.
    if ( OS.isWindows() ) {
      result =
          new String[] {"C:\\Windows",
                        "C:\\Windows\\System",
                        "C:\\Windows\\System32"};
    } else {
      result =
          new String[] {"/bin",
                        "/sbin",
                        "/usr/bin",
                        "/usr/sbin",
                        "/usr/local/bin",
                        "/usr/local/sbin"};
    }

    return result;
  }


  public static String[] getEnvironment() throws IOException { return Environment.getEnvironmentArray(); }


  public static String getEnvironmentValue( final String var ) throws IOException {

    String value = null;
    String prefix;
    String envVars[] = Subprogram.getEnvironment();

    // A null or empty environment returns null without scanning.
    if ( (envVars != null) && (envVars.length > 0) ) {
      // The prefix includes '=', so var "HOME" matches "HOME=/root" giving "/root", but not
      // "HOMEDIR=x". Matching is case-sensitive.
      prefix = var + '=';
      // The loop stops at the first match; an entry "X=" gives "", which is non-null and also ends
      // the search.
      for ( int i = 0; (i < envVars.length) && (value == null); i++ ) {
        if ( envVars[i].startsWith(prefix) ) {
          value = envVars[i].substring(prefix.length());
        }
      }
    }

    return value;
  }


  public static String getExecutablePathname( final String executableName ) throws IOException {
    return getExecutablePathname(executableName, getSystemPath());
  }


  public static String getExecutablePathname( final String executableName, final String[] path ) {

    boolean isWindows = OS.isWindows();
    String pathname = null;
    File executable;
    String name = executableName;

    // On Windows ".exe" is added unless the name already ends with it in any case: "java" becomes
    // "java.exe", "Tool.EXE" stays unchanged.
    if (isWindows) {
      if (!name.toLowerCase().endsWith(".exe")) {
        name = name + ".exe";
      }
    }

    // Path entries are tried in order and the first existing file wins; null is returned when no
    // entry has the file.
    for (int i = 0; (i < path.length) && (pathname == null); i++) {
      executable = new File(path[i], name);
      if (executable.exists()) {
        pathname = executable.getPath();
      }
    }

    return pathname;
  }


  public static boolean isValidCommandLine( String commandLine ) {

    boolean isValid = true;
    String[] args;

    log.println("validating: " + commandLine);
    // Quotes are kept in the split so that isValidCommandArgument can recognise quoted arguments
    // and skip checking their contents; checking stops at the first invalid argument.
    args = commandLineToArgs(commandLine, false);
    for (int i=0; isValid && i<args.length; i++) {
      isValid = Subprogram.isValidCommandArgument(args[i]);
    }

    return isValid;
  }


  public static String argsToCommandLine( String[] args ) {
    String commandLine;
    String arg;

    commandLine = "";
    for (int i=0; i<args.length; i++) {
      arg = args[i];
      // Empty arguments are dropped, and only arguments containing a space are quoted; {"ls", "",
      // "my dir"} gives ls "my dir".
      if (arg.length() > 0) {
        if (commandLine.length() > 0) {
          commandLine += ' ';
        }
        if (arg.indexOf(' ') >= 0) {
          arg = quoteArg(arg);
        }
        commandLine += arg;
      }
    }

    return commandLine;
  }


  public static String quoteArg( String arg ) {
    String quotedArg;

    // The argument must be non-empty, since isQuoted reads its first character.
    if (Subprogram.isQuoted(arg)) {
      quotedArg = arg;
    }
    else {
      String quote;
      // Double quotes are used unless the text already holds one, then single quotes: say "hi"
      // becomes 'say "hi"'.
      if (arg.indexOf('"') >= 0) {
        quote = "'";
      }
      else {
        quote = "\"";
      }
      quotedArg = quote + arg + quote;
    }

    return quotedArg;
  }


  public static String[] addArg( String[] args, String newArg ) {

    // Returns a new array one longer, leaving the input array unchanged.
    String[] newArgs = new String[args.length + 1];

    System.arraycopy(args, 0, newArgs, 0, args.length);

    newArgs[args.length] = newArg;

    return newArgs;
  }


  public static String[] addArgs( String[] firstArgs, String[] secondArgs ) {
    String[] newArgs;

    // The result holds firstArgs followed by secondArgs; neither input is changed.
    newArgs = new String[firstArgs.length + secondArgs.length];

    System.arraycopy(firstArgs, 0, newArgs, 0, firstArgs.length);
    System.arraycopy(secondArgs, 0, newArgs, firstArgs.length, secondArgs.length);

    return newArgs;
  }


  public static synchronized byte[] addBytes( byte[] firstBytes, byte[] secondBytes ) {
    byte[] newBytes;

    // The result holds firstBytes followed by secondBytes in a new array.
    newBytes = new byte[firstBytes.length + secondBytes.length];

    System.arraycopy(firstBytes, 0, newBytes, 0, firstBytes.length);
    System.arraycopy(secondBytes, 0, newBytes, firstBytes.length, secondBytes.length);

    return newBytes;
  }


  /**
   * @throws IllegalArgumentException if the command line is invalid or cannot be split
   */
  public static String[] commandLineToArgs( String commandLine )
      throws IllegalArgumentException {

    // Validation uses the private splitter with quotes kept, while the returned arguments come
    // from Exec.getCommandAsStringArray. Any exception from that call is logged and rethrown as
    // IllegalArgumentException carrying its message.
    if (!isValidCommandLine(commandLine)) {
      throw new IllegalArgumentException("invalid command line: " + commandLine);
    }

    try {
      return Exec.getCommandAsStringArray(commandLine);
    }
    catch (Exception e) {
      log.print(e);
      throw new IllegalArgumentException(e.getMessage());
    }
  }


  public static void main( String[] args ) {
    // The program arguments are the command to run, such as "ls ." in the usage note.
    testSubprogram(args);
  }


  public static synchronized void addSystemPath( String str ) throws IllegalArgumentException {
    String[] origPath;
    String[] newPath;

    // A null string is rejected before the shared path is touched.
    if (str == null) {
      throw new IllegalArgumentException("Attempted to add null path to system path");
    }

    log.println("adding to system path: " + str);
    newPath = StringConversions.splitString(str, System.getProperty("path.separator"));
    log.println("split path");

    // With no stored path, the current OS or default path is taken first and the new entries are
    // appended, so they are searched last: {"/bin"} plus "/opt/x" gives {"/bin", "/opt/x"}.
    if (systemPath == null) {
      log.println("getting system path");
      origPath = getSystemPath();
      if (origPath == null) {
        systemPath = newPath;
        log.println("unable to get system path");
      }
      else {
        log.println("adding split new path");
        systemPath = addArgs(origPath, newPath);
      }
      log.println("system path: " + systemPath.toString());
    }
    else {
      log.println("adding split new path");
      systemPath = addArgs(systemPath, newPath);
    }

    log.println("new system path: " + systemPath.toString());

    return;
  }


  public static boolean isValidCommandArgument( String arg ) {

    char argChar;
    char prevChar;
    boolean isValid = true;
    boolean isWindows = OS.isWindows();

    log.println("validating: " + arg);
    // Empty and quoted arguments pass without any character check.
    if (arg.length() > 0) {
      if (!isQuoted(arg)) {
        char firstChar = arg.charAt(0);
        // An unquoted argument starting with '<' or '>' is rejected at once.
        if ((firstChar == '<') || (firstChar == '>')) {
          isValid = false;
        }
        else {
          // prevChar starts as a space so the first character never counts as escaped.
          prevChar = ' ';
          for (int i=0; isValid && (i<arg.length()); i++) {
            argChar = arg.charAt(i);
            // On Windows every bad character fails; elsewhere one directly after a backslash
            // passes, so "a\|b" is valid and "a|b" is not.
            if (isWindows) {
              isValid = isValidCommandChar(argChar);
            }
            else {
              if ((prevChar != Backslash) && !isValidCommandChar(argChar)) {
                isValid = false;
              }
            }
            prevChar = argChar;
          }
        }
      }
    }

    return isValid;
  }


  public static boolean isQuoted( String arg ) {

    char firstChar = arg.charAt(0);

    // True only when the first character is a single or double quote and the last character is the
    // same one; a lone quote character also counts as quoted.
    return ((firstChar == '"') ||
            (firstChar == '\''))
        &&
               (firstChar == arg.charAt(arg.length() - 1));
  }


  /**
   * Checks one character against BadCommandCharacters.
   */
  private static final boolean isValidCommandChar( char ch ) {
    return (BadCommandCharacters.indexOf(ch) < 0);
  }


  private static final boolean isValidFilenameChar( char ch ) {
    final String BadFilenameChars = Backslash+"/:*?\"<>|";
    return (BadFilenameChars.indexOf(ch) < 0);
  }


  /**
   * Reads lines from standard input until an empty line or end of input and prints each argument
   * the public splitter returns, one per line, to standard error.
   */
  private static final void testCommandLineToArgs() {

    try {

      String s;
      String[] sArgs;
      BufferedReader in;

      System.err.println("Testing commandLineToArgs. Enter lines, empty line to quit.");
      in = new BufferedReader(new InputStreamReader(System.in));
      s = in.readLine();
      while ((s != null) && (s.length() > 0)) {
        sArgs = commandLineToArgs(s);
        for (int i=0; i<sArgs.length; i++) {
          System.err.println(sArgs[i]);
        }
        s = in.readLine();
      }

      in.close();
    }
    catch (Throwable t) {
      t.printStackTrace();
    }

  }


  /**
   * Usage: java com.solmevia.util.Subprogram ls .
   */
  private static final synchronized void testSubprogram( String[] command ) {

    try {

    Subprogram subprogram;

    subprogram = new Subprogram(command);

    if (command.length > 0) {

      System.err.println("Testing Subprogram. Running " + command[0] + "...");
      subprogram.start();
      new StreamCopier(System.in, subprogram.getStdin()).start();
      StreamCopier stdout = new StreamCopier(subprogram.getStdout(), System.out);
      stdout.start();
      StreamCopier stderr = new StreamCopier(subprogram.getStderr(), System.err);
      stderr.start();

      // Waiting for the process and then joining both output copiers lets the last output drain to
      // the console before close destroys the streams.
      subprogram.getProcess().waitFor();
      stdout.join();
      stderr.join();
      subprogram.close();

    }
    else {
      System.err.println("usage: java " + subprogram.getClass().getName() + " <command line>");
    }

    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }


  /**
   * Splits a command line into arguments at spaces, keeping text inside
   * single or double quotes together. Outside Windows, a backslash escapes
   * the following character. If removeQuotes is true, the quotes and the
   * escaping backslashes are dropped from the arguments.
   *
   * @throws IllegalArgumentException
   */
  private static final String[] commandLineToArgs( String commandLine, boolean removeQuotes )
      throws IllegalArgumentException {
    List argList;
    char c;
    char stopChar;
    StringBuffer arg;
    boolean inQuotedArg;
    String[] args;
    String[] StringArrayType = new String[0];
    final boolean isWindows = OS.isWindows();

    // inQuotedArg is true while any argument is being built, not only quoted ones; stopChar is
    // what ends it, a space for a plain word or the opening quote for a quoted one.
    inQuotedArg = false;
    stopChar = ' ';
    args = null;
    argList = new Vector();
    arg = new StringBuffer();
    log.println("s: "+commandLine);

    for (int i=0; i<commandLine.length(); i++) {
      c = commandLine.charAt(i);
      // On Windows backslashes are path separators, so they are not treated as escapes.
      if ((c == '\\') && !isWindows) {
        i++;
        if (i < commandLine.length()) {
          c = commandLine.charAt(i);
          if (isWindows && isValidFilenameChar(c)) {
            arg.append('\\');
          }
          else {
            // Keep the escaping backslash unless escapes are being removed.
            if (!removeQuotes) {
              arg.append('\\');
            }
          }
          arg.append(c);
        }
      }
      if (inQuotedArg) {
        // The ending character is appended when removeQuotes is false; for a quoted argument that
        // is the closing quote, and for a plain word it is the space.
        if (c == stopChar) {
          if (!removeQuotes) {
            arg.append(c);
          }
          addArg(argList, arg.toString());
          arg.setLength(0);
          inQuotedArg = false;
        }
        else {
          arg.append(c);
        }
      }
      else {
        // Outside an argument spaces are skipped, so runs of spaces give no empty arguments. An
        // opening quote becomes stopChar, so `"a b"` stays one argument.
        if (c != ' ') {
          if ((c == '"')
              || (c == '\'')
              ) {
            if (!removeQuotes) {
              arg.append(c);
            }
            stopChar = c;
          }
          else {
            arg.append(c);
            stopChar = ' ';
          }
          inQuotedArg = true;
        }
      }
    }
    // Text left at the end becomes the last argument, so an unclosed quote still yields an
    // argument rather than an error.
    if ( arg.length() > 0 ) {
      addArg(argList, arg.toString());
    }
    // Passing a typed empty array makes toArray return a String[] that can be cast.
    args = (String[]) argList.toArray(StringArrayType);
    return args;
  }


  private static final void addArg( List argList, String arg ) {
    log.println("arg: " + arg);
    argList.add(arg);
  }


  public synchronized void setTimeout( final long ms ) {
    log.println("setting timeout to " + ms);
    // The CommandTimer schedules itself on creation, so the delay counts from this call, not from
    // start(); when it fires it calls stop(). A negative ms makes Timer.schedule throw
    // IllegalArgumentException.
    commandTimer = new CommandTimer(this, ms);
  }


  /**
   * The three process streams stay null until start() sets them.
   */
  public synchronized BufferedOutputStream getStdin() { return processStdin; }


  public synchronized BufferedInputStream getStdout() { return processStdout; }


  public synchronized BufferedInputStream getStderr() { return processStderr; }


  /**
   * The buffer is filled by the stdout copier during waitFor; toString decodes it with the
   * platform default charset.
   */
  public synchronized String getStdoutString() { return stdout.toString(); }


  public synchronized ByteArrayOutputStream getStdoutByteArrayOutputStream() { return stdout; }


  public synchronized byte[] getStdoutByteArray() { return stdout.toByteArray(); }


  public synchronized String getStderrString() { return stderr.toString(); }


  public synchronized ByteArrayOutputStream getStderrByteArrayOutputStream() { return stderr; }


  public synchronized byte[] getStderrByteArray() { return stderr.toByteArray(); }


  /**
   * After start, element 0 holds the resolved pathname, so the text differs from the original
   * command name.
   */
  public String getCommandLine() { return argsToCommandLine(command); }


  public synchronized Process getProcess() { return process; }


  public synchronized int getResultCode() { return resultCode; }


  /**
   * False before waitFor creates the CommandWaiter.
   */
  public boolean isDone() { return ((commandWaiter != null) && commandWaiter.isDone()); }


  public void close() {

    try {

    // Only processStdin is tested because start sets all six process streams together.
    if (processStdin != null) {
      processStdin.close();
      processStdout.close();
      processStderr.close();
      rawProcessStdin.close();
      rawProcessStdout.close();
      rawProcessStderr.close();
    }
    if (stdin != null) {
      stdin.close();
      // The buffers are reset, discarding captured output, so read it before closing.
      stdout.reset();
      stdout.close();
      stderr.reset();
      stderr.close();
    }
    if (process != null) {
      process.destroy();
    }

    } catch (Throwable t) {
      log.println("Warning: close() not completed");
      ExceptionLog.getLog().print(t);
      log.print(t);
    }
  }


  public synchronized void write( String str ) {
    byte[] bytes;

    // Encoded with the platform default charset.
    bytes = str.getBytes();

    write(bytes);
  }


  public synchronized void write( byte[] bytes ) {

    if (bytes == null) {
      log.println("bytes to write a null");
    }
    else if (bytes.length <= 0) {
      log.println("bytes length is 0 or less");
    }
    else if (processStdin == null) {
      int oldLength;
      byte[] oldBytes;
      byte[] newBytes;

      oldLength = stdin.available();
      oldBytes = new byte[oldLength];
      stdin.read(oldBytes, 0, oldLength);
      newBytes = addBytes(oldBytes, bytes);
      try {
        stdin.close();
      } catch (IOException ioe) {
        IgnoredLog.getLog().print(ioe);
      }
      stdin = new ByteArrayInputStream(newBytes);
    }
    else {
      try {
        // After start, bytes go to the buffered process stdin and are not flushed here; they reach
        // the process ahead of any buffered stdin bytes that waitFor copies later.
        processStdin.write(bytes);
      }
      catch (IOException e) {
        log.print(e);
      }
    }
  }


  /** @throws FileNotFoundException */
  public synchronized void run() throws FileNotFoundException, IOException {

    // Both calls hold this instance's lock, so other threads calling the synchronized getters
    // block until the command ends; stop() is not synchronized, so the timer can still reach it.
    start();
    waitFor();
  }


  /** @throws FileNotFoundException */
  public synchronized void start() throws FileNotFoundException, IOException {

    log("started");
    String commandName = command[0];
    log.println("command[0]: " + command[0]);
    // Only a name with no file separator is looked up on the search path; "ls" may become
    // "/bin/ls", while "./tool" is used as given.
    if ((commandName != null)
        && (commandName.indexOf(System.getProperty("file.separator")) < 0) ) {
      command[0] = getExecutablePathname(commandName);
      log.println("command pathname: " + command[0]);
    }
    if (environment != null) {
      log.println("adding to environment: " + argsToCommandLine(environment));
      // Inherited variables come first and the given ones after; with environment null, exec lets
      // the child inherit this process's environment.
      environment = addArgs(getEnvironment(), environment);
    }
    // A name not found on the path leaves command[0] null, which is reported here before exec is
    // tried.
    if (command[0] == null) {
      throw new FileNotFoundException("command " + commandName + " not found in path");
    }
    process = Runtime.getRuntime().exec(command, environment);
    rawProcessStdin = getProcess().getOutputStream();
    processStdin = new BufferedOutputStream(rawProcessStdin);
    rawProcessStdout = getProcess().getInputStream();
    processStdout = new BufferedInputStream(rawProcessStdout);
    rawProcessStderr = getProcess().getErrorStream();
    processStderr = new BufferedInputStream(rawProcessStderr);

    // Started here so that the CommandWaiter created in waitFor can poll it.
    processWaiter = new ProcessWaiter(process);
    processWaiter.start();
  }


  public synchronized int waitFor() {

    StreamCopier stdinCopier;
    StreamCopier stdoutCopier;
    StreamCopier stderrCopier;

    log.println("waiting for process");

    // Requires start() to have run, since the copiers read and write the process streams; the
    // stdin copier sends the bytes collected by write() before start.
    stdinCopier = new StreamCopier(stdin, processStdin);
    stdinCopier.start();
    stdoutCopier = new StreamCopier(processStdout, stdout);
    stdoutCopier.start();
    stderrCopier = new StreamCopier(processStderr, stderr);
    stderrCopier.start();
    commandWaiter =
               new CommandWaiter(this,
                                 processWaiter,
                                 stdinCopier,
                                 stdoutCopier,
                                 stderrCopier);
    commandWaiter.start();
    ThreadDeath savedTde = null;
    try {
    // Blocks until the CommandWaiter sets done; a non-zero result only logs a stack trace here.
    resultCode = commandWaiter.waitFor();
    if(resultCode != 0) {
       log.printStackTrace();
    }
    } catch ( ThreadDeath tde ) {
      // We deal with ThreadDeath gracefully by trying to shut things down, but we still
      // re-throw the exception to propogate the standard semantics.
      savedTde = tde;
      resultCode = ThreadDeathResultCode;
    } catch (Throwable t) {
      // Other failures are logged and resultCode keeps its earlier value, 0 if never set.
      log.print(t);
    } finally {
      // stop() runs on every path, so the timer is canceled even when waiting fails.
      stop();
      if ( savedTde != null ) {
        throw savedTde;
      }
    }

    return getResultCode();
  }


  public void stop() {

    // The timer is canceled first so a timeout cannot fire after the command has ended.
    if ((commandTimer != null) && !commandTimer.isCanceled()) {
      commandTimer.cancel();
    }
    // After a normal waitFor the waiter is already done, so only the timer is canceled; the
    // destroy path runs when stop is reached first, as when the timeout fires.
    if (isDone()) {
      log("stopped, but already done");
    }
    else {

      log("stopped");

      if (process == null) {
        log.println("Subprogram has null process");
      }
      else {

        // See ThreadDeath catch in waitFor(). We generally just want to throw it after
        // cleaning up the subprogram, to avoid unintended side effects of ignoring it.
        ThreadDeath savedTde = null;

        // commandWaiter should already be done, but call this just to be sure.
        commandWaiter.setDone(true);
        commandWaiter.stopNow();
        log.println("command done. result code: " + resultCode);

        if (getResultCode() != 0) {
          log.println("exited with result " + getResultCode());
        }
        if (stderr.toString().length() > 0) {
          log.println("stderr: " + stderr.toString());
        }
        if (stdout.toString().length() > 0) {
          log.println("stdout: " + stdout.toString());
        }

        try {
          // exitValue throws IllegalThreadStateException while the process still runs, and that
          // case is the signal to destroy it.
          int exitValue = process.exitValue();
          log.println("Process exit value: " + exitValue);
        }
        catch (IllegalThreadStateException itse) {
          log.println("Destroying process.");
          process.destroy();
        }

        log.println("ended process");


        if ( savedTde != null ) {
          throw savedTde;
        }
      }
    }
  }


  /**
   * Returns the shared static log, not one per instance.
   */
  protected Log getLog() { return log; }


  protected void finalize() throws Throwable {

    try {
      super.finalize();
    } catch (Throwable t) {
      IgnoredLog.getLog().print(t);
    } finally {
      // close() runs in the finally block, so streams are released even if the superclass
      // finalizer throws.
      close();
    }
  }


  private final void log( String msg ) {
    // Each message is prefixed with the current command line so entries from different commands
    // can be told apart.
    getLog().println("command '" + getCommandLine() + "' " + msg);
  }


  private final void initialize() {

    command = null;
    environment = null;
    // stdin starts as an empty buffer so the stdin copier in waitFor has a source even when
    // nothing was written.
    stdin = new ByteArrayInputStream(new byte[0]);
    stdout = new ByteArrayOutputStream();
    stderr = new ByteArrayOutputStream();
  }


  /**
   * Copied from the caller in the constructor; start() replaces element 0 with the resolved
   * pathname.
   */
  private String[] command;

  private String[] environment;

  /**
   * Bytes queued by write() before start; replaced by a new stream on each such write.
   */
  private ByteArrayInputStream stdin;

  private ByteArrayOutputStream stdout;

  private ByteArrayOutputStream stderr;

  private BufferedOutputStream processStdin;

  private BufferedInputStream processStdout;

  private BufferedInputStream processStderr;

  /**
   * The raw process streams are kept so close() can close them after their buffered wrappers.
   */
  private OutputStream rawProcessStdin;

  private InputStream rawProcessStdout;

  private InputStream rawProcessStderr;

  private Process process;

  private ProcessWaiter processWaiter;

  private CommandWaiter commandWaiter;

  private CommandTimer commandTimer;

  /**
   * 0 until waitFor stores the waiter's result, InterruptedResultCode or ThreadDeathResultCode.
   */
  private int resultCode;


  /** @throws IllegalArgumentException */
  public Subprogram( String commandLine )
                throws IllegalArgumentException {
    this(commandLineToArgs(commandLine), null);
  }


  public Subprogram( String[] command ) {
    this(command, null);
  }


  public Subprogram( String[] command, String[] environment ) {

    initialize();

    // Both arrays are copied so later changes by the caller do not reach the running command;
    // start() needs at least one element in command.
    this.command = new String[command.length];
    System.arraycopy(command, 0, this.command, 0, command.length);
    if (environment != null) {
      this.environment = new String[environment.length];
      System.arraycopy(environment, 0, this.environment, 0, environment.length);
    }
  }



  /**
   * A one-shot task that owns its own Timer thread and calls stop() on the subprogram when the
   * delay ends.
   */
  class CommandTimer extends TimerTask {

    private Subprogram subprogram;

    private Timer timer;

    private boolean canceled;


    public boolean isCanceled() { return canceled; }


    public void run() {
      subprogram.log("timed out");
      subprogram.stop();
    }


    /**
     * Canceling the whole Timer ends its thread as well as this task, and the flag lets stop()
     * skip a second cancel.
     */
    public boolean cancel() {
      subprogram.log("timer canceled");
      timer.cancel();
      canceled = true;
      return super.cancel();
    }


    private final void initialize() { canceled = false; }


    public CommandTimer( Subprogram subprogram, long time ) {

      initialize();

      this.subprogram = subprogram;
      this.timer = new Timer();
      timer.schedule(this, time);
    }
  }



  /**
   * Thread that decides when the command is finished, first waiting for the stream copiers and
   * then for the process, and holds the final result code.
   */
  class CommandWaiter extends Thread {

    Subprogram subprogram;

    ProcessWaiter processWaiter;

    StreamWaiter streamWaiter;

    int resultCode;

    /**
     * Volatile because it is set on this thread and read by waitFor and stop on other threads.
     */
    volatile boolean done;


    public void run() {
      boolean streamDone;

      // With WaitForStreamsFirst true, streamDone starts false, so the process is checked only
      // after the StreamWaiter reports all copiers done.
      streamDone = !WaitForStreamsFirst;
      log.println("started waiting for streams and command");
      while (!done) {
        try {
          boolean processDone = false;
          if (streamDone) {
            processDone = processWaiter.isDone();
            log.println("done waiting for command: " + processDone);
          }
          else if (streamWaiter.isDone()) {
            streamDone = true;
            log.println("done waiting for streams; still waiting for command.");
          }
          if (processDone) {
            // The result code is set before done, as waitFor() returns it once done.
            resultCode = processWaiter.getResultCode();
            log.println("done waiting for command. result code: " + resultCode);
            done = true;
          }
          else {
            Thread.sleep(SleepTime);
          }
        } catch (Throwable t) {
          if ( t instanceof ThreadDeath ) {
            throw (ThreadDeath) t;
          } else {
            ExceptionLog.getLog().print(t);
            log.print(t);
          }
        }
      }
    }


    /**
     * Joins the process waiter, then sleeps in a loop until run() sets done; if the calling thread
     * is interrupted the result becomes InterruptedResultCode.
     */
    public int waitFor() {
      while (!done) {
        try {
          processWaiter.join();
          Thread.sleep(SleepTime);
        }
        catch (InterruptedException ie) {
          log.print(ie);
          resultCode = InterruptedResultCode;
          done = true;
        }
      }

      return resultCode;
    }


    public void stopNow() {

      boolean UseInterruptToStop = true;
      ThreadDeath savedTde = null;

      // Interrupting breaks the waiter out of its sleep; a thread that has already ended is only
      // logged.
      if (isAlive()) {

        // The waiter is interrupted rather than stopped.
        if (this.isInterrupted()) {
          subprogram.log("already interrupted command waiter");
        } else {
          subprogram.log("interrupting command waiter");
          this.interrupt();
        }

        if ( savedTde != null ) {
          throw savedTde;
        }
      }
      else {
         subprogram.log("already stopped command waiter");
      }
    }


    /**
     * Passes the flag on to processWaiter and streamWaiter so their loops end too.
     */
    void setDone( boolean done ) {
      this.done = done;
      if (processWaiter != null) {
        processWaiter.setDone(done);
      }
      if (streamWaiter != null) {
        streamWaiter.setDone(done);
      }
    }


    boolean isDone() { return done; }


    private final void initialize() { done = false; }


    public CommandWaiter( Subprogram subprogram,
                          ProcessWaiter processWaiter,
                          StreamCopier stdinCopier,
                          StreamCopier stdoutCopier,
                          StreamCopier stderrCopier ) {

      initialize();

      this.subprogram = subprogram;
      this.processWaiter = processWaiter;
      this.streamWaiter = new StreamWaiter(stdinCopier,
                                           stdoutCopier,
                                           stderrCopier);
      // The StreamWaiter starts here, while this thread is started later by Subprogram.waitFor.
      this.streamWaiter.start();
    }
  }



  /**
   * Thread that polls the three stream copiers every SleepTime milliseconds until all of them
   * report done.
   */
  class StreamWaiter extends Thread {

    StreamCopier stdinCopier;

    StreamCopier stdoutCopier;

    StreamCopier stderrCopier;

    boolean done;


    public void run() {
      log.println("started waiting for eof on streams");
      while (!done) {
        try {
          if (stdinCopier.isDone()
              && stdoutCopier.isDone()
              && stderrCopier.isDone()) {
            done = true;
          }
          else {
            Thread.sleep(SleepTime);
          }
        }
        catch (Throwable t) {
          // Errors, including interruptions of the sleep, are logged and polling continues until
          // done is set.
          log.print(t);
        }
      }
      log.println("done waiting for eof on streams");
    }


    void setDone( boolean done ) { this.done = done; }


    boolean isDone() { return done; }


    private final void initialize() { done = false; }


    public StreamWaiter( StreamCopier stdinCopier,
                         StreamCopier stdoutCopier,
                         StreamCopier stderrCopier ) {

      initialize();

      this.stdinCopier = stdinCopier;
      this.stdoutCopier = stdoutCopier;
      this.stderrCopier = stderrCopier;
    }
  }



}
