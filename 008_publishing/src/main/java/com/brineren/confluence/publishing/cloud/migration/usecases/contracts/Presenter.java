package com.brineren.confluence.publishing.cloud.migration.usecases.contracts;

import java.util.List;

/**
 * This interface provides a way to abstractly decouple and delegate the way
 * in which information is presented (formatted).
 *
 * @param <T> The format that the input data must be in before being presented.
 *
 */
public interface Presenter<T> {

    /**
     *
     * Format and return the input data. The format that the data will be returned
     * in is determined by the generic <T> value.
     *
     * @param data Any set of data.
     * @param <U> The data type that the entity can understand and transform (i.e. type T).
     *
     * @return The input data formatted as per implementation.
     */
    <U> T present(List<U> data);

    <U> T present(U element);

}
