package com.solmevia.envelopes.io;

import java.util.regex.Pattern;

/**
 * Shared validation patterns, used through the interface constants. \p{Alnum} and \p{Print} cover
 * ASCII only, so non-ASCII letters never match. Every pattern but the last two needs a leading
 * alphanumeric, so empty or space-led input fails; ValidationCodePattern matches the empty string.
 * Server names may hold space and most ASCII punctuation but not '<', '=' or '>'. Host labels
 * allow only alphanumerics, '-' and '_': "smtp-1" matches, "-smtp" does not. WinBadFilenamePattern
 * is unanchored and meant for find(), so a single bad character anywhere is enough to reject a
 * name.
 */
interface OptionsPatterns {

    // Class constants:

    // Server name constraints:
    //
    // Allowed characters as defined by java.util.regex Pattern:
    //
    // Construct    Matches
    //
    // \p{Alnum}	A Alphanumeric characters: [\p{Alpha}\p{Digit}]...
	//
	final static Pattern ServerNamePattern = Pattern.compile(
		"^"
			// Match a single alphanumeric character: [A-Za-z0-9]
		+"\\p{Alnum}"

			+"{1}"

			// Match characters
		+"("
			// including the alphanumerics,
			// but also just about anything
			// else that seems valid
		+    "\\p{Alnum}"
		+ "|\\\\"     // backslash
		+ "|!"
		+ "|\""
		+ "|#"
		+ "|\\$"
		+ "|%"
		+ "|&"
		+ "|'"
		+ "|\\("
		+ "|\\)"
		+ "|\\*"
		+ "|\\+"
		+ "|,"
		+ "|-"
		+ "|\\."
		+ "|/"
		+ "|:"
		+ "|;"
		+ "|\\?"
		+ "|@"
		+ "|\\["
		+ "|\\]"
		+ "|\\^"
		+ "|_"
		+ "|\\{"
		+ "|\\|"
		+ "|}"
		+ "|~"
		+ "|`"
		+ "| " //The space is the last character in this alternation
		+ ")*"
		+"$"
	);





    // This Pattern is for hostname labels, which are
    // separated from  each other by a '.' (dot) character.
        final static Pattern HostLabelPattern = Pattern.compile(
                "^"
                        // Match a single alphanumeric character: [A-Za-z0-9]
                + "\\p{Alnum}"

                        + "{1}"

                        // Match characters
                + "("
                        // including the alphanumerics
                + "\\p{Alnum}"
                        // but also including the minus sign and the underscore
                + "|-"
                + "|_"
                + ")*"
                + "$"
        );



        //
        // When extracting classnames we use the following pattern,
        // which is differentiated from like definitions for filenames,
        // pathnames, etc.
        final static Pattern ClassnamePattern = Pattern.compile(
                "^"
                        // Match a single alphanumeric character: [A-Za-z0-9]
                + "\\p{Alnum}"

                        + "{1}"

                // Match any number of word characters, spaces, dots and minus signs
        + "(\\w| |\\.|-"
        + ")*"
                + "$"
        );



        // When extracting version identifiers we use the following pattern,
        // which is differentiated from like definitions for filenames,
        // pathnames, etc.
        final static Pattern VersionPattern = Pattern.compile(
                "^"
                        // Match a single alphanumeric character: [A-Za-z0-9]
                + "(\\p{Alnum}|\\d)"

                        + "{1}"

                // Match any number of word characters, spaces, dots and minus signs
        + "(\\w| |\\.|-"
        + ")*"
                + "$"
        );



    // Comments associated with an account can be just about
    // any printable characters:
    //
    // Construct    Matches
    //
    // \p{Alnum}	A Alphanumeric characters: [\p{Alpha}\p{Digit}]...
    // \p{Print}    A printable characters: [\p{Graph}\x20]...
    final static Pattern CommentsPattern = Pattern.compile(
            "^"
                    // Match a single character: [A-Za-z0-9] or other letter
            + "\\p{Alnum}"
                    + "{1}"
            + "(\\p{Print}| )*"
            + "$"
    );


    // Validation codes may contain any printable characters.
    final static Pattern ValidationCodePattern = Pattern.compile(
            "^"
            + "(\\p{Print}| )*"
            + "$"
    );





        // Characters which cannot be used in Windows filenames:
        //  \ " * / : ? < > |
        final static Pattern WinBadFilenamePattern = Pattern.compile(
                "(\\\\|\"|\\*|/|:|\\?|<|>|\\|)"
        );


} // end OptionsPatterns
