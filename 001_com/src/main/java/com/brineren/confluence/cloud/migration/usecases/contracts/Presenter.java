package com.brineren.confluence.cloud.migration.usecases.contracts;

import java.util.List;

/**
 * Presenter will accept a generic object and return a string or file with each presentation. the file is to avoid setting all the body
 * @param <T> -> returns either a string (Json data) or File with WRITE_OBJECT vall, exceptions on format will be trapped by the presenter
 */
public interface Presenter<T> {
    /**
     * The shown implementations catch serialization errors and log them rather than throwing.
     */
    public <U> T present(List<U> elements);
    public <U> T present(U element);
}
