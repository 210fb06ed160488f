/*
 * Carries an expression parse error as an ANTLR RecognitionException. It holds either a Type or a
 * free-form custom type, message arguments, and an optional position and source text. getMessage
 * builds a message key from a base plus the custom type or the type name, then resolves it through
 * a Spring MessageSource, using the thread's LocaleContextHolder locale when none is given. A
 * wrapped exception becomes NESTED with its message as the argument, or GENERIC when the cause is
 * itself a RecognitionException or has no message. Collection arguments are joined with commas
 * before lookup.
 */
package com.brirenex.commons.dataset.expr;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.antlr.v4.runtime.RecognitionException;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class DomELParsingException extends RecognitionException implements I18NException {
	public static final String defaultMessageIdBase = DomELParsingException.class.getName() + ".";
	
	int charIndex;
	int lineIndex;
	String expressionString;

	Object [] args;
	Type type;
	String customType;
	
	Exception cause;
	
	public enum Type {
		INVALID_CHARACTER,
		INVALID_DATE,
		INVALID_TIMESTAMP,
		INVALID_TIME,
		MISMATCH,
		/**
		 * Extra characters at end of expression
		 */
		EXTRA_CHARS,
		MISSING,
		UNDEFINED_VARS,
		UNDEFINED_FUNCTIONS,
		NESTED,
		GENERIC,
		INVALID_NOT_EXPRESSION
	}
	
	public DomELParsingException() {
		this(Type.GENERIC);
	}

	public DomELParsingException(Type type, Object... args) {
		// No recognizer, input or context is attached; position is kept only in charIndex and
		// lineIndex, set afterwards through the setters.
		super(null, null, null);
		this.type = type;
		this.args = args;
	}
	
	public DomELParsingException(String customType, Object... args) {
		super(null, null, null);
		this.customType = customType;
		this.args = args;
	}
	
	public DomELParsingException(Exception e) {
		// e.getMessage() may be null here; getMessage later falls back to GENERIC with no
		// arguments in that case.
		this(Type.NESTED,e.getMessage());
		this.cause = e;
	}

	public Type getType() {
		return type;
	}
	
	public String getExpressionString() {
		return expressionString;
	}

	public DomELParsingException setExpressionString(String expressionString) {
		this.expressionString = expressionString;
		return this;
	}

	public Object [] getArgs() {
		return args;
	}

	public int getCharIndex() {
		return charIndex;
	}

	public int getLineIndex() {
		return lineIndex;
	}

	public void setCharIndex(int charIndex) {
		this.charIndex = charIndex;
	}

	public void setLineIndex(int lineIndex) {
		this.lineIndex = lineIndex;
	}

	public Exception getCause() {
		return cause;
	}

	public String getMessageKey(String messageIdBase) {
		// Example: the default base with type MISMATCH gives
		// com.brirenex.commons.dataset.expr.DomELParsingException.MISMATCH.
		return messageIdBase + (customType != null ? customType : type.toString());
	}
	
	public String getMessageKey() {
		return getMessageKey(defaultMessageIdBase);
	}
	
	public String getMessage(MessageSource messages) {
		return getMessage(messages,(Locale)null);
	}
	
	public String getMessage(MessageSource messages, Locale locale) {
		return getMessage(messages,defaultMessageIdBase,locale);   
	}
	
	public String getMessage(MessageSource messages, String messageIdBase, Locale locale) {
		if (locale == null) {
			locale = LocaleContextHolder.getLocale();
		}
		// This rewrites type, customType and args on the exception itself, so resolving a message
		// changes what getType and getArgs return afterwards; repeated calls apply the same
		// rewrite.
		if (cause != null) {
			String message = cause.getMessage();
			if (!(cause instanceof RecognitionException) && message != null) {
				args = new Object[] {message};
			} else {
				customType = null;
				type = Type.GENERIC;
				args = new Object[0];
			}
		}
		// For example, args of {["a","b"]} become {"a, b"}. The array is changed in place, so the
		// caller's varargs array and getArgs both see the joined string.
		for (int i=0; i < args.length; i++) {
			if (args[i] instanceof Collection) {
				StringBuffer sb = new StringBuffer();
				for (Iterator ci = ((Collection) args[i]).iterator(); ci.hasNext(); ) {
					if (sb.length() > 0)
						sb.append(", ");
					sb.append(ci.next());
				}
				args[i] = sb.toString();
			}
		}
		return messages.getMessage(getMessageKey(messageIdBase), args, locale);
	}

	public Object getMessage(MessageSource messages, String messageIdBase) {
		return getMessage(messages,messageIdBase, null);
	}
	
}
