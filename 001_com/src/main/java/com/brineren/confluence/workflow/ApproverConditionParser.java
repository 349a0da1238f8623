package com.brineren.confluence.workflow;

import com.brineren.confluence.workflow.model.AllowedAssignerGroupCondition;
import com.brineren.confluence.workflow.model.AllowedAssignerUserCondition;
import com.brineren.confluence.workflow.model.ApproverCondition;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.ExcludeCondition;
import com.brineren.confluence.workflow.model.GroupCondition;
import com.brineren.confluence.workflow.model.Selector;
import com.brineren.confluence.workflow.model.UserCondition;

/**
 * This class parses an condition used to select who can approve 
 * a workflow state.<br/><br/>
 * 
 * A condition is of one of the following forms:<br/>
 * param=+username1+username2...<br/>
 * param=username1&username2...<br/>
 * param=username1,username2...<br/>
 * user=!+username1,username2...<br/>
 * 
 * @see #parse(String, String)
 *
 */
public class ApproverConditionParser {
	/**
	 * (char) -1 is U+FFFF. An input character U+FFFF therefore reads the same as end of input.
	 */
	public static final char EOF = (char) -1;
	/**
	 * next() returns this for '|'. A '|' therefore ends a name and then fails as unexpected, and a
	 * NUL in the input reads the same.
	 */
	public static final char INVALID = (char) 0;
	public static final char EQUALS = '=';
	public static final char COMMA = ',';
	public static final char PLUS = '+';
	public static final char AMPERSAND = '&';
	public static final char SPACE = ' ';
	public static final char ARROBA = '@';
	public static final char QUESTION = '?';
	public static final char NOT = '!';
	
	/**
	 * Matched case-sensitively with String.equals, so "User" is rejected.
	 */
	private static final String[] USER_PARAM = {
		"user", "users"
	};

	private static final String[] GROUP_PARAM = {
		"group",  "groups", "usergroup", "usersgroup"
	};
	private static final String EXCLUDE_PARAM = "exclude";
	private static final String ALLOWEDASSIGNUSERS_PARAM = "allowedassignusers";  
	private static final String ALLOWEDASSIGNGROUPS_PARAM = "allowedassigngroups";
	
	
	private static final String CONFLUENCE_MARKUP_START = "<at:var at:name=\"";
	private static final String CONFLUENCE_MARKUP_END = "\" />";
	
	private Tokenizer tokenizer;
	
	/**
	 * Parses the passed parameter name with the passed
	 * parameter value containing a valid, though unverified
	 * condition.
	 * @param paramName the parameter name of the condition
	 * @param paramValue the parameter value of the condition
	 */
	public static final Condition parse(String paramName, String paramValue) throws WorkflowException {
		// Each call builds a fresh parser because the tokenizer keeps its read position; one
		// instance parses once.
		ApproverConditionParser parser = new ApproverConditionParser(paramName, paramValue);
		return parser.parse();
	}
	
	/**
	 * Constructs a new parser with the passed parameter name and value
	 * @param paramName
	 * @param paramValue
	 */
	private ApproverConditionParser(String paramName, String paramValue) {
		// Joins name and value so one pass checks both. A value containing '=' stops the first
		// term and then fails as unexpected.
		tokenizer = new Tokenizer(paramName + "=" + paramValue);
	}

	/**
	 * Parses until completion
	 * @return
	 * @throws WorkflowException if there's a problem parsing the underlying expression
	 */
	public Condition parse() throws WorkflowException {
		String userString = id();
		boolean exclude = false;
		
		// Any other name, including an empty one, is rejected before the value is read.
		if (!equals(userString, USER_PARAM) 
			&& !equals(userString, GROUP_PARAM) 
			&& !userString.equals(EXCLUDE_PARAM)
			&& !userString.equals(ALLOWEDASSIGNUSERS_PARAM)
			&& !userString.equals(ALLOWEDASSIGNGROUPS_PARAM)) {
			throw new WorkflowException("must define either 'user' or 'group' as condition");
		}
		
		if (tokenizer.next() != EQUALS) {	
			throw new WorkflowException("'=' expected");
		}
		
		// A single '!' right after '=' (spaces allowed) negates the condition. Any other character
		// is pushed back for the selector.
		char firstSelectorChar = tokenizer.nextIgnoreSpace();
		
		if (firstSelectorChar == NOT) {
			exclude = true;
		} else {
			tokenizer.push();
		}
		
		Selector selector = selector();
		// All input must be consumed. For example, "user=a!b" stops at '!' and throws "unexpected
		// '!'".
		char c = tokenizer.nextIgnoreSpace();
		
		if (c != EOF) {
			throw new WorkflowException("unexpected '" + c + "'");
		}
		
		return createCondition(exclude, userString, selector);
	}

	/**
	 * Creates a condition based on the condition type and the selector
	 * @param exclude
	 * @param userString
	 * @param selector
	 * @return the condition
	 */
	private Condition createCondition(boolean exclude, String userString, Selector selector) {
		// The selector decides between the named condition classes and ApproverCondition; the name
		// only picks among the named ones.
		if (selector.isAnyCanApprove()) {
			if (equals(userString, GROUP_PARAM)) {
				return new GroupCondition(exclude, selector.getUsers());
			} else if (userString.equals(EXCLUDE_PARAM)) { 
				return new ExcludeCondition(selector.getUsers());
			}  else if (userString.equals(ALLOWEDASSIGNUSERS_PARAM)) { 
				return new AllowedAssignerUserCondition(exclude, selector.getUsers());
			} else if (userString.equals(ALLOWEDASSIGNGROUPS_PARAM)) { 
				return new AllowedAssignerGroupCondition(exclude, selector.getUsers());
			} else {
				return new UserCondition(exclude, selector.getUsers());
			}
		} else {
			return new ApproverCondition(selector, ApproverCondition.ApproverConditionType.fromString(userString));
		}
	}

