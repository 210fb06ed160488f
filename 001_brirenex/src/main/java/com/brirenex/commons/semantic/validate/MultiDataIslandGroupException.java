package com.brirenex.commons.semantic.validate;

/**
 * A presentation group whose items come from more than one data island.
 */
public class MultiDataIslandGroupException extends DomainValidateException
{
    private final String groupId;

    public MultiDataIslandGroupException(String message, String groupId) {
        super(message);
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
