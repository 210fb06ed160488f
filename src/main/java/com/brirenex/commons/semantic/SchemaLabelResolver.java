/*
 * Resolves display text for presentation objects in a fixed order: a message key looked up in the
 * message source, then the object's literal text, then a fallback. Labels fall back to the object
 * id and descriptions to null. The overloads without a locale use the current thread's locale from
 * LocaleContextHolder.
 */
package com.brirenex.commons.semantic;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryContext;
import com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryUtil;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import java.io.Serializable;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class SchemaLabelResolver implements Serializable {
    private MessageSource messageSource;
    private RepositoryService repositoryService;

    public SchemaLabelResolver(MessageSource messageSource, RepositoryService repositoryService) {
        this.messageSource = messageSource;
        this.repositoryService = repositoryService;
    }

    public String getPresentationObjectLabel(PresentationObject po) {
        Locale locale = LocaleContextHolder.getLocale();
        return getPresentationObjectLabel(po, locale);
    }

    public String getPresentationObjectLabel(PresentationObject po, Locale locale) {
        return getPresentationObjectText(locale, po.getLabel(), po.getLabelId(), po.getId());
    }

    public String getPresentationObjectDescription(PresentationObject po) {
        Locale locale = LocaleContextHolder.getLocale();
        return getPresentationObjectDescription(po, locale);
    }

    public String getPresentationObjectDescription(PresentationObject po, Locale locale) {
        return getPresentationObjectText(locale, po.getDescription(), po.getDescriptionId(), null);
    }

    /**
     * For example, suppose an object has a labelId with no bundle entry, a null label and id
     * sales. The failed lookup throws and is caught, the null text is skipped, and the label
     * resolves to sales. The same object's description resolves to null.
     */
    private String getPresentationObjectText(Locale locale, String text, String textId, String defaultText) {
        String msg = null;
        // look for resource id in resource bundles first
        if (textId != null && messageSource != null) {
            try {
                // repository context may not be set for current thread
                if (RepositoryUtil.getThreadRepositoryContext() == null) {
                    RepositoryContext rc = new RepositoryContext();
                    rc.setRepository(repositoryService);
                    rc.setExecutionContext(ExecutionContextImpl.getRuntimeExecutionContext());
                    RepositoryUtil.setThreadRepositoryContext(rc);
                }
                msg = messageSource.getMessage(textId, null, locale);
            } catch (Exception e) {
                // fall back to the plain text
            }
            if (msg != null) {
                return msg;
            }
        }
        // get from label
        msg = text;
        if (msg != null) {
            return msg;
        }
        return defaultText;
    }

}
