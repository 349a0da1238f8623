package com.brineren.confluence.workflow.supportconsole.infrastructure.contract;

/**
 * Lays out support data as text through a template, the data being $data in it.
 */
public interface SupportPresenter {

    <T> String toText(String templatePath, T data);
}
