/*
 * One level of a multi-level select: its type, its name and its measure fields.
 */
package com.brirenex.commons.commonQuery;

import java.util.List;

public interface CommonLevel<ExprType> {
    public Type getType();
    public String getName();
    public List<CommonQueryField<ExprType>> getMeasures();

    public enum Type {
        /**
         * GROUP carries no fixed name, so a group level has to supply its own.
         */
        ALL("ALL__level"), GROUP(null), DETAIL("DETAIL__level");
        
        private String levelName;
        private Type(String levelName) {
            this.levelName = levelName;
        }
        String getLevelName() {
            return levelName;
        }
    }
}
