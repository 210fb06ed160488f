/*
 * Marker value for cells hidden by paging; all instances are equal and share one hash code, so
 * fresh instances compare equal.
 */
package com.brirenex.commons.datarator;

public class NoData {
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof NoData){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return NoData.class.hashCode();
    }
}
