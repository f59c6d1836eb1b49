// Stand-in for a Firebase Storage internal (not served here), under the renamed name the first commit's y.java and
// z.java use: how one task listener is called with the task's result (the storage task j keeps its success and
// failure listeners with one of these each: y and z).
package com.google.firebase.e;

interface o {
    void a(Object listener, Object result);
}
