package com.brirenex.jasperserver.api.security.validators;

import com.brirenex.jasperserver.api.JSSecurityException;

import java.sql.Connection;

/** Stand-in for the host server's Validator (the server is not part of this program): only the members this code calls. */
public final class Validator {

	private Validator() {
	}

	/** Accepts only a single SELECT (or WITH) statement. */
	public static void validateSQL(String sql, Connection connection) {
		String s = sql == null ? "" : sql.trim();
		while (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		String lower = s.toLowerCase();
		if (!(lower.startsWith("select") || lower.startsWith("with")) || s.contains(";")) {
			throw new JSSecurityException("Invalid SQL: only a single SELECT statement is allowed");
		}
	}
}
