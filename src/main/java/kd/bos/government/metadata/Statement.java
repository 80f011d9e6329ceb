/*
 * Declares operations that each take a Request: a boolean execute, a Result-list query,
 * int-returning update, insert and delete, and batch insert and update.
 */
package kd.bos.government.metadata;

import java.util.List;

public interface Statement {

    boolean execute(Request request);

    List<Result> executeQuery(Request request);

    int executeUpdate(Request request);

    int executeInsert(Request request);

    int[] executeInsertBatch(List<Request> request);

    int[] executeUpdateBatch(List<Request> request);

    int executeDelete(Request request);

}