	/**
	 * Selector
	 * @return
	 * @throws WorkflowException
	 */
	private Selector selector() throws WorkflowException {
		Selector selector = null;
		char c = tokenizer.nextIgnoreSpace();
		
		// A leading '&', '+' or '?' sets the type after the list is parsed, overriding the type
		// taken from separators. For example, "+a,b" gives type 2.
		if (c == AMPERSAND || c == PLUS ||  c == QUESTION) {
			selector = selectorPrime();
			
			// selector types: 2 for '+', 1 for '?', 3 for '&'
			if (c == PLUS) {
				selector.setType(Selector.ONE_OR_MANY_CANAPPROVE);
			} else if (c == QUESTION) {
				selector.setType(Selector.ONE_CANAPPROVE);
			} else {
				selector.setType(Selector.ALL_MUSTAPPROVE);
			}
		} else {
			tokenizer.push();
			selector = selectorPrime();
		}
		
		return selector;
	}
	/**
	 * Prime Selector
	 * @return
	 * @throws WorkflowException
	 */

	private Selector selectorPrime() throws WorkflowException {
		// Terms are always joined with commas: "a&b" becomes "a,b" with type 3.
		StringBuffer buffer = new StringBuffer(term());
		char c = tokenizer.nextIgnoreSpace();
		int type = Selector.ANY_CANAPPROVE;
		
		while (c == PLUS || c  == AMPERSAND || c == COMMA || c == QUESTION) {
			// Only the last separator counts. "a+b,c" ends with type 0, because ',' and '?' map to
			// 0.
			type = getType(c);
			buffer.append(COMMA).append(term());
			c = tokenizer.nextIgnoreSpace();
		}
		
		// Un-reads the character that ended the list so parse() can check for end of input.
		tokenizer.push();

		return new Selector(buffer.toString(), type);
	}
	/**
	 * Returns the type of list this token represents, if any
	 * @param c
	 * @return
	 */
	private int getType(char c) {
		switch (c) {
			case AMPERSAND: return Selector.ALL_MUSTAPPROVE; 
			case PLUS: return Selector.ONE_OR_MANY_CANAPPROVE;
			default: return Selector.ANY_CANAPPROVE; 
		}
	}
	/**
	 * Term
	 * @return
	 * @throws WorkflowException
	 */
	private String term() throws WorkflowException {
		/* ignore space */
		tokenizer.nextIgnoreSpace();
		// Leading spaces stay consumed; only the first non-space character is un-read for id().
		tokenizer.push();
		
		String term = id();
		
		// An empty term is an error, as in "a,,b" or a trailing ",".
		if (term.length() == 0) {
			throw new WorkflowException("caption, users names/groups or value reference expected");
		} else {
			return term;
		}
	}
	/**
	 * Returns the next sequence of characters up to a separator or an
	 * invalid char, with surrounding spaces trimmed.
	 * @return
	 */
	private String id() throws WorkflowException {
		StringBuffer buffer = new StringBuffer();
		char c = tokenizer.nextIgnoreSpace();
		
		// SPACE is never INVALID, so the loop runs to a separator or a '|'. Inner spaces are kept
		// and only the ends are trimmed: " john smith " gives "john smith".
		while (! tokenizer.isSeparator(c) && (c == SPACE || c != INVALID)) {
			buffer.append(c);
			c = tokenizer.next();
		}
		
		tokenizer.push();
		return buffer.toString().trim();
	}
	/**
	 * Tests if the passed key is equal to one of str values.
	 * @param key
	 * @param str
	 * @return
	 */
	private boolean equals(String key, String[] str) {
		for (int i = 0; i < str.length; i++) {
			if (key.equals(str[i])) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Scans one character at a time over the joined expression and can push back one character.
	 */
	private class Tokenizer {
		char[] chars;
		int ptr;
		boolean eof;

		/**
		 * Constructs a scanner 
		 * @param expr
		 */
		private Tokenizer(String expr) {
			chars = expr.toCharArray();
			ptr = 0; 
			eof = false;
		}

		/**
		 * Returns the next char 
		 * @return
		 */
		public char next() {
			// The pointer is not advanced here and eof is set, so repeated calls keep returning
			// EOF.
			if (ptr >= chars.length) {
				eof = true;
				return EOF;
			}
			
			char c = chars[ptr++];
			
			switch (c) {
			case '|': return INVALID;
			} 
			return c;
		}

		/**
		 * Returns the next char without spaces
		 * @return
		 */
		public char nextIgnoreSpace() {
			char c = next();
			
			while (c == ' ') {
				c = next();
			}
			
			return c;
		}
		
		/**
		 * isSeparator
		 * @param c
		 * @return
		 */
		public boolean isSeparator(char c) {
			switch (c) {
				case NOT:
				case PLUS:case EQUALS:
				case AMPERSAND:case COMMA:case QUESTION: case EOF:
					return true;
				default: return false;
			}
		}
		
		public int arrobaCount(char [] text) {
			int i = 0;
			for (char c : text) {
				if (ARROBA == c) {
					i++;
				}
			} 
			
			return i;
		}
		
		/**
		 * push
		 */
		public void push() {
			// Once EOF has been returned the pointer stays put, so pushing EOF back is a no-op.
			// Otherwise exactly one character is un-read.
			if (ptr < chars.length || !eof) {
				ptr--;
			}
		}
	}
}
