package com.google.firebase.e;

import com.google.android.gms.tasks.OnSuccessListener;

final class SuccessRaiser
  implements OnRaise
{
  private StorageTask task;
  
  SuccessRaiser(StorageTask task)
  {
    this.task = task;
  }
  
  @Override
  public final void raise(Object listener, Object result)
  {
    OnSuccessListener successListener = (OnSuccessListener)listener;
    StorageTask.ProvideError snapshot = (StorageTask.ProvideError)result;
    // Runs StorageTaskManager.getInstance().unRegister(task) before the listener sees the result.
    StorageTaskManager.getInstance().unRegister(task);
    successListener.onSuccess(snapshot);
  }
}
