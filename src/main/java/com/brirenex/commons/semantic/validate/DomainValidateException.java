/*
 * Validation error for a domain that can carry a list of child errors and an ErrorDescriptor. When
 * children are present, getMessage returns its own message followed by each child's message, one
 * per line.
 */
package com.brirenex.commons.semantic.validate;

import com.brirenex.jasperserver.api.ErrorDescriptorHolder;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DomainValidateException extends Exception implements ErrorDescriptorHolder<DomainValidateException> {
    /**
     * Null unless the list constructor was used. getMessage uses that null to tell a single error
     * from a series.
     */
    protected List<DomainValidateException> exceptionSeries;

    private ErrorDescriptor errorDescriptor;

    public DomainValidateException() {
    }

    public DomainValidateException(String message) {
        super(message);
    }

    /**
     * The message is taken from the descriptor, so a null descriptor fails here.
     */
    public DomainValidateException(ErrorDescriptor errorDescriptor) {
        this(errorDescriptor.getMessage());
        this.errorDescriptor = errorDescriptor;
    }

    public DomainValidateException(Throwable cause) {
        super(cause);
    }

    public DomainValidateException(String message, Throwable cause) {
        super(message, cause);
    }

    public DomainValidateException(String message, List<DomainValidateException> exceptionSeries)
    {        
        super(message);
        // Copies the caller's list, so later changes to it do not reach this exception. A null
        // list is rejected by the ArrayList constructor.
        this.exceptionSeries = new ArrayList<DomainValidateException>(exceptionSeries);
    }

    public ErrorDescriptor getErrorDescriptor() {
        return errorDescriptor;
    }

    @Override
    public DomainValidateException setErrorDescriptor(ErrorDescriptor errorDescriptor) {
        this.errorDescriptor = errorDescriptor;
        return this;
    }

    /**
     * Hands out the internal copy, so edits made through it change what getMessage prints.
     */
    public List<DomainValidateException> getExceptionSeries()
    {
        return exceptionSeries;    
    }
    
    /**
     * A parent "Invalid" with children "A" and "B" gives "Invalid\nA\nB\n". Each child's own
     * getMessage is called, so nested series expand recursively.
     */
    public String getMessage()
    {
        if (exceptionSeries == null)
        {
            return super.getMessage();
        }
        else
        {                
            StringBuffer sb = new StringBuffer();
            sb.append(super.getMessage()).append("\n");
            Iterator iter = exceptionSeries.iterator();
            while (iter.hasNext())
            {
                DomainValidateException ex = (DomainValidateException)iter.next();
                sb.append(ex.getMessage()).append('\n');
            }
            return sb.toString();
        }
    }
    
}
