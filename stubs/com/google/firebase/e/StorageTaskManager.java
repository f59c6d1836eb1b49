// Stand-in for a Firebase Storage internal (not served here): the registry of running storage tasks, which
// SuccessRaiser and FailureRaiser tell (unRegister) that a task has ended before its listeners see the result.
// Nothing in this process asks the registry about its tasks, so it keeps none.
package com.google.firebase.e;

final class StorageTaskManager {
    private static final StorageTaskManager INSTANCE = new StorageTaskManager();

    static StorageTaskManager getInstance() {
        return INSTANCE;
    }

    void unRegister(StorageTask<?> task) {
    }
}
