package com.brirenex.commons.datarator.jr;

import java.util.Comparator;

public class NumberComparator implements Comparator{
    public int compare(Object o1, Object o2) {
    	//Math.signum() returns signum function of the argument, the signum function is defined to return 
    	//0 if the argument is 0; 1.0 if the argument is greater than zero; -1.0 if the argument is less than zero.
        return (int) Math.signum(((Number) o1).doubleValue() - ((Number) o2).doubleValue());
    }
}
