package com.calravik.retail.android.internal.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.calravik.retail.android.internal.store.DatabaseProvider;
import com.calravik.retail.android.internal.util.PlotLogger;

import java.util.LinkedList;

public class DatabaseTaskQueue implements TaskQueue {
  private final Context context;
  private final LinkedList<Task> queue = new LinkedList<Task>();
  private final DatabaseProvider databaseProvider;
  private boolean draining = false;
  private DrainTask drainTask = null;

  public DatabaseTaskQueue(DatabaseProvider databaseProvider, Context context) {
    this.context = context;
    this.databaseProvider = databaseProvider;
  }

  /**
   * Queues the task and starts opening the database if that is not running yet.
   */
  @Override
  public final void post(Task task) {
    // While not draining, tasks wait in the queue and at most one DrainTask exists. During a
    // drain they run synchronously on the caller's thread.
    if (!draining) {
      queue.add(task);

      if (drainTask == null) {
        drainTask = new DrainTask();
        drainTask.execute();
      }
    } else {
      task.run();
    }
  }

  @Override
  public final boolean isBusy() {
    // Because && binds tighter than ||, this reads (task pending and not draining) or queue not
    // empty.
    return drainTask != null && !draining || !queue.isEmpty();
  }

  @Override
  public final void remove(Task task) {
    // A task still waiting in the queue is taken out, so it never runs.
    queue.remove(task);
  }

  private class DrainTask extends AsyncTask<Void, Void, Void> {
    private SQLiteDatabase database;

    /**
     * If opening fails, the error is logged and database stays null. The queued tasks still
     * run in onPostExecute.
     */
    private Void openDatabase() {
      try {
        database = databaseProvider.getDatabase();
      } catch (Exception e) {
        PlotLogger.error(context, "Unable to initialize DB", e);
      }

      return null;
    }

    @Override
    protected Void doInBackground(Void... voids) {
      return openDatabase();
    }

    private void drainQueue() {
      // The flag is set before running tasks, so tasks added during the drain run
      // immediately instead of joining the queue.
      draining = true;

      try {
        try {
          while (!queue.isEmpty()) {
            Task task = queue.removeFirst();

            task.run();
          }
        } finally {
          // draining and drainTask are reset even when the database could not be opened or closed.
          if (database != null) {
            try {
              database.close();
            } catch (Exception e) {
              PlotLogger.error(context, "Failed to close DB connection", e);
            }
          }
          draining = false;
          drainTask = null;
        }
      } catch (Throwable e) {
        PlotLogger.error(context, "Unhandled exception in onPostExecute", e);
      }
    }

    @Override
    protected void onPostExecute(Void nothing) {
      // AsyncTask calls onPostExecute on the main thread, so the queue is drained there after the
      // background open.
      drainQueue();
    }
  }
}
