package com.calravik.retail.android.internal.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.calravik.retail.android.internal.store.DatabaseProvider;
import com.calravik.retail.android.internal.util.PlotLogger;

import java.util.LinkedList;

public class LocationSinkQueue implements ListenerRegistry {
  private final Context context;
  private final LinkedList<Listener> queue = new LinkedList<Listener>();
  private final DatabaseProvider databaseProvider;
  private boolean draining = false;
  private DrainTask drainTask = null;

  public LocationSinkQueue(DatabaseProvider databaseProvider, Context context) {
    this.context = context;
    this.databaseProvider = databaseProvider;
  }

  /**
   * Queues the listener and starts opening the database if that is not running yet.
   */
  @Override
  public final void addListener(Listener listener) {
    // While not draining, listeners wait in the queue and at most one DrainTask exists. During a
    // drain they run synchronously on the caller's thread.
    if (!draining) {
      queue.add(listener);

      if (drainTask == null) {
        drainTask = new DrainTask();
        drainTask.execute();
      }
    } else {
      listener.run();
    }
  }

  @Override
  public final boolean isActive() {
    // Because && binds tighter than ||, this reads (task pending and not draining) or queue not
    // empty.
    return drainTask != null && !draining || !queue.isEmpty();
  }

  @Override
  public final void removeListener(Listener callback) {
    // A listener still waiting in the queue is taken out, so it never runs.
    queue.remove(callback);
  }

  private class DrainTask extends AsyncTask<Void, Void, Void> {
    private SQLiteDatabase database;

    /**
     * If opening fails, the error is logged and database stays null. The queued listeners still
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
      // The flag is set before running listeners, so listeners added during the drain run
      // immediately instead of joining the queue.
      draining = true;

      try {
        try {
          while (!queue.isEmpty()) {
            Listener callback = queue.removeFirst();

            callback.run();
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
