package org.brametro.jdbc;

/**
 * Called back by {@link DatabasePolicy#accept(DatabasePolicyVisitor)} with the policy's kind.
 */
public interface DatabasePolicyVisitor {

    void visitCloudscape51();

    void visitDerby();
}
