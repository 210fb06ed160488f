package com.brirenex.jasperserver.api.metadata.common.service.impl;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;

/**
 * Stand-in for the host server's transaction manager (the server is not part of this program): the
 * in-memory repository writes each change at once and has no transactions, so a transaction here
 * holds nothing, and commit and rollback have nothing to write or undo.
 */
public class InMemoryRepositoryTransactionManager extends AbstractPlatformTransactionManager {

    protected Object doGetTransaction() {
        return new Object();
    }

    protected void doBegin(Object transaction, TransactionDefinition definition) {
    }

    protected void doCommit(DefaultTransactionStatus status) {
    }

    protected void doRollback(DefaultTransactionStatus status) {
    }
}
