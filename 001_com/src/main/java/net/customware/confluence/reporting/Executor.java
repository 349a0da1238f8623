package net.customware.confluence.reporting;

import org.randombits.facade.Facadable;

/**
 * <p>
 * Represents an operation that can be attempted within a specified reporting
 * context.
 * 
 * @see Report
 */
@Facadable
public interface Executor<T>
{
    /**
     * Executes the operation.
     * 
     * @return the result of the operation.
     * @throws ReportException
     *             if the operation cannot be completed.
     */
    public T execute() throws ReportException;
}
