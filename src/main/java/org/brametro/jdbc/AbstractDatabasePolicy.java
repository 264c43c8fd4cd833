package org.brametro.jdbc;

/**
 * The base of every policy.
 */
public abstract class AbstractDatabasePolicy implements DatabasePolicy {
}
