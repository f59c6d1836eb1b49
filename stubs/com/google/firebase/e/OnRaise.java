// Stand-in for a Firebase Storage internal (not served here), which SuccessRaiser and FailureRaiser implement: how one
// task listener is called with the task's result (the storage task StorageTask keeps its success and failure
// listeners with one of these each).
package com.google.firebase.e;

interface OnRaise {
    void raise(Object listener, Object result);
}
