/*
 * Reuses ReportUnitImpl as a data definer unit, reporting DataDefinerUnit as its implementing
 * interface.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;

import java.io.Serializable;

public class DataDefinerUnitImpl extends ReportUnitImpl implements DataDefinerUnit, Serializable {
    protected Class getImplementingItf() {
        return DataDefinerUnit.class;
    }
}
