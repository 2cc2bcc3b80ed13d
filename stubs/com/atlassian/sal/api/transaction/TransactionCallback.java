// Stand-in for the host's transactions: the work to run in a transaction.
package com.atlassian.sal.api.transaction;

@FunctionalInterface
public interface TransactionCallback<T> {
    T doInTransaction();
}
