/*
 * Checks POP3 text (client commands, the first line of a server reply, and lines of a multi-line
 * reply), logging each rejection. A command goes through PicoParser twice: once to count
 * arguments, then again to read the keyword and each argument in turn. Keyword shape, argument
 * shape and the argument count for that keyword must pass in that order. Replies must start with
 * +OK or -ERR and carry only ASCII tokens; multi-line reply lines are limited only by length and
 * ASCII content. All three public checks accept null or empty input.
 */
package com.solmevia.envelopes.io;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.PicoParser;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ValidateProtocols
    implements Constants
{
    /********************
     * Class Data Members
     ********************/
    private static final int MinPop3Keyword = 3;
    private static final int MaxPop3Keyword = 4;
    /**
     * Per-token cap for arguments, both in commands and in initial replies.
     */
    private static final int MaxPop3Argument = 40;
    /**
     * Cap for one whole line of a multi-line reply.
     */
    private static final int MaxPop3Response = 998;

    /**
     * This must be ASCII-only.
     */
    private static final Pattern Pop3Pattern =
        Pattern.compile("^\\p{ASCII}*$");

    private static final Log log = new LogFile();
    private static ValidateProtocols instance = null;

    /********************
     * Class Methods
     ********************/
    /**
     * Get the single instance of this class.
     */
    public static final synchronized ValidateProtocols getInstance()
    {
	if (instance == null) {
	    instance = new ValidateProtocols();
	}
	return instance;
    }

    /********************
     * Instance Methods
     ********************/
    /**
     * Validate a pop3 request.
     */
    public final boolean isPop3CommandValid(String command)
    {
	boolean valid = true;
	if ((command != null) && (command.length() > 0)) {
	    PicoParser parser = new PicoParser(command);
	    // setString reloads the command so that nextToken starts at the keyword, whatever state
	    // toList left in the parser.
	    int totalArgs = getTotalArgs(parser);
	    parser.setString(command);
	    String keyword = parser.nextToken();
	    valid = isPop3KeywordValid(keyword);
	    if (valid) {
		log.println("validating args");
		valid = isPop3ArgumentValid(parser);
	    }
	    if (valid) {
		// The count is checked last, after every token passed the shape checks. If the parser
		// yields three tokens for "TOP 1 10", totalArgs is 2, which TOP requires.
		valid = isPop3ArgCountValid(keyword, totalArgs);
	    }
	}
	return valid;
    }

    /**
     * Validate an initial pop3 response.
     */
    public final boolean isPop3InitialResponseValid(String response)
    {
	boolean valid = true;
	if ((response != null) && (response.length() > 0)) {
	    PicoParser parser = new PicoParser(response);
	    // The status comparison is case-sensitive, so "+ok" fails.
	    String status = parser.nextToken();
	    valid = isPop3StatusValid(status);
	    if (valid) {
		valid = isPop3ArgumentValid(parser);
	    }
	}
	return valid;
    }

    /**
     * Validate a multi-line pop3 response.
     */
    public final boolean isPop3MultiResponseValid(String response)
    {
	final String Info = "response";
	boolean valid = true;
	if ((response != null) && (response.length() > 0)) {
	    // The whole line is one item, up to 998 characters and ASCII only; it is not split into
	    // tokens.
	    valid = isItemValid(Info, response, MaxPop3Response, Pop3Pattern);
	}
	return valid;
    }

    /********************
     * Helper Methods
     ********************/
    /**
     * Validate the pop3 argument count for the given keyword.
     */
    private final boolean isPop3ArgCountValid(String keyword, int totalArgs)
    {
	final String WrongArgs = "wrong number of args for ";
	final String Spacer = ": ";
	boolean valid = true;
	if ((keyword != null) && (keyword.length() > 0)) {
	    // Keywords match ignoring case. The required counts are none for QUIT, STAT, NOOP and
	    // RSET; exactly one for USER, PASS, RETR and DELE; zero or one for LIST and UIDL; exactly
	    // two for APOP and TOP. Any other keyword fails, even if isPop3KeywordValid accepted its
	    // shape.
	    if (keyword.equalsIgnoreCase("QUIT") ||
		keyword.equalsIgnoreCase("STAT") ||
		keyword.equalsIgnoreCase("NOOP") ||
		keyword.equalsIgnoreCase("RSET")) {
		if (totalArgs != 0) {
		    valid = false;
		    log.println(WrongArgs + keyword + Spacer + totalArgs);
		}
	    } else if (keyword.equalsIgnoreCase("USER") ||
		       keyword.equalsIgnoreCase("PASS") ||
		       keyword.equalsIgnoreCase("RETR") ||
		       keyword.equalsIgnoreCase("DELE")) {
		if (totalArgs != 1) {
		    valid = false;
		    log.println(WrongArgs + keyword + Spacer + totalArgs);
		}
	    } else if (keyword.equalsIgnoreCase("LIST") ||
		       keyword.equalsIgnoreCase("UIDL")) {
		if (totalArgs > 1) {
		    valid = false;
		    log.println(WrongArgs + keyword + Spacer + totalArgs);
		}
	    } else if (keyword.equalsIgnoreCase("APOP") ||
		       keyword.equalsIgnoreCase("TOP")) {
		if (totalArgs != 2) {
		    valid = false;
		    log.println(WrongArgs + keyword + Spacer + totalArgs);
		}
	    } else {
		valid = false;
		log.println("invalid keyword: " + keyword);
		log.println("           args: " + totalArgs);
	    }
	} else {
	    valid = false;
	    log.println("keyword is not defined");
	}
	return valid;
    }

    /**
     * Validate the pop3 keyword String.
     */
    private final boolean isPop3KeywordValid(String keyword)
    {
	boolean valid = true;
	if ((keyword != null) && (keyword.length() > 0)) {
	    if ((keyword.length() < MinPop3Keyword) ||
		(keyword.length() > MaxPop3Keyword)) {
		valid = false;
		log.println("keyword is wrong length: " + keyword);
	    } else {
		Matcher matcher = Pop3Pattern.matcher(keyword);
		valid = matcher.matches();
		if (!valid) {
		    log.println("bad characters in keyword: " + keyword);
		}
	    }
	} else {
	    valid = false;
	    log.println("no keyword defined");
	}
	return valid;
    }

    /**
     * Validate the pop3 arguments.
     */
    private final boolean isPop3ArgumentValid(PicoParser parser)
    {
	final String Info = "argument";
	boolean valid = true;
	String arg = parser.nextToken();
	// Reads tokens until the parser returns null and stops at the first bad one; with no arguments
	// left it returns true.
	while (valid && (arg != null)) {
	    valid = isItemValid(Info, arg, MaxPop3Argument, Pop3Pattern);
	    arg = parser.nextToken();
	}
	return valid;
    }

    /**
     * Validate the pop3 status response.
     */
    private final boolean isPop3StatusValid(String status)
    {
	boolean valid = true;
	if ((status != null) && (status.length() > 0)) {
	    final String OkResponse = "+OK";
	    final String ErrResponse = "-ERR";
	    if ((!status.equals(OkResponse)) && (!status.equals(ErrResponse)))
	    {
		valid = false;
		log.println("wrong status: " + status);
	    }
	}
	return valid;
    }

    /**
     * Validate the item using the given pattern.
     */
    private final boolean isItemValid(String itemName, String item,
				      int maxItemLength,
				      Pattern pattern)
    {
	boolean valid = true;
	// item must be non-null; both callers pass only tokens or lines already tested against null.
	if (item.length() > maxItemLength) {
	    valid = false;
	    log.println(itemName + " wrong length: " + item);
	} else {
	    Matcher matcher = pattern.matcher(item);
	    valid = matcher.matches();
	    if (!valid) {
		log.println("bad characters in " + itemName + ": " + item);
	    }
	}
	return valid;
    }

    /**
     * Get the total number of arguments.
     */
    private final int getTotalArgs(PicoParser parser)
    {
	int totalArgs = 0;
	List argList = parser.toList();
	if (argList != null) {
	    int size = argList.size();
	    if (size > 0) {
		// The first token is the keyword and is not counted, so a single-token list gives 0. A
		// null or empty list also gives 0.
		totalArgs = argList.size() - 1;
		log.println("total args: " + totalArgs);
	    }
	}
	return totalArgs;
    }

    /********************
     * Constructors
     ********************/
    private ValidateProtocols()
    {
    }
}
