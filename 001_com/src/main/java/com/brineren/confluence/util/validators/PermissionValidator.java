/*
 * Declares checks that take a collection of annotations plus nothing, one page id, a list of page
 * ids or a list of space keys. They report refusal by throwing ApplicationPermissionException. The
 * nested AnnotationGetterCommand lets a class declared inside a method gather the annotations of
 * that method and of its enclosing class.
 */
package com.brineren.confluence.util.validators;

import com.atlassian.crowd.exception.ApplicationPermissionException;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface PermissionValidator {

    void validate(Collection<Annotation> annotations, Long pageId) throws ApplicationPermissionException;

    void validate(Collection<Annotation> annotations) throws ApplicationPermissionException;

    void validatePages(Collection<Annotation> annotations, List<Long> pageIds) throws ApplicationPermissionException;

    void validateSpaces(Collection<Annotation> annotations, List<String> spaceKeys) throws ApplicationPermissionException;

    interface AnnotationGetterCommand {
        // collects annotations of the enclosing method and the enclosing class
        default Collection<Annotation> getAllAnnotations() {
            // getEnclosingMethod returns null unless the implementing class is declared inside a
            // method, so callers must create it there. The Set drops duplicate annotations.
            final Set<Annotation> annotations = Stream.of(this.getClass().getEnclosingMethod().getAnnotations()).collect(Collectors.toSet());
            annotations.addAll(Stream.of(this.getClass().getEnclosingClass().getAnnotations()).collect(Collectors.toSet()));
            return annotations;
        }
    }
}
