/*
 * Single-method transform from input type Z to presented output type T.
 */
package com.brineren.confluence.documentActions.presenter;

public interface DocumentActionsPresenter<T, Z> {

    T present(Z dataIn);

}
