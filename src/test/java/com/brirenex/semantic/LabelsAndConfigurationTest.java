/*
 * Checks how the label resolver picks a display label for a presentation object. It uses a bundle
 * message keyed by id plus .label if there is one, then the object's own label, then its id. The
 * test also reads date formats and the topics folder from the configuration bean. The topics path
 * depends on repository state, so saving a folder changes it.
 */
package com.brirenex.semantic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.SchemaLabelResolver;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;

/** Display labels of presentation objects (bundle message, else label, else id) and the semantic layer configuration. */
class LabelsAndConfigurationTest {

    @Test
    void labelsAndConfiguration() throws Exception {
        SchemaImpl schema = SemanticContext.shopSchema();
        PresentationObject customer = schema.getPresentationObjectById("customer");
        PresentationObject amount = schema.getPresentationObjectById("amount");
        RepositoryService repository = SemanticContext.CTX.getBean("repositoryService", RepositoryService.class);

        SchemaLabelResolver plain = SemanticContext.CTX.getBean(SchemaLabelResolver.class);
        assertEquals("Customer", plain.getPresentationObjectLabel(customer, Locale.ENGLISH));
        StaticMessageSource bundle = new StaticMessageSource();
        bundle.addMessage("customer.label", Locale.ENGLISH, "Clients");
        // This resolver finds customer.label in the bundle. amount has no message, so its own
        // label is used.
        SchemaLabelResolver withBundle = new SchemaLabelResolver(bundle, repository);
        assertEquals("Clients", withBundle.getPresentationObjectLabel(customer, Locale.ENGLISH));
        assertEquals("Amount", withBundle.getPresentationObjectLabel(amount, Locale.ENGLISH));
        // With neither a message nor a label, the id itself comes back.
        amount.setLabel(null);
        assertEquals("amount", withBundle.getPresentationObjectLabel(amount, Locale.ENGLISH));

        ConfigurationObject config = SemanticContext.CTX.getBean(ConfigurationObject.class);
        assertEquals("yyyy-MM-dd", config.getDateFormat());
        assertEquals("yy-mm-dd HH:mm:ss", config.getCalendarDateTimeFormat(Locale.ENGLISH));
        // Before any topics folder is saved, the topics URI is the root.
        assertEquals("/", config.getTopicsURI());
        FolderImpl topics = new FolderImpl();
        topics.setName("topics");
        topics.setParentFolder("/public");
        // Saving a folder named topics under /public makes the configuration report that folder's
        // path.
        repository.saveResource(null, topics);
        assertEquals("/public/topics", config.getTopicsURI());
    }
}
