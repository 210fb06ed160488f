package com.brirenex.jasperserver.api.engine.jasperreports.util;

import com.brirenex.jasperserver.api.metadata.common.domain.Query;

import java.util.Map;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.util.JRQueryExecuterUtils;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.LinkedMap;

/**
 * Stand-in for the host server's JRQueryExecuterAdapter (the server is not part of this program): only the members this code calls.
 * Runs a query through the executer factory of its language and collects the rows.
 */
public class JRQueryExecuterAdapter {

    /**
     * Runs the query with the given parameter values and returns, in row order, the value of
     * keyColumn of each row mapped to the values of columns (a later row with the same key wins).
     */
    public static OrderedMap executeQuery(Query query, String keyColumn, String[] columns, Map parameters) throws JRException {
        JasperReportsContext context = DefaultJasperReportsContext.getInstance();
        JRDesignQuery designQuery = new JRDesignQuery();
        designQuery.setLanguage(query.getLanguage());
        designQuery.setText(query.getSql());
        JRDesignDataset dataset = new JRDesignDataset(true);
        dataset.setQuery(designQuery);

        JRQueryExecuter executer = JRQueryExecuterUtils.getInstance(context)
                .getExecuterFactory(query.getLanguage()).createQueryExecuter(context, dataset, parameters);
        try {
            JRDataSource ds = executer.createDatasource();
            JRDesignField keyField = field(keyColumn);
            JRDesignField[] fields = new JRDesignField[columns.length];
            for (int i = 0; i < columns.length; i++) {
                fields[i] = field(columns[i]);
            }
            OrderedMap result = new LinkedMap();
            while (ds.next()) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = ds.getFieldValue(fields[i]);
                }
                result.put(ds.getFieldValue(keyField), values);
            }
            return result;
        } finally {
            executer.close();
        }
    }

    private static JRDesignField field(String name) {
        JRDesignField field = new JRDesignField();
        field.setName(name);
        // values are collected as the data source gives them
        field.setValueClassName(Object.class.getName());
        return field;
    }
}
