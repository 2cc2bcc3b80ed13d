// Stand-in for the host's transactions: runs the callback and returns its result. There is no
// transaction underneath: nothing is rolled back when the callback throws.
package com.atlassian.sal.api.transaction;

public class TransactionTemplate {
    public <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
