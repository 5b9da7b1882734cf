/*
 * Body of a worker thread: runs the procedure, keeps the first failure in workerError for
 * nextWorker to rethrow, and always clears worker and wakes threads waiting on sharedRow.
 */
package db.jdbc;

import lib.util.XArray;

//=============================================================================

class WorkerTask implements java.lang.Runnable
{

  final XArray args;
  final SQLWorkerProcedure procedure;

  WorkerTask (SQLWorkerProcedure p, XArray args)
  {
    this.procedure = p;

    this.args = args;
  }

  public void run()
  {
    try
    {
      this.procedure.run(this.args);
    }
    catch (java.lang.AssertionError e)
    {
      if (procedure.workerError == null)
      {
        procedure.workerError = e;
      }
    }
    catch (Exception e)
    {
      if (procedure.workerError == null)
      {
        procedure.workerError = e;
      }
    }
    finally
    {
      // Clearing worker here makes isRunning false and releases threads waiting in nextWorker and
      // postMessage.
      synchronized (procedure.sharedRow)
      {
        procedure.worker = null;

        procedure.sharedRow.notifyAll();
      }
    }
  }

}
