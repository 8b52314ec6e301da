/*
 * Reports whether every batched read cursor in a bucket map has reached END; an empty map counts
 * as ended.
 */
package app.response;

import app.row.BatchedReadCursor;

import java.util.Map;

public class ResponseStatuses {

  public static boolean allEnded(Map<Integer, BatchedReadCursor> buckets) {
    for (BatchedReadCursor status : buckets.values()) {
      if (!status.getState().equals(BatchedReadCursor.CursorState.END)) {
        return false;
      }
    }
    return true;
  }
}
