package com.google.firebase.e;

import com.google.android.gms.tasks.OnFailureListener;

final class z
  implements o
{
  private j a;
  
  z(j task)
  {
    a = task;
  }
  
  @Override
  public final void a(Object listener, Object result)
  {
    OnFailureListener failureListener = (OnFailureListener)listener;
    j.a_2 value = (j.a_2)result;
    // Same order as y: ai.a().b() with the task first, then onFailure receives value.a().
    ai.a().b(a);
    failureListener.onFailure(value.a());
  }
}
