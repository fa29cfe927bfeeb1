/*
 * Copies a log file line by line into a target directory, replacing sensitive text in each line
 * with a fixed marker. Each line first runs through a chain of classifying filters that share the
 * instance flag filteredLine. The first filter that claims the line sets the flag, and later
 * filters in the chain are skipped. Lines with no leading timestamp that match no known form are
 * replaced whole. After the chain, every line goes through the option, user name, email, server
 * name and IP address filters whatever the flag says. The constructor fills static filter lists,
 * so all instances share the lists from the latest construction.
 */
package com.solmevia.envelopes.control;

import com.valbeza.lang.TimeSharer;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does the actual work of anonymizing a log file.  In general this involves looking for things that match
 * {@link AnonymizeFilters} or specific filter patterns set up in this class.  It looks through the log
 * file a line at a time and decides for each line which text is kept and which is anonymized.
 */

public class AnonymizeLog implements ControlConstants {
   
	// ************************************************************************
	// Private Constants
	// ************************************************************************
	// Strings
	private static final String AnonymizedData = "[anonymized]";
	/**
	 * Marks the end of a header key in filterHeaders and separates fields in filterOtherInfo.
	 */
	private static final String Colon = ":";
	/**
	 * A line that is just a period ends a message body in the mail protocols, so such a line is
	 * kept as is.
	 */
	private static final String EndMessage = ".";
	
	// Logging
	private static final Log log = new LogFile();
	
	// Patterns
	private static final Pattern DatePattern = Pattern.compile("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}.*");
	/**
	 * Matches a three digit reply code at the start of the text, followed by a space or hyphen, as
	 * in "250 OK" or "250-SIZE". The code is kept and the remainder goes to filterStatusCodes.
	 */
	private static final Pattern StatusCodePattern = Pattern.compile("^\\d\\d\\d( |-)");
	/**
	 * Runs of letters, digits, dots, hyphens and underscores on both sides of an @.
	 * filterAddresses replaces only the first match in a line.
	 */
	private static final Pattern EmailAddressPattern = Pattern.compile("\\b(\\p{Alnum}|\\.|-|_)+@(\\p{Alnum}|\\.|-|_)+\\b");
	/**
	 * Matches four dot-separated digit groups only between "[", "(", "/" or ": " and "]", ")", "/"
	 * or ": ". The lookarounds keep those delimiters out of the match, so only the numbers are
	 * replaced. A group may have any number of digits.
	 */
	private static final Pattern IpAddressPattern = Pattern.compile("(?<=\\[|\\(|/|: )\\d+\\.\\d+\\.\\d+\\.\\d+(?=\\]|\\)|/|: )");
	
	// Prefixes
	private static final Pattern NetPlugReadPattern = Pattern.compile("com\\.solmevia\\.net\\.Plug\\.readLine \\d+: < ");
	/**
	 * The "< " and "> " after the numeric field tell reads from writes. The text after the match
	 * goes to filterReadLines or filterWriteLines.
	 */
	private static final Pattern NetPlugWritePattern = Pattern.compile("com\\.solmevia\\.net\\.Plug\\.write \\d+: > ");
	/**
	 * Matches the class name and bracketed text up to "]] ", then the direction marker. Here "POP>
	 * " is the read side and "POP< " the write side.
	 */
	private static final Pattern Pop3ProxyReadPattern = Pattern.compile("net\\.POP3Proxy-(\\p{Alnum}|\\.|-|,|_| )+]] POP> ");
	private static final Pattern Pop3ProxyWritePattern = Pattern.compile("net\\.POP3Proxy-(\\p{Alnum}|\\.|-|,|_| )+]] POP< ");
	/**
	 * Unlike the POP3 patterns, these do not require a hyphen right after the class name.
	 */
	private static final Pattern SmtpProxyReadPattern = Pattern.compile("net\\.SMTPProxy(\\p{Alnum}|\\.|-|,|_| )+]] SMTP> ");
	private static final Pattern SmtpProxyWritePattern = Pattern.compile("net\\.SMTPProxy(\\p{Alnum}|\\.|-|,|_| )+]] SMTP< ");
	/**
	 * Header lines logged under either proxy prefix. The text after the prefix is checked by
	 * filterHeaders.
	 */
	private static final Pattern JavaMailSmtpPattern = Pattern.compile("net\\.SMTPProxy(\\p{Alnum}|\\.|-|,|_| )+]] header: ");
	private static final Pattern JavaMailPop3Pattern = Pattern.compile("net\\.POP3Proxy(\\p{Alnum}|\\.|-|,|_| )+]] header: ");
	/**
	 * Matches a class under the crypto package plus a number and ": ". filterCryptoPackage keeps
	 * this prefix and replaces the rest of the line.
	 */
	private static final Pattern CryptoPackagePattern = Pattern.compile("com\\.solmevia\\.crypto\\.(\\p{Alnum}|\\.|-|_)+ \\d+: ");
	
