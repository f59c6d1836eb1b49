package com.google.firebase.e;

import com.google.android.gms.tasks.OnFailureListener;

final class FailureRaiser
  implements OnRaise
{
  private StorageTask task;
  
  FailureRaiser(StorageTask task)
  {
    this.task = task;
  }
  
  @Override
  public final void raise(Object listener, Object result)
  {
    OnFailureListener failureListener = (OnFailureListener)listener;
    StorageTask.ProvideError snapshot = (StorageTask.ProvideError)result;
    // Same order as SuccessRaiser: unRegister(task) first, then onFailure receives snapshot.getError().
    StorageTaskManager.getInstance().unRegister(task);
    failureListener.onFailure(snapshot.getError());
  }
}
