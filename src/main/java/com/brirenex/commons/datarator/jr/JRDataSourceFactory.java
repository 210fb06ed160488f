package com.brirenex.commons.datarator.jr;

import com.brirenex.commons.dataset.CacheableDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.fill.JRBaseFiller;
import net.sf.jasperreports.engine.fill.JRFillObjectFactory;
import net.sf.jasperreports.engine.fill.JRFillParameter;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.query.QueryExecuterFactory;
import net.sf.jasperreports.engine.util.JRQueryExecuterUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JRDataSourceFactory {
	private static Logger log = LogManager.getLogger(JRDataSourceFactory.class);
    
	/**
	 * Filled on the first call to getAllBuiltinParameters and then returned as is, so factories
	 * registered afterwards are not picked up.
	 */
	private static Object[] allBuiltins;
	
	public static CacheableDataSet createDataSet(JRDataset dataset, Map params, QueryInterceptor queryInterceptor) throws JRException {
        return new JRDataSourceAdapter(dataset, params, queryInterceptor);
    }


    /**
     * create a JRQueryExecuter
     *
     * @param dataset : the dataset which holds the query (sql, hql, mdx ...)
     * @param params : the connection & parameters used to connect to data source
     * @return the JRQueryExecuter, or null if the dataset has no query
     * @throws net.sf.jasperreports.engine.JRException
     */
    public static JRQueryExecuter createJRQueryExecuter(JRDataset dataset, Map params) throws JRException {
        // Stays null when the dataset has no query, so callers must handle a null executer.
        JRQueryExecuter jrQueryExecuter = null;
        JRQuery query = dataset.getQuery();
        if (query == null) {
            return jrQueryExecuter;
        } else {
            // The caller's map is changed in place. It gets an entry pointing at itself, so the
            // converted map also carries REPORT_PARAMETERS_MAP as a fill parameter.
            params.put(JRParameter.REPORT_PARAMETERS_MAP, params);            
			QueryExecuterFactory queryExecuterFactory = JRQueryExecuterUtils.getInstance(
					DefaultJasperReportsContext.getInstance()).getExecuterFactory(query.getLanguage());

			// Builtins declared by the language's factory get an empty fill parameter unless
			// params already has a value under that name.
			Map fillParamMap =
				convertToFillParameters(params, queryExecuterFactory.getBuiltinParameters());
			
            return queryExecuterFactory.createQueryExecuter(DefaultJasperReportsContext.getInstance(), dataset, fillParamMap);
        }
    }

    /**
     * Convert the parameter values to a map of JRFillParameters, required by queryExecuterFactories.
     * <p/>
     * values that already are JRValueParameters are carried over as they are,
     * the paramValues map is set as the value of JRParameter.REPORT_PARAMETERS_MAP
     * <p/>
     * a fill parameter is created for each parameter declared by the dataset.
     * values that match no dataset parameter are left over and only logged.
     *
     * @param dataset
     * @param paramValues
     * @return Map
     */
    public static Map convertToFillParameters(JRDataset dataset, Map paramValues) {
        // A copy, so entries can be removed as they are consumed without touching the caller's
        // map. Whatever remains at the end is logged as leftover.
        Map unusedValues = new LinkedHashMap(paramValues);                           // use to store yet to be used parameter values (used for leftover values scenario)
        // A factory with no filler, used only to build the fake fill parameters below.
        JRFillObjectFactory fof = new JRFillObjectFactory((JRBaseFiller) null, null);
        Map fillParamMap = new LinkedHashMap();

        //values that already are value parameters are carried over to fillParamMap as they are
        Iterator iter = unusedValues.keySet().iterator();
        while (iter.hasNext()) {
            String pName = (String) iter.next();
            Object pValue = unusedValues.get(pName);
            if (pValue instanceof JRValueParameter) {
                fillParamMap.put(pName, pValue);
                // Removing through the iterator keeps the loop valid while it runs over the copy.
                iter.remove();
            }
        }

        //create JRParameters required by dataset
        for (int i = 0; i < dataset.getParameters().length; i++) {
            JRParameter param = dataset.getParameters()[i];
            // A value passed in as a JRValueParameter takes precedence over the dataset's own
            // declaration.
            if (!fillParamMap.containsKey(param.getName())) {
                JRFakeFillParameter ffp = new JRFakeFillParameter(param, fof);
                fillParamMap.put(param.getName(), ffp);

                //carry values of REPORT_PARAMETERS_MAP and connection etc.
                if (param.getName().equals(JRParameter.REPORT_PARAMETERS_MAP)) {
                    // This parameter receives the whole original map, including values the dataset
                    // does not declare.
                    ffp.setValue(paramValues);
                } else {
                    Object paramValue = unusedValues.get(param.getName());
                    // A null value leaves the parameter without a value, and its name stays among
                    // the leftovers that get logged.
                    if (paramValue != null) {
                        ffp.setValue(paramValue);
                        unusedValues.remove(param.getName());
                    }
                }
            }
        }

        //log leftover values
        if (!unusedValues.isEmpty()) {
            log.debug(unusedValues.size() + " values left over after going through dataset: " + unusedValues);
        }
        
        return fillParamMap;
    }
    

    /**
     * convert from a params map to fillParamMap, as required by queryExecuterFactory implementations
     *
     * @param params
     * @param builtInParams : name and class pairs of the builtin parameters
     * @return Map
     */
    public static Map convertToFillParameters(Map params, Object[] builtInParams) {
        JRFillObjectFactory fof = new JRFillObjectFactory((JRBaseFiller) null, null);
        Map fillParamMap = new LinkedHashMap();

        //convert params
        Iterator paramIter = params.keySet().iterator();
        while (paramIter.hasNext()) {
            String name = (String) paramIter.next();
            Object value = params.get(name);
            // values that already are value parameters are carried over as they are
            if (value instanceof JRValueParameter) {
                fillParamMap.put(name, value);
                continue;
            }

            JRDesignParameter dp = new JRDesignParameter();
            dp.setName(name);
            // A null value leaves the value class unset, since there is no class to take it from.
            if (value != null) {
                dp.setValueClass(value.getClass());
                dp.setValueClassName(value.getClass().getName());
            }
            JRFakeFillParameter ffp = new JRFakeFillParameter(dp, fof);
            ffp.setValue(value);
            fillParamMap.put(name, ffp);
        }

        //create builtins
        for (int i = 0; i < builtInParams.length; i += 2) {
            String name = (String) builtInParams[i];
            // Values from params take priority. A builtin only fills a name that is still free,
            // and it gets no value.
            if (!fillParamMap.containsKey(name)) {
                Class builtinClass = (Class) builtInParams[i + 1];
                JRDesignParameter dp = new JRDesignParameter();
                dp.setName(name);
                dp.setValueClass(builtinClass);
                dp.setValueClassName(builtinClass.getName());
                JRFakeFillParameter ffp = new JRFakeFillParameter(dp, fof);
                fillParamMap.put(name, ffp);
            }
        }


        return fillParamMap;
    }


    /**
     * add built in params to a fillParameterMap.  Get the parameter values from the values map.
     * a builtIn is only created if fillParamMap does not contain it yet.
     *  @param fillParamMap
     * @param builtInParams
     * @param values: the map containing the values
     * @return
     */
    public static Map addToFillParameters(Map fillParamMap, Object[] builtInParams, Map values) throws Exception {
        // With no builtins the map comes back unchanged. Otherwise fillParamMap is modified in
        // place and also returned.
        if (builtInParams == null) return fillParamMap;
        JRFillObjectFactory fof = new JRFillObjectFactory((JRBaseFiller) null, null);

        // Same pair layout as above, except that the second element is a class name String rather
        // than a Class.
        for (int i = 0; i < builtInParams.length; i += 2) {
            String name = (String) builtInParams[i];
            if (!fillParamMap.containsKey(name)) {
                JRDesignParameter dp = new JRDesignParameter();
                dp.setName(name);

                //try loading the class based on its name
                try {
                    // If the class cannot be loaded or the element is not a String, the parameter
                    // is still added, with no value class.
                    Class cl = Class.forName((String) builtInParams[i + 1]);
                    dp.setValueClass(cl);
                    dp.setValueClassName(cl.getName());
                } catch (Exception e) {
                    //value class stays unset
                }

                JRFakeFillParameter ffp = new JRFakeFillParameter(dp, fof);
                ffp.setValue(values != null ? values.get(name) : null);
                fillParamMap.put(name, ffp);
            }
        }


        return fillParamMap;
    }


    //**************************************************************************************************
    //Class JRFakeFillParameter
    //**************************************************************************************************
    private static class JRFakeFillParameter extends JRFillParameter {
        protected JRFakeFillParameter(JRParameter param, JRFillObjectFactory fillfac) {
            super(param, fillfac);
        }
    }
    
    /**
     * util to get all builtin parameters.
     * This loops over all registered queryExecuterFactory classes in jr properties.
     * Those that are not WrappedJRQueryExecuterFactory implementations.
     * Collect builtin parameters declared by those QueryExecuterFactory classes.
     * Report the collected parameters as allBuiltins parameters.
     *
     * @return Object[]
     */
    public static Object[] getAllBuiltinParameters() {
    	// Built on the first call; every later call returns the same array.
    	if (allBuiltins == null) {
	        // A set, so a factory class registered under several languages is asked for its
	        // builtins only once.
	        Set qefClassNames = new HashSet();
	        List qefProps = JRPropertiesUtil.getInstance(DefaultJasperReportsContext.getInstance()).getProperties("net.sf.jasperreports.query.executer.factory.");
	        Iterator qefIter = qefProps.iterator();
	        while (qefIter.hasNext()) {
	            JRPropertiesUtil.PropertySuffix prop = (JRPropertiesUtil.PropertySuffix) qefIter.next();
	            qefClassNames.add(prop.getValue());
	        }
	
	        List params = new ArrayList();
	        Iterator classNameIter = qefClassNames.iterator();
	        while (classNameIter.hasNext()) {
	            String className = (String) classNameIter.next();
	            QueryExecuterFactory qef = null;
	            try {
	                // A class that fails to load or instantiate is skipped without logging.
	                qef = (QueryExecuterFactory) Class.forName(className).newInstance();
	            } catch (Throwable t) {
	            }
	            // Wrapped factories are skipped, as are classes that failed to instantiate.
	            if ((qef instanceof WrappedJRQueryExecuterFactory) || (qef == null)) continue;
	
	            Object[] builtins = qef.getBuiltinParameters();
	            // The pair arrays of all factories are concatenated, so the result keeps the
	            // name/class layout and a name can appear more than once.
	            if (builtins != null) params.addAll(Arrays.asList(builtins));
	        }
	        allBuiltins = params.toArray();
    	}
        return allBuiltins;
    }
}
