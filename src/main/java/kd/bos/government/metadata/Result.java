package kd.bos.government.metadata;

/**
 * One result of Statement.executeQuery.
 */
public class Result {
}
