package kd.bos.government.metadata;

/**
 * The request a Statement runs.
 */
public class Request {
}
