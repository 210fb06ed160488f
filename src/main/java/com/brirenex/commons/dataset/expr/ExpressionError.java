/*
 * Records one expression error with a type, message arguments and an optional position. The nested
 * Logger collects errors in order and, when any were logged, wraps the list in a ParsingException
 * whose message prints each error. A position of -1 means unknown, and toString then leaves out
 * the char and line part.
 */
package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExpressionError {
	int charIndex;
	int lineIndex;

	Object [] args;
	Type type;
	
	public enum Type {
		INVALID_CHARACTER,
		MISMATCH,
		GENERIC
	}

	public ExpressionError(Type type, Object... args) {
		this.type = type;
		this.args = args;
	}
	
	public Type getType() {
		return type;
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

	public void setType(Type type) {
		this.type = type;
	}
	
	public String toString() {
		return charIndex >= 0 ? 
			type.name() + ": " + Arrays.toString(args) + " at char " + charIndex + ", line " + lineIndex
		:	type.name() + ": " + Arrays.toString(args);
	}
	
	public static class Logger {
		private List<ExpressionError> errors = new ArrayList<ExpressionError>();
		
		public void log(Type type, int charIndex, int lineIndex, Object ...args) {
			ExpressionError err = new ExpressionError(type, args);
			err.setCharIndex(charIndex);
			err.setLineIndex(lineIndex);
			errors.add(err);
		}
		public void log(Type type, Object ...args) {
			log(type, -1, -1, args);
		}
		
		public List<ExpressionError> getErrors() {
			return errors;
		}
		
		public ParsingException getException() {
			// Returns null, not an empty exception, when nothing was logged; the exception shares
			// this list, so errors logged later also appear in it.
			if (errors.size() == 0) return null;
			return new ParsingException(errors); 
		}
		
	}
	
	public static class ParsingException extends Exception {
		private List<ExpressionError> errors = new ArrayList<ExpressionError>();

		public ParsingException(List<ExpressionError> errors) {
			this.errors = errors;
		}

		public List<ExpressionError> getErrors() {
			return errors;
		}

		public String getMessage() {
			return "The following errors occurred while parsing: " + errors;
		}
	
	}
}
