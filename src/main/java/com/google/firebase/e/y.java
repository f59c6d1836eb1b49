package com.google.firebase.e;

import com.google.android.gms.tasks.OnSuccessListener;

final class y
  implements o
{
  private j a;
  
  y(j task)
  {
    a = task;
  }
  
  @Override
  public final void a(Object listener, Object result)
  {
    OnSuccessListener successListener = (OnSuccessListener)listener;
    j.a_2 value = (j.a_2)result;
    // Runs ai.a().b() with the task before the listener sees the result.
    ai.a().b(a);
    successListener.onSuccess(value);
  }
}
