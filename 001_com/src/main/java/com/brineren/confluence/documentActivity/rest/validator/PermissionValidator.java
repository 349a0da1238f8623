/*
 * Declares permission checks for one page, several pages or several spaces, each fed the
 * annotations in force where it is called, and a helper that collects those annotations.
 */
package com.brineren.confluence.documentActivity.rest.validator;

import com.atlassian.crowd.exception.ApplicationPermissionException;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface PermissionValidator {
    void validate(Collection<Annotation> annotations, Long pageId) throws ApplicationPermissionException;

    void validatePages(Collection<Annotation> annotations, List<Long> pageIds) throws ApplicationPermissionException;

    void validateSpaces(Collection<Annotation> annotations, List<String> spaceKeys) throws ApplicationPermissionException;

    interface AnnotationGetterCommand {
        /**
         * Needs a local or anonymous class declared inside a method, else getEnclosingMethod
         * returns null and this throws; equal method and class annotations collapse into one set
         * entry.
         */
        default Collection<Annotation> getAllAnnotations() {
             Set<Annotation> annotations = Stream.of(
                    this.getClass().getEnclosingMethod().getAnnotations()
            ).collect(Collectors.toSet());
            annotations.addAll(
                    Stream.of(this.getClass().getEnclosingClass().getAnnotations()
                ).collect(Collectors.toSet()));
            return annotations;
        }
    }
}
