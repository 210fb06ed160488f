/*
 * Copy of a JasperReports dataset whose query can be replaced. getWrappedDataset builds it through
 * AdHocObjectFactory, then sets a query made from the given text and language by assigning the
 * inherited query field directly.
 */
package com.brirenex.commons.datarator.jr;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.base.JRBaseDataset;

public class WrappedDataset extends JRBaseDataset {
    public WrappedDataset(JRDataset base, AdHocObjectFactory fac) {
        super(base, fac);
    }

    public void setQuery(JRQuery query) {
        this.query = query;
    }

    public static JRBaseDataset getWrappedDataset(JRDataset base, String queryText, String language) {
        AdHocObjectFactory fac = new AdHocObjectFactory();
        WrappedDataset wrappedDS = fac.getWrappedDataset(base);
        wrappedDS.setQuery(fac.getQuery(queryText, language));
        return wrappedDS;
    }

}
