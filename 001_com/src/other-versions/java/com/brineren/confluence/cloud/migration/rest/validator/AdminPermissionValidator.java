/*
 * Checks that the current Confluence user may use application-level admin endpoints. validate
 * reads the user from AuthenticatedUserThreadLocal. hasPermission first requires each permission
 * named in a PermissionRequired annotation and then requires ADMINISTER on the application, so a
 * user lacking ADMINISTER is refused even without an annotation.
 */
package com.brineren.confluence.cloud.migration.rest.validator;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.validators.PermissionValidator;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

@Component("adminPermissionValidator")
public class AdminPermissionValidator implements PermissionValidator {

  private final PermissionManager permissionManager;

  public AdminPermissionValidator(
    @ComponentImport PermissionManager permissionManager
  ) {
    this.permissionManager = permissionManager;
  }

  @Override
  public void validate(Collection<Annotation> annotations, Long pageId)
    throws ApplicationPermissionException {}

  @Override
  public void validate(Collection<Annotation> annotations)
    throws ApplicationPermissionException {
    final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    // A false result means any named permissions passed but ADMINISTER did not, and it produces
    // this generic message. A missing named permission throws earlier inside hasPermission with a
    // more specific one.
    if (!hasPermission(annotations, user)) {
      throw new ApplicationPermissionException(
        "Forbidden: The user has no admin permission on the application."
      );
    }
  }

  @Override
  public void validatePages(Collection<Annotation> annotations, List<Long> pageIds) {}

  @Override
  public void validateSpaces(Collection<Annotation> annotations, List<String> spaceKeys) {}

  private boolean hasPermission(
    Collection<Annotation> annotations,
    ConfluenceUser user
  ) throws ApplicationPermissionException {
    // Only the first PermissionRequired annotation found is used, and any later ones are ignored.
    PermissionRequired annotation = (PermissionRequired) annotations
      .stream()
      .filter(a -> a.annotationType().equals(PermissionRequired.class))
      .findFirst()
      .orElse(null);

    if (annotation != null) {
      // Permissions are checked in declared order, and the first missing one throws. With value
      // {"ADMINISTER", "EXPORT"} and no ADMINISTER, EXPORT is never checked. A null user is named
      // Anonymous user in the message.
      for (String permission : annotation.value()) {
        if (
          !permissionManager.hasPermission(
            user,
            Permission.forName(permission),
            PermissionManager.TARGET_APPLICATION
          )
        ) {
          throw new ApplicationPermissionException(
            (user == null ? "Anonymous user" : user.getName()) +
            " has no " +
            permission +
            " permission over " +
            PermissionManager.TARGET_APPLICATION
          );
        }
      }
    }

    // This check runs even after each named permission passed, so ADMINISTER is required on every
    // call whatever the annotation lists.
    return permissionManager.hasPermission(
      user,
      Permission.ADMINISTER,
      PermissionManager.TARGET_APPLICATION
    );
  }
}
