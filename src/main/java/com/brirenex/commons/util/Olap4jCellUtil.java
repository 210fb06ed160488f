package com.brirenex.commons.util;

import com.brirenex.jasperserver.api.JSException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.Collections;

/**
 * Runs a drillthrough on a Mondrian cell through reflection, matching classes by name only.
 */
public class Olap4jCellUtil {

	/**
	 * Retrives a result set for a row drillthrough
	 * 
	 * @param cell  the cell from which the drillthrough is initiated
	 * 
	 * @return an instance of a resultset 
	 */
	public static ResultSet drillThroughExtended(Object cell) throws Exception  {

        // Classes are compared by name, so the check does not depend on which class loader loaded
        // Mondrian.
        Class targetClass = cell.getClass();
        String tcname =  targetClass.getName();
        // XMLA cells get their own error code before the general type check.
        if(tcname.equals("org.olap4j.driver.xmla.XmlaOlap4jCell")){
        	throw new JSException("ADH_107_XML_DRILL_ERROR");
        }
        if(!tcname.equals("mondrian.olap4j.MondrianOlap4jCell")){
            throw new Exception("Error ! expecting an argument of Class 'mondrian.olap4j.MondrianOlap4jCell'  instead we got '" + tcname + "'");
        }
        
        // get the target classLoader  --------------------
        // with any luck we should find a copy of ResultSet here
        ClassLoader loader = targetClass.getClassLoader();
        Class resultSetClass = loader.loadClass(ResultSet.class.getName());
        if(resultSetClass == null){
        	throw new Exception("ERROR! can't load ResultSet class from mondiran class loader");
        }
        	
        
        // Get the instance field reference of the RolapCell member -----
        Field f = ReflectUtils.getFieldByTypeName(targetClass, "mondrian.rolap.RolapCell");
        // The RolapCell member is found by its type name, not its field name. If no field matches,
        // the method aborts.
        if(f == null){
        	throw new Exception("Error ! could not get Field of type 'mondrian.olap.Cell' from instance of '" + targetClass + "'");
        }
        
        // get field value -----
        Object cellMember = null;
        try
		{
        	// Access is forced so that a non-public field can still be read.
        	f.setAccessible(true);
			cellMember = f.get(cell);
		}
		catch (IllegalAccessException e)
		{
			throw new Exception("Cannot access (set) [" + f + "] field in target [" + cell + "]. Reason: " + e.getMessage());
		}
		
		// get it's class and verify ---------
		Class cellMemberClass = cellMember.getClass();
		String cellMemberClassName = cellMemberClass.getName();
		if(!cellMemberClassName.equals("mondrian.rolap.RolapCell")){
			throw new Exception("Error ! Expected mondrian.olap.Cell member to be of class mondrian.rolap.RolapCell but instead we got '" + cellMemberClassName + "'");
		}
		
		// get the method drillThroughInternal ----------------------
		Method m = ReflectUtils.getMethodByName(cellMemberClass, "drillThroughInternal");
		
		if( m == null){
			throw new Exception("Error !  Could not get method 'drillThroughInternal from '" + cellMemberClassName + "'");
		}
		
		// drillThroughInternal is called with 5 args; the last one is left null
		Object [] args = new Object[5];
		
		args[0] = new Integer(-1);  // maxrowCount
		args[1] = new Integer(-1);  // firstRowSet
		args[2] = Collections.EMPTY_LIST;
		args[3] = new Boolean(true);
		
		
		Object ret = null;
		
		// call method on field ------
		try
		{
			ret = m.invoke(cellMember, args);
		}
		// there is a specific error we want to trap from Mondrian.
		catch(InvocationTargetException e){
			// The cause is the exception thrown inside Mondrian. Only two kinds of cause are
			// mapped to their own error codes.
			Throwable cause =  e.getCause();
			if(cause instanceof NullPointerException){
				throw new JSException("ADH_1213_DRILLTHROUGH_NOT_SUPPORTED_MONDRIAN_GENERIC",  cause);
			}
			else if ( cause instanceof RuntimeException){
				// Mondrian reports an unsupported drillthrough with a message
				// containing "cannot do drillthrough"
				if(cause.getMessage() != null && cause.getMessage().toLowerCase().contains("cannot do drillthrough")){
					throw new JSException("ADH_1213_DRILLTHROUGH_NOT_SUPPORTED",  cause);
				}
			}
			// otherwise the cause is passed on to the caller
			throw new Exception("error on invoking RolapCell.drillThroughInternal", cause);
		}
		catch (Exception e)
		{
			// Reflection failures other than an exception thrown inside the method end up here.
			throw new Exception("error on invoking RolapCell.drillThroughInternal", e);
		}
		
		if(ret == null){
			   throw new Exception("Error !  NULL result from RolapCell.drillThroughInternal !");
				}
		
		// Now confirm return type is of class SqlStatement ------
		Class retClass = ret.getClass();
		String retClassName = retClass.getName();
		
		// This is checked by name again, so no Mondrian type is referenced at compile time.
		if(!retClassName.equals("mondrian.rolap.SqlStatement")){
			 throw new Exception("Error !  return type from drillThroughInternal was expected to be 'mondrian.rolap.SqlStatement' but instead we got '" + retClassName + "'");
				}
		
		// Call the getWrappedResultSet method on SqlStatement obj -----
		m = ReflectUtils.getMethodByName(retClass, "getWrappedResultSet");
		
		if(m == null){
			throw new Exception("Error ! unable to get method 'getWrappedResultSet' !");
		}
		
		// invoke
		Object ssmRet = null;
		
		try
		{
		 ssmRet = m.invoke(ret); // main call
		}
		catch (Exception e)
		{		
			throw new Exception("unable to dynamically invoke SqlStatement. ", e);
		}
		
		if(ssmRet == null){
			
			throw new Exception("Error !  NULL result from method 'getWrappedResultSet'");
		}
		
		return (ResultSet)ssmRet;
	}
	
	
	
	
}
