/*
 * Holds a resolution error message that nothing here changes after construction.
 * DomELFieldResolver fills it with the parser's message.
 */
package com.brirenex.commons.commonQuery;

public class ResolutionErrorImpl implements ResolutionError {
    private String message;

    public ResolutionErrorImpl(String message) {
        super();
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

}
