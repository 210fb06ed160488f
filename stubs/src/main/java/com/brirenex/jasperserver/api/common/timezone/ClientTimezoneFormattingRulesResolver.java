package com.brirenex.jasperserver.api.common.timezone;

/** Stand-in for the host server's ClientTimezoneFormattingRulesResolver (the server is not part of this program): only the members this code calls (none: it is only handed to TimeZoneTransformer). */
public interface ClientTimezoneFormattingRulesResolver {
}
