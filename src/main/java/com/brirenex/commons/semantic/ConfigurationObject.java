/*
 * Holds settings for the semantic layer, which are filled in through setters, and supplies
 * localized date and time patterns. Most getters return the stored field as it is. The format and
 * pattern getters look up message keys in the injected MessageSource, using either a given locale
 * or the current thread's locale from LocaleContextHolder, so their results can change from one
 * request to the next. getTopicsURI checks the configured folder against the repository service
 * each time it is called. The message source and the repository service must both be set before
 * these lookups are used.
 */
package com.brirenex.commons.semantic;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class ConfigurationObject {

	/**
	 * Only getTopicsURI uses this, to record a failed folder lookup at debug level.
	 */
	protected static final Log log = LogFactory.getLog(ConfigurationObject.class);

	/**
	 * Every format and pattern getter below calls this without a null check, so it must be set
	 * before any of them runs.
	 */
	private MessageSource messageSource;
	/**
	 * getTopicsURI uses this to check that the topics folder exists.
	 */
	private RepositoryService repositoryService;
	private String dateFormat;
	private String dateTimeFormat;
	private String timeFormat;

	private int maxAvailableValues = 100; // The maximum number of values to return for the "get available values" action on fields

	private String tempFolderUri;
	private String defaultFolderUri;

	/**
	 * Both limits start at -1 and stay at -1 unless configured; this class hands them on without
	 * any change.
	 */
	private int maxExecutionTimeSec = -1;
	private int maxResultSetRows = -1;

	private Object trueValue;
	private Object falseValue;

	// parameters given by configuration
	private HashMap additionalParameterMap;
	private String jrxmlDebugPath;
	private String design2schemaDebugPath;
	
	private boolean skipDomainDatabaseValidation = false;
	private boolean skipDatabaseSchemaValidation = false;	
	private boolean useDataSourceTimeZoneInSQL = false;
	private boolean ignoreTimeInTimestampFilter = false;	
	private List saveTopicURIPatternList;
	private String topicsURI;
	/**
	 * This is a boxed Boolean, so getCanViewQuery returns null when it was never set, and a caller
	 * that unboxes it would get a NullPointerException.
	 */
	private Boolean canViewQuery;
	private boolean limitMultiSelectWithMaxAvailableValues;
	/**
	 * This is the only boolean flag here whose default is true.
	 */
	private boolean prefetchFilterValues = true;
	private String domainDesignerDerivedTableQueryRegex;

	public MessageSource getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
	
	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}
	
	/**
	 * Each call resolves the key against the thread's current locale, so the result follows the
	 * request locale; with Spring's MessageSource a missing key throws NoSuchMessageException,
	 * because no default message is passed.
	 */
	public String getDateFormat() {
		return messageSource.getMessage("date.format",null,LocaleContextHolder.getLocale());
	}

	public String getDateTimeFormat() {
		return messageSource.getMessage("datetime.format",null,LocaleContextHolder.getLocale());
	}

	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}
	
	public String getTimeFormat() {
		return messageSource.getMessage("time.format",null,LocaleContextHolder.getLocale());
	}
	
	/**
	 * This variant takes an explicit locale; the no-argument overload below passes it the thread's
	 * current locale.
	 */
	public String getCalendarDateFormat(Locale locale) {
		return messageSource.getMessage("calendar.date.format",null,locale);
	}

	public String getCalendarDateFormat() {
		return getCalendarDateFormat(LocaleContextHolder.getLocale());
	}
	
	/**
	 * This is the same separator key that getCalendarDateTimeFormat puts between the date and time
	 * parts.
	 */
	public String getCalendarDateSeparator() {
		return messageSource.getMessage("calendar.datetime.separator",null,LocaleContextHolder.getLocale());
	}
	
	/**
	 * Builds the pattern by joining three lookups in the order date, separator, time; for example
	 * "yyyy-MM-dd", " " and "HH:mm" give "yyyy-MM-dd HH:mm". Nothing is trimmed, so any whitespace
	 * in the messages is kept.
	 */
	public String getCalendarDateTimeFormat(Locale locale) {
		return messageSource.getMessage("calendar.date.format",null,locale) + 
				messageSource.getMessage("calendar.datetime.separator",null,locale)	+
				messageSource.getMessage("calendar.time.format",null,locale);
	}

	public String getCalendarDateTimeFormat() {
		return getCalendarDateTimeFormat(LocaleContextHolder.getLocale());
	}
	
	public String getCalendarTimeFormat(Locale locale) {
		return messageSource.getMessage("calendar.time.format",null,locale);
	}

	public String getCalendarTimeFormat() {
		return getCalendarTimeFormat(LocaleContextHolder.getLocale());
	}
	
	/**
	 * The validation patterns use their own keys, apart from the display and calendar formats, so
	 * a locale can define them differently.
	 */
	public String getValidationDatePattern() {
		return messageSource.getMessage("validation.date.pattern",null,LocaleContextHolder.getLocale());
	}

	public String getValidationDateTimePattern() {
		return messageSource.getMessage("validation.datetime.pattern",null,LocaleContextHolder.getLocale());
	}

	public int getMaxAvailableValues() {
		return maxAvailableValues;
	}

	public void setMaxAvailableValues(int maxAvailableValues) {
		this.maxAvailableValues = maxAvailableValues;
	}
	
	public String getTempFolderUri() {
		return tempFolderUri;
	}

	public void setTempFolderUri(String tempFolderUri) {
		this.tempFolderUri = tempFolderUri;
	}
	
    public String getDefaultFolderUri() {
        return defaultFolderUri;
    }

    public void setDefaultFolderUri(String defaultFolderUri) {
        this.defaultFolderUri = defaultFolderUri;
    }

	public String getJrxmlDebugPath() {
		return jrxmlDebugPath;
	}

	public void setJrxmlDebugPath(String jrxmlDebugPath) {
		this.jrxmlDebugPath = jrxmlDebugPath;
	}

	public String getDesign2schemaDebugPath() {
		return design2schemaDebugPath;
	}

	public void setDesign2schemaDebugPath(String design2schemaDebugPath) {
		this.design2schemaDebugPath = design2schemaDebugPath;
	}

	public int getMaxExecutionTimeSec() {
		return maxExecutionTimeSec;
	}

	public void setMaxExecutionTimeSec(int maxExecutionTimeSec) {
		this.maxExecutionTimeSec = maxExecutionTimeSec;
	}

	public int getMaxResultSetRows() {
		return maxResultSetRows;
	}

	public void setMaxResultSetRows(int maxQueryRows) {
		this.maxResultSetRows = maxQueryRows;
	}

	public boolean isSkipDomainDatabaseValidation() {
		return skipDomainDatabaseValidation;
	}

	public void setSkipDomainDatabaseValidation(boolean skipDomainDatabaseValidation) {
		this.skipDomainDatabaseValidation = skipDomainDatabaseValidation;
	}

	public boolean isSkipDatabaseSchemaValidation() {
		return skipDatabaseSchemaValidation;
	}

	/**
	 * Unlike the other setters, this one returns the instance, so calls can be chained.
	 */
	public ConfigurationObject setSkipDatabaseSchemaValidation(boolean skipDatabaseSchemaValidation) {
		this.skipDatabaseSchemaValidation = skipDatabaseSchemaValidation;
		return this;
	}
	
	/**
	 * Returns the stored map itself, so any change a caller makes is seen by every later reader.
	 */
	public HashMap getAdditionalParameterMap() {
		return additionalParameterMap;
	}

	public void setAdditionalParameterMap(HashMap additionalParameterMap) {
		this.additionalParameterMap = additionalParameterMap;
	}

	public List getSaveTopicURIPatternList() {
		return saveTopicURIPatternList;
	}

	public void setSaveTopicURIPatternList(List saveTopicURIPattern) {
		this.saveTopicURIPatternList = saveTopicURIPattern;
	}

	/**
	 * Queries the repository on every call, with a null execution context. The configured URI is
	 * returned only when the lookup gives a non-null folder. A null result, or any exception,
	 * falls back to the root "/"; that includes the NullPointerException thrown when no repository
	 * service is set.
	 */
	public String getTopicsURI() {
		try {
			Folder folder = getRepositoryService().getFolder(null, topicsURI);
			if (folder == null) {
				return "/";
			} else {
				return topicsURI;
			}
		} catch(Exception ex) {
			log.debug("topicsURI folder not found : " + topicsURI, ex);
			return "/";
		}
	}
	
	public void setTopicsURI(String topicsURI) {
		this.topicsURI = topicsURI;
	}

	public boolean isUseDataSourceTimeZoneInSQL() {
		return useDataSourceTimeZoneInSQL;
	}

	public void setUseDataSourceTimeZoneInSQL(boolean useDataSourceTimeZoneInSQL) {
		this.useDataSourceTimeZoneInSQL = useDataSourceTimeZoneInSQL;
	}
	
	public boolean isIgnoreTimeInTimestampFilter() {
		return this.ignoreTimeInTimestampFilter;
	}
	
	public void setIgnoreTimeInTimestampFilter(boolean ignoreTimeInTimestampFilter) {
		this.ignoreTimeInTimestampFilter = ignoreTimeInTimestampFilter;
	}

	public void setCanViewQuery(Boolean canViewQuery) {
		this.canViewQuery = canViewQuery;
	}

	public Boolean getCanViewQuery() {
		return canViewQuery;
	}

	public boolean isLimitMultiSelectWithMaxAvailableValues() {
		return limitMultiSelectWithMaxAvailableValues;
	}

	public void setLimitMultiSelectWithMaxAvailableValues(boolean limitMultiSelectWithMaxAvailableValues) {
		this.limitMultiSelectWithMaxAvailableValues = limitMultiSelectWithMaxAvailableValues;
	}

	public String getDomainDesignerDerivedTableQueryRegex() {
		return domainDesignerDerivedTableQueryRegex;
	}

	public void setDomainDesignerDerivedTableQueryRegex(String domainDesignerDerivedTableQueryRegex) {
		this.domainDesignerDerivedTableQueryRegex = domainDesignerDerivedTableQueryRegex;
	}

	public boolean isPrefetchFilterValues() {
		return prefetchFilterValues;
	}

	public void setPrefetchFilterValues(boolean prefetchFilterValues) {
		this.prefetchFilterValues = prefetchFilterValues;
	}
	
}