	// Locale
	private static final Locale UsLocale = new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry()); 
	
	// We filter out the current system user name no matter what it is.
	private static String systemUserName = System.getProperty("user.name");
	
	// Filter lists, set by the constructor
	private static List fullHeaders = null;
	/**
	 * These lists are static, like fullHeaders, so the most recent constructor call decides the
	 * lists every instance uses. Each is null until the first construction.
	 */
	private static List fullJavaMail = null;
	private static List partialJavaMail = null;
	private static List fullReadLine = null;
	private static List partialReadLine = null;
	private static List midWriteStatusMessages = null;
	private static List endWriteStatusMessages = null;
	private static List fullWriteLine = null;
	
	// ************************************************************************
	// Private Variables
	// ************************************************************************
 
	private final Map optionsMap;
	/**
	 * Set true by whichever filter first claims the current line. anonymizeLine clears it per line
	 * and checks it between stages, so one instance must not process two lines at the same time.
	 */
	private boolean filteredLine;
	
	// ************************************************************************
	// Public Methods
	// ************************************************************************
	
	/**
	 * Breaks the anonymization process up into line by line processing and
	 * writes the result to a file of the same name in the given directory.
	 */
	public boolean anonymize(File fromFile, File toDir) {
		// Returns false only when an IOException occurs while opening, reading or closing. The
		// output file takes the input's name inside toDir, and FileOutputStream overwrites an
		// existing file there. Write errors through PrintWriter do not throw, so they do not make
		// the result false.
		boolean ok = true;
		InputStream fIn = null;
		BufferedReader in = null;
		FileOutputStream fOut = null;
		PrintWriter pWriter = null;
		try {
			// The reader decodes with the platform default charset, since no charset is given.
			fIn = new FileInputStream(fromFile);
			in = new BufferedReader(new InputStreamReader(fIn));
			File toFile = new File(toDir, fromFile.getName());
			fOut = new FileOutputStream(toFile);
			pWriter = new PrintWriter(fOut);
			String line = in.readLine();
			while (line != null) {
				// Lines are anonymized independently. The only per-line state, filteredLine, is
				// reset inside anonymizeLine.
				line = anonymizeLine(line);
				pWriter.println(line);
				line = in.readLine();
				
				// Give other threads a chance to run
				TimeSharer.yield();
			}
			ok = true;
		} catch (IOException ioe) {
			ok = false;
			log.print(ioe);
		} finally {
			// Each close has its own try, so a failure closing one stream still lets the others
			// close. Closing the reader or writer also closes the stream it wraps, so the later
			// closes of fIn and fOut act on closed streams.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ioe) {
				log.print(ioe);
			}
			try {
				if (fIn != null) {
					fIn.close();
				}
			} catch (IOException ioe) { 
				log.print(ioe);
			}
			try {
				if (pWriter != null) {
					pWriter.close();
				}
			} catch (Exception ioe) { 
				log.print(ioe);
			}
			try {
				if (fOut != null) {
					fOut.close();
				}
			} catch (IOException ioe) { 
				log.print(ioe);
			}
		}
		return ok;
	}
		
	// ************************************************************************
	// Private Methods
	// ************************************************************************
	
	private final String anonymizeLine(String line) {
		// Order matters here. Each classifying filter runs only while filteredLine is false, so
		// the first one that claims the line decides its form. For example, "2020-01-01 12:00 x
		// debug" passes the timestamp check unclaimed, then becomes "debug [anonymized]" and never
		// reaches the mail filters.
		String newLine = line;
		// Reset
		filteredLine = false;
		newLine = filterNonTimestampedInfo(newLine);
		if (!filteredLine) {
			newLine = filterDebugInfo(newLine);
		}
		if (!filteredLine) {
			newLine = filterCryptoPackage(newLine);
		}
		if (!filteredLine) {
			newLine = filterNetPlugReadInfo(newLine);
		}
		if (!filteredLine) {
			newLine = filterNetPlugWriteInfo(newLine);
		}
		if (!filteredLine) {
			newLine = filterJavaMailInfo(newLine);
		}
		// Saved for last
		if (!filteredLine) {
			newLine = filterOtherInfo(newLine);
		}
		
		// Always filter
		newLine = filterOptionsInfo(newLine);
		newLine = filterUserNames(newLine);
		newLine = filterEmailAddresses(newLine);
		newLine = filterServerNames(newLine);
		newLine = filterAddresses(newLine);
		return newLine;
	}
	
	/**
	 * A line starting "YYYY-MM-DD HH:MM" passes unchanged and unclaimed, so later filters inspect
	 * it. Stack frames, exception text, "nested exception is:" lines, blank lines and lines
	 * starting with a full header are kept and claimed. Any other line becomes just the marker.
	 */
	private final String filterNonTimestampedInfo(String line) {
		String newLine = line;
		boolean lineOk = false;
		Matcher matcher = DatePattern.matcher(newLine);
		if (matcher.matches())
		{
			lineOk = true;
		} else if (newLine.startsWith("\tat ")) {
			lineOk = true;
			filteredLine = true;
		} else if (newLine.matches(".*java.*(Exception|Error|Throwable).*")) {
			lineOk = true;
			filteredLine = true;
		} else if (newLine.matches(" *nested exception is:")) {
			lineOk = true;
			filteredLine = true;
		} else if (newLine.trim().length() <= 0) {
			lineOk = true;
			filteredLine = true;
		} else {
			boolean found = false;
			Iterator iterator = fullHeaders.iterator();
			while (iterator.hasNext() && !found) {
				String startLine = (String)iterator.next();
				if (newLine.startsWith(startLine)) {
					lineOk = true;
					found = true;
					filteredLine = true;
				}
			}
		}
		if (!lineOk) {
			newLine = AnonymizedData;
			filteredLine = true;
		}
		return newLine;
	}
	
	/**
	 * Keeps the prefix through "NNN: " and replaces the rest, so "com.solmevia.crypto.Foo 12: x"
	 * becomes "com.solmevia.crypto.Foo 12: [anonymized]". It does not set filteredLine, so the
	 * later chain filters still run on the result.
	 */
	private final String filterCryptoPackage(String line) {
		String newLine = line;
		Matcher matcher = CryptoPackagePattern.matcher(newLine);
		if (matcher.find()) {
			String startLine = newLine.substring(0, matcher.end());
			newLine = startLine + AnonymizedData;
		}
		return newLine;
	}
	
	/**
	 * Looks for read lines and filters them.
	 */
	private final String filterNetPlugReadInfo(String line) {
		// Keeps the prefix through "< ". filterReadLines rewrites the tail, and it claims any tail
		// that is not empty.
		String newLine = line;
		Matcher matcher = NetPlugReadPattern.matcher(newLine);
		if (matcher.find()) {
			String startLine = newLine.substring(0, matcher.end());
			String endLine = newLine.substring(matcher.end());
			newLine = startLine + filterReadLines(endLine);
		}
		return newLine;
	}
	
	/**
	 * Looks for write lines and filters them.
	 */
	private final String filterNetPlugWriteInfo(String line) {
		// Keeps the prefix through "> ". filterWriteLines decides the tail the same way.
		String newLine = line;
		Matcher writeMatcher = NetPlugWritePattern.matcher(newLine);
		if (writeMatcher.find()) {
			String startLine = newLine.substring(0, writeMatcher.end());
			String endLine = newLine.substring(writeMatcher.end());
			newLine = startLine + filterWriteLines(endLine);
		}
		return newLine;
	}
	
	/**
	 * The kept prefix is never empty, so when filterHeaders leaves the tail unclaimed, the whole
	 * line, prefix included, becomes the marker.
	 */
	private final String filterJavaMailInfo(String line) {
		String newLine = line;
		Matcher matcher = JavaMailSmtpPattern.matcher(newLine);
		if (matcher.find()) {
			String startLine = newLine.substring(0, matcher.end());
			String endLine = newLine.substring(matcher.end());
			newLine = startLine + filterHeaders(endLine);
			if (!filteredLine && newLine.length() > 0) {
				newLine = AnonymizedData;
				filteredLine = true;
			}
		}
		// Each remaining prefix check runs only while the line is unclaimed, and each works on the
		// line as already rewritten.
		if (!filteredLine) {
			matcher = JavaMailPop3Pattern.matcher(newLine);
			if (matcher.find()) {
				String startLine = newLine.substring(0, matcher.end());
				String endLine = newLine.substring(matcher.end());
				newLine = startLine + filterHeaders(endLine);
				if (!filteredLine && newLine.length() > 0) {
					newLine = AnonymizedData;
					filteredLine = true;
				}
			}
		}
		if (!filteredLine) {
			matcher = Pop3ProxyReadPattern.matcher(newLine);
			if (matcher.find()) {
				String startLine = newLine.substring(0, matcher.end());
				String endLine = newLine.substring(matcher.end());
				newLine = startLine + filterReadLines(endLine);
			}
		}
		if (!filteredLine) {
			matcher = Pop3ProxyWritePattern.matcher(newLine);
			if (matcher.find()) {
				String startLine = newLine.substring(0, matcher.end());
				String endLine = newLine.substring(matcher.end());
				newLine = startLine + filterWriteLines(endLine);
			}
		}
		if (!filteredLine) {
			matcher = SmtpProxyReadPattern.matcher(newLine);
			if (matcher.find()) {
				String startLine = newLine.substring(0, matcher.end());
				String endLine = newLine.substring(matcher.end());
				newLine = startLine + filterReadLines(endLine);
			}
		}
		if (!filteredLine) {
			matcher = SmtpProxyWritePattern.matcher(newLine);
			if (matcher.find()) {
				String startLine = newLine.substring(0, matcher.end());
				String endLine = newLine.substring(matcher.end());
				newLine = startLine + filterWriteLines(endLine);
			}
		}
		// Fallback for lines that carry no proxy prefix handled above.
		if (!filteredLine) {
			newLine = filterJavaMailLine(newLine);
		}
		return newLine;
	}
	
	/**
	 * A line starting with a full entry is kept and claimed. A partial entry may appear anywhere:
	 * text through the entry is kept and the rest replaced. With an entry such as "pw=", "user
	 * pw=abc" gives "user pw=[anonymized]", while "user pw=" (entry at the end) gives just the
	 * marker.
	 */
	private final String filterJavaMailLine(String line) {
		String newLine = line;
		Iterator iterator = fullJavaMail.iterator();
		while (iterator.hasNext() && !filteredLine) {
			String command = (String)iterator.next();
			if (newLine.startsWith(command)) {
				filteredLine = true;
			}
		}
		if (!filteredLine) {
			iterator = partialJavaMail.iterator();
			while (iterator.hasNext() && !filteredLine) {
				String command = (String)iterator.next();
				int i = newLine.indexOf(command);
				if (i >= 0) {
					int endIndex = i + command.length();
					if (endIndex < newLine.length()) {
						newLine = newLine.substring(0, endIndex) + AnonymizedData;
					} else {
						newLine = AnonymizedData;
					}
					filteredLine = true;
				}
			}
		}
		return newLine;
	}
	
	/**
	 * If a full header appears anywhere, the text is kept. Otherwise the text through the first
	 * colon is kept and the value replaced, so "X-Custom: v" becomes "X-Custom:[anonymized]" with
	 * no space. A lone period is kept. Anything else returns unchanged and unclaimed, and the
	 * caller decides.
	 */
	private final String filterHeaders(String line) {
		String newLine = line;
		Iterator iterator = fullHeaders.iterator();
		while (iterator.hasNext() && !filteredLine) {
			String header = (String)iterator.next();
			int i = newLine.indexOf(header);
			if (i >= 0) {
				filteredLine = true;
			}
		}
		if (!filteredLine) {
			// Check for other headers by filtering keys
			int i = newLine.indexOf(Colon);
			if (i >= 0) {
				newLine = newLine.substring(0, (i + Colon.length())) + AnonymizedData;
				filteredLine = true;
			} else if (newLine.equals(EndMessage)) {
				// Pass
				filteredLine = true;
			}
		}
		return newLine;
	}
	
	// Used for reading
	private final String filterReadLines(String line) {
		String newLine = line;
		if (newLine.equals(EndMessage)) {
			filteredLine = true;
		}
		if (!filteredLine) {
			Iterator iterator = fullReadLine.iterator();
			while (iterator.hasNext() && !filteredLine) {
				String command = (String)iterator.next();
				if (newLine.startsWith(command)) {
					filteredLine = true;
				}
			}
		}
		if (!filteredLine) {
			Iterator iterator = partialReadLine.iterator();
			while (iterator.hasNext() && !filteredLine) {
				String command = (String)iterator.next();
				if (newLine.startsWith(command)) {
					if (newLine.length() > command.length()) {
						newLine = newLine.substring(0, command.length()) + AnonymizedData;
					}
					filteredLine = true;
				}
			}
		}
		if (!filteredLine) {
			newLine = filterHeaders(newLine);
		}
		if (!filteredLine && newLine.length() > 0) {
			newLine = AnonymizedData;
			filteredLine = true;
		}
		return newLine;
	}
	
	// Used for writing
	private final String filterWriteLines(String line) {
		String newLine = line;
		if (newLine.equals(EndMessage)) {
			filteredLine = true;
		}
		if (!filteredLine) {
			Matcher statusMatcher = StatusCodePattern.matcher(newLine);
			if (statusMatcher.find()) {
				String statusCode = newLine.substring(statusMatcher.start(), statusMatcher.end());
				String endLine = filterStatusCodes(newLine.substring(statusMatcher.end()));
				newLine = statusCode + endLine;
				filteredLine = true;
			}
		}
		if (!filteredLine) {
			Iterator iterator = fullWriteLine.iterator();
			while (iterator.hasNext() && !filteredLine) {
				String command = (String)iterator.next();
				if (newLine.startsWith(command)) {
					filteredLine = true;
				}
			}
		}
		if (!filteredLine) {
			newLine = filterHeaders(newLine);
		}
		if (!filteredLine && newLine.length() > 0) {
			newLine = AnonymizedData;
			filteredLine = true;
		}
		return newLine;
	}
	
	/**
	 * If an end message is found, it and everything after it are kept and any text before it is
	 * replaced. Otherwise, for a mid message, text through the message is kept and a marker is
	 * added only if something followed. For example, mid entry "Hello " on "Hello abc" gives
	 * "Hello [anonymized]". With no match at all, only the marker is returned.
	 */
	private final String filterStatusCodes(String line) {
		StringBuffer newLine = new StringBuffer(line);
		boolean found = false;
		// Check the filter lists
		Iterator iterator = endWriteStatusMessages.iterator();
		while (iterator.hasNext() && !found) {
			String message = (String)iterator.next();
			int i = newLine.indexOf(message);
			if (i >= 0) {
				found = true;
				if (i > 0) {
					String okData = newLine.substring(i);
					newLine = new StringBuffer(AnonymizedData);
					newLine.append(okData);
				}
			}
		}
		// Skipped when an end message already matched, because found is then true.
		iterator = midWriteStatusMessages.iterator();
		while (iterator.hasNext() && !found) {
			String message = (String)iterator.next();
			int i = newLine.indexOf(message);
			if (i >= 0) {
				int originalLength = newLine.length();
				found = true;
				String okData = newLine.substring(0, i + message.length());
				newLine = new StringBuffer(okData);
				if (originalLength > newLine.length()) {
					newLine.append(AnonymizedData);
				}
			}
		}
		if (!found) {
			newLine = new StringBuffer(AnonymizedData);
		}
		return newLine.toString();
	}
	
	/**
	 * After "respondToCommand " the text is kept through the second colon. "a respondToCommand
	 * x:y:z" gives i=21, then k=1, so it keeps "a respondToCommand x:y:". With no second colon,
	 * one character past the first colon is kept. All three checks run, and each later one sees
	 * the line already shortened.
	 */
	private final String filterOtherInfo(String line) {
		final String RespondCommand = "respondToCommand ";
		final String DecryptFrom = "decrypting message from ";
		final String Login = "login=";
		String newLine = line;
		int i = newLine.indexOf(RespondCommand);
		if (i >= 0) {
			int j = newLine.substring(i).indexOf(Colon);
			if (j >= 0) {
				i += j + 1;
				int k = newLine.substring(i).indexOf(Colon);
				if (k < 0) {
					k = 0;
				}
				i = Math.min(i + k + 1, newLine.length());
				newLine = newLine.substring(0, i) + AnonymizedData;
				filteredLine = true;
			}
		}
		i = newLine.indexOf(DecryptFrom);
		if (i >= 0) {
			newLine = newLine.substring(0, i + DecryptFrom.length()) + AnonymizedData;
			filteredLine = true;
		}
		i = newLine.indexOf(Login);
		if (i >= 0) {
			newLine = newLine.substring(0, i + Login.length()) + AnonymizedData;
			filteredLine = true;
		}
		return newLine;
	}
	
	/**
	 * Every occurrence of each option key is replaced by its tag, and keys with a null tag are
	 * skipped. Each search restarts at the start of the rewritten line. Keys and tags must be
	 * Strings because of the casts. The two branches give the same result; index 0 just skips an
	 * empty prefix.
	 */
	private final String filterOptionsInfo(String line) {
		String newLine = line;
		Iterator iterator = optionsMap.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			String tag = (String)optionsMap.get(key);
			if (tag != null) {
				int index = newLine.indexOf(key);
				while (index != -1) {
					if (index > 0) {
						newLine = newLine.substring(0, index) + tag + newLine.substring(index + key.length());
					} else {
						newLine = tag + newLine.substring(index + key.length());
					}
					index = newLine.indexOf(key);
				}
			}
		}
		return newLine;
	}
	
	/**
	 * Lowercases with a fixed US English locale, so the match does not depend on the platform
	 * default. Any line containing "debug" in any case, even within a longer word, becomes "debug
	 * [anonymized]".
	 */
	private final String filterDebugInfo(String line) {
		final String DebugLine = "debug";
		String newLine = line;
		int index = newLine.toLowerCase(UsLocale).indexOf(DebugLine);
		if (index != -1) {
			newLine = DebugLine + " " + AnonymizedData;
			filteredLine = true;
		}
		return newLine;
	}
	
	/**
	 * Replaces every occurrence of the user.name property. Each search resumes after the inserted
	 * marker. Lines containing " user name: UserName", " invalid user name: " or " bad user name:
	 * " are then left alone. Otherwise, text after the first " user name: " is replaced. The
	 * invalid and bad forms contain the plain form, which is why they are checked first.
	 */
	private final String filterUserNames(String line) {
		String newLine = line;
		if (systemUserName != null && systemUserName.length() > 0) {
			int index = newLine.indexOf(systemUserName);
			while (index >= 0) {
				newLine = newLine.substring(0, index) + AnonymizedData + newLine.substring(index + systemUserName.length());
				index = newLine.indexOf(systemUserName, index + AnonymizedData.length());
			}
		}
		final String PlainUserName = " user name: ";
		final String AnoymizedUserName = " user name: UserName";
		final String InvalidUserName = " invalid user name: ";
		final String BadUserName = " bad user name: ";
		int startIndex = newLine.indexOf(AnoymizedUserName);
		if (startIndex < 0) {
			startIndex = newLine.indexOf(InvalidUserName);
		}
		if (startIndex < 0) {
			startIndex = newLine.indexOf(BadUserName);
		}
		if (startIndex < 0) {
			startIndex = newLine.indexOf(PlainUserName);
			if (startIndex >= 0) {
				startIndex += PlainUserName.length();
				newLine = newLine.substring(0, startIndex) + AnonymizedData;
			}
		}
		return newLine;
	}
	
	/**
	 * Only the first '@' counts. The word around it, from the last space before it to the next
	 * space, is replaced, so "to ab@cd now" gives "to [anonymized] now". With no space before it,
	 * text through the '@' is kept, so "ab@cd now" gives "ab@[anonymized] now".
	 */
	private final String filterEmailAddresses(String line) {
		String newLine = line;
		final char At = '@';
		final char Blank = ' ';
		int atIndex = newLine.indexOf(At);
		if (atIndex >= 0) {
			int startIndex = newLine.substring(0, atIndex).lastIndexOf(Blank);
			if (startIndex >= 0) {
				startIndex += 1;
			} else {
				if ((atIndex + 1) < newLine.length()) {
					atIndex += 1;
				}
				startIndex = atIndex;
			}
			int endIndex = -1;
			int spaceIndex = newLine.substring(startIndex).indexOf(Blank);
			if (spaceIndex >= 0) {
				endIndex = startIndex + spaceIndex;
			}
			if (startIndex < endIndex) {
				newLine = newLine.substring(0, startIndex) + AnonymizedData + newLine.substring(endIndex);
			} else {
				newLine = newLine.substring(0, startIndex) + AnonymizedData;
			}
		}
		return newLine;
	}
	
	/**
	 * After "ing server name: ", the rest of the line is replaced only if a period follows
	 * somewhere later in it.
	 */
	private final String filterServerNames(String line) {
		final String ServerNameMessage = "ing server name: ";
		String newLine = line;
		int startIndex = newLine.indexOf(ServerNameMessage);
		if (startIndex >= 0) {
			startIndex += ServerNameMessage.length();
			int periodIndex = newLine.substring(startIndex).indexOf('.');
			if (periodIndex >= 0) {
				newLine = newLine.substring(0, startIndex) + AnonymizedData;
			}
		}
		return newLine;
	}
	
	/**
	 * Runs after filterEmailAddresses and replaces only the first pattern match still left.
	 */
	private final String filterAddresses(String line) {
		final String LocalHost = "127.0.0.1";
		String newLine = line;
		
		// Filter out email addresses
		Matcher matcher = EmailAddressPattern.matcher(newLine);
		if (matcher.find()) {
			newLine = newLine.substring(0, matcher.start()) + AnonymizedData + newLine.substring(matcher.end());
		}
		
		// Filter out IP addresses
		matcher = IpAddressPattern.matcher(newLine);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			final int MinIpAddressLength = 6;
			String address = matcher.group();
			if (address.length() > MinIpAddressLength && !LocalHost.equals(address)) {
				matcher.appendReplacement(buffer, AnonymizedData);
			}
		}
		matcher.appendTail(buffer);
		newLine = buffer.toString();
		
		return newLine;
	}
	
	/**
	 * Makes sure variables are set properly when a string has been ignored.
	 */
	private final void resetFilteredLine() {
		filteredLine = false;
	}
	
	// ************************************************************************
	// Constructors
	// ************************************************************************
    
    public AnonymizeLog(Map options) {
    	// Stores the given map itself. It must be non-null, since filterOptionsInfo reads its keys
    	// for every line. Each call replaces the static filter lists shared by all instances.
    	super();
    	resetFilteredLine();
    	optionsMap = options;
    	AnonymizeFilters filters = new AnonymizeFilters();
    	fullHeaders = filters.getFullHeaderFilters();
    	fullJavaMail = filters.getFullJavaMailFilters();
    	partialJavaMail = filters.getPartialJavaMailFilters();
    	fullReadLine = filters.getFullReadFilters();
    	partialReadLine = filters.getPartialReadFilters();
    	fullWriteLine = filters.getFullWriteFilters();
    	midWriteStatusMessages = filters.getMidWriteStatusFilters();
    	endWriteStatusMessages = filters.getEndWriteStatusFilters();
    }
 
}
