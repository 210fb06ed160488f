package com.brirenex.commons.semantic.validate;

/**
 * A presentation group whose items come from more than one data island.
 */
public class MultiDataIslandGroupException extends DomainValidateException
{
    public MultiDataIslandGroupException(String message, String groupId) {
        super(message);
    }
}
