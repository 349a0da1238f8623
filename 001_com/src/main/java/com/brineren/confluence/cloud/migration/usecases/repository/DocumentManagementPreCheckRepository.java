/*
 * Registers two pre-migration checks with the app migration framework and runs them on request.
 * getAvailableChecks builds one CheckSpec per check. Each spec carries a localized title and a map
 * of steps-to-resolve templates, keyed by the same constants that executeCheck later attaches to
 * its CheckResult, so a result can be paired with its template. executeCheck dispatches on the
 * check id: the restrictions check asks ValidatePreFlightCheck whether the plan's containers hold
 * restricted content, and the workflows check reports a warning. All text is read through
 * ComalaI18nBean, and the restrictions warning embeds the instance base URL from global settings.
 */
package com.brineren.confluence.cloud.migration.usecases.repository;

import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckResultBuilder;
import com.atlassian.migration.app.check.CheckSpec;
import com.atlassian.migration.app.check.CheckStatus;
import com.atlassian.migration.app.check.Container;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.atlassian.migration.app.check.PreMigrationCheckRepository;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.usecases.contracts.ValidatePreFlightCheck;
import com.brineren.confluence.i18n.ComalaI18nBean;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class DocumentManagementPreCheckRepository implements PreMigrationCheckRepository {
    /**
     * Log for DocumentManagementPreCheckRepository;
     */
    private static final Logger log = LoggerFactory.getLogger(DocumentManagementPreCheckRepository.class);
    /**
     * Prefix of every i18n key used here; for example, prefix + RESTRICTIONS_CHECK +
     * ".check.title" reads "brineren.migration.preflight.restrictions.check.title".
     */
    private static final String COMALA_CHECK_KEY = "brineren.migration.preflight.";
    /**
     * Each check id is both the CheckSpec id and a case label in executeCheck, so changing one
     * without the other makes executeCheck throw for that check.
     */
    private static final String RESTRICTIONS_CHECK = "restrictions";
    private static final String WORKFLOWS_ASSESSMENT_CHECK = "workflows";

    /**
     * Keys of the steps-to-resolve template maps; each result built below names one of these, and
     * that key must be in the map registered for the same check.
     */
    private static final String STEPS_TO_RESOLVE_RESTRICTIONS_WARNING = "steps-to-resolve-restrictions-found";
    private static final String STEPS_TO_RESOLVE_RESTRICTIONS_ERROR = "steps-to-resolve-restrictions-error";
    private static final String STEPS_TO_RESOLVE_WORKFLOWS_ASSESSMENT_WARNING = "steps-to-resolve-workflows-found";
    private static final String STEPS_TO_RESOLVE_WORKFLOWS_ASSESSMENT_ERROR = "steps-to-resolve-workflows-error";

    /**
     * Answers whether the given spaces hold restricted content; used only by the restrictions
     * check.
     */
    private final ValidatePreFlightCheck validatePreFlightCheck;
    /**
     * Generate Comala i18N messages.
     */
    private final ComalaI18nBean comalaI18nBean;

    /**
     * Source of the instance base URL inserted into the restrictions warning text.
     */
    private final GlobalSettingsManager globalSettingsManager;

    public DocumentManagementPreCheckRepository(
            ValidatePreFlightCheck validatePreFlightCheck,
            ComalaI18nBean comalaI18nBean,
            @ComponentImport
            @Qualifier("globalSettingsManager")
            GlobalSettingsManager globalSettingsManager)
    {
        this.validatePreFlightCheck = validatePreFlightCheck;
        this.comalaI18nBean = comalaI18nBean;
        this.globalSettingsManager = globalSettingsManager;
    }

    @Override
    public Set<CheckSpec> getAvailableChecks() {
        // Both specs go into one set; if building the first throws IllegalArgumentException the
        // second is never built, so the set can come back with one spec or none instead of the
        // exception reaching the caller.
        final HashSet<CheckSpec> checks = new HashSet<>();
        try {
            checks.add(createRestrictionsCheck());
            checks.add(createWorkflowAssessmentCheck());
        } catch (final IllegalArgumentException e) {
            log.error("Error during the execution of the pre-checks {}", e.getMessage());
        }
        return checks;
    }

    @Override
    public CheckResult executeCheck(final String checkId, final MigrationPlanContext migrationPlanContext) {
        log.info("Running checks for plan {}", migrationPlanContext.getPlanName());
        log.info("Context of the migration: {}", Arrays.toString(migrationPlanContext.getContainers().toArray()));
        // checkId is expected to be one of the ids registered by getAvailableChecks; any other
        // value throws IllegalStateException rather than returning a result.
        switch (checkId) {
            case RESTRICTIONS_CHECK:
                return checkContentRestrictions(migrationPlanContext.getContainers());
            case WORKFLOWS_ASSESSMENT_CHECK:
                return checkWorkflowsAssessment(migrationPlanContext.getContainers());
            default:
                throw new IllegalStateException("Unknown check: " + checkId);
        }
    }

    /**
     * Create the Defensible checks: identify content with restrictions.
     *
     * @return The @CheckSpec.
     */
    private CheckSpec createRestrictionsCheck() {

        // Title and templates are rendered to plain strings here, so the i18n text and the base
        // URL inside them are fixed when getAvailableChecks runs, not when a check executes.
        final CheckSpec restrictionsCheck = new CheckSpec(
                RESTRICTIONS_CHECK,
                comalaI18nBean.getText(COMALA_CHECK_KEY + RESTRICTIONS_CHECK + ".check.title"),
                buildStepsToResolveRestrictionsTemplates());
        // validate() problems are only logged; the spec is still returned and registered when it
        // reports errors.
        final List<String> validationErrors = restrictionsCheck.validate();
        if (!validationErrors.isEmpty()) {
            log.warn("Validation errors found: " + validationErrors);
        }

        return restrictionsCheck;
    }

    private CheckSpec createWorkflowAssessmentCheck() {
        // Built the same way as the restrictions spec, with the workflows id, title key and
        // template map.
        final CheckSpec workflowsCheck = new CheckSpec(
                WORKFLOWS_ASSESSMENT_CHECK,
                comalaI18nBean.getText(COMALA_CHECK_KEY + WORKFLOWS_ASSESSMENT_CHECK + ".check.title"),
                buildStepsToResolveWorkflowsTemplates());

        final List<String> validationErrors = workflowsCheck.validate();
        if (!validationErrors.isEmpty()) {
            log.warn("Validation errors found: {}", validationErrors);
        }

        return workflowsCheck;
    }

    /**
     * Check if there are content where the readers and editors are limited to certain groups of users.
     *
     * @param containers The list of @Containers to validate.
     * @return The @CheckResult.
     */
    private CheckResult checkContentRestrictions(final Set<Container> containers) {
        try {
            // Starts as SUCCESS and is swapped for a BLOCKING builder only when restricted content
            // is found; no steps key is attached on success.
            CheckResultBuilder builder = CheckResultBuilder.resultBuilder(CheckStatus.SUCCESS);
            // Each container id is passed on as a space key, e.g. containers with ids A and B
            // become the list [A, B].
            final List<String> spaceKeys =
                    containers.stream().map(Container::getId).collect(Collectors.toList());
            if (validatePreFlightCheck.existsContentWithRestrictions(spaceKeys)) {
                builder = CheckResultBuilder.resultBuilder(CheckStatus.BLOCKING);
                builder.withStepsToResolveKey(STEPS_TO_RESOLVE_RESTRICTIONS_WARNING);
            }
            return builder.build();
        } catch (Exception e) {
            log.error("checkContentRestrictions - Exception: {}", e.getMessage(), e);
            return CheckResultBuilder.resultBuilder(CheckStatus.CHECK_EXECUTION_ERROR)
                    .withStepsToResolveKey(STEPS_TO_RESOLVE_RESTRICTIONS_ERROR)
                    .build();
        }
    }

    private CheckResult checkWorkflowsAssessment(final Set<Container> containers) {
        try {
            // Produces WARNING with the workflows warning key on every call, so the assessment
            // text is shown for every plan; only an exception while building turns it into
            // CHECK_EXECUTION_ERROR.
            CheckResultBuilder builder = CheckResultBuilder.resultBuilder(CheckStatus.WARNING);
            builder.withStepsToResolveKey(STEPS_TO_RESOLVE_WORKFLOWS_ASSESSMENT_WARNING);
            return builder.build();
        } catch (Exception e) {
            log.error("checkContentRestrictions - Exception: {}", e.getMessage(), e);
            return CheckResultBuilder.resultBuilder(CheckStatus.CHECK_EXECUTION_ERROR)
                    .withStepsToResolveKey(STEPS_TO_RESOLVE_WORKFLOWS_ASSESSMENT_ERROR)
                    .build();
        }
    }

    /**
     * Html templates shown in case of checkFailure.
     *
     * @return The html Templates according to the status of checks.
     */
    private Map<String, String> buildStepsToResolveRestrictionsTemplates() {
        // Each i18n text is wrapped in <paragraph> or <ordered-item> and closed with a generic </>
        // tag; the error entry is a single paragraph.
        Map<String, String> stepsToResolve = new HashMap<>();
        // The first ordered item receives the base URL without its scheme as its message argument.
        stepsToResolve.put(STEPS_TO_RESOLVE_RESTRICTIONS_WARNING,
                "<paragraph>"
                        + comalaI18nBean.getText(COMALA_CHECK_KEY + RESTRICTIONS_CHECK + ".check.warning.paragraph1")
                        + "</> <paragraph>"
                        + comalaI18nBean.getText(COMALA_CHECK_KEY + RESTRICTIONS_CHECK + ".check.warning.paragraph2")
                        + "</> <ordered-item>"
                        + comalaI18nBean.getText(COMALA_CHECK_KEY + RESTRICTIONS_CHECK
                        + ".check.warning.orderedItem1", new Object[]{getBaseUrlWithoutScheme()})
                        + "</><ordered-item>"
                        + comalaI18nBean.getText(COMALA_CHECK_KEY + RESTRICTIONS_CHECK
                        + ".check.warning.orderedItem2") + "</><ordered-item>"
                        + comalaI18nBean.getText(COMALA_CHECK_KEY + RESTRICTIONS_CHECK
                        + ".check.warning.orderedItem3") + "</>");
        stepsToResolve.put(STEPS_TO_RESOLVE_RESTRICTIONS_ERROR,
                "<paragraph>"
                        + comalaI18nBean.getText(COMALA_CHECK_KEY + RESTRICTIONS_CHECK + ".check.error.paragraph")
                        +"</>");
        return stepsToResolve;
    }

    /**
     * Html template shown in case of checkFailure.
     *
     * @return The html Templates according to the status of checks.
     */
    private Map<String, String> buildStepsToResolveWorkflowsTemplates() {
        // Same layout as the restrictions map, but the list entries use <unordered-item> and a
        // final paragraph follows them.
        Map<String, String> stepsToResolve = new HashMap<>();
        stepsToResolve.put(STEPS_TO_RESOLVE_WORKFLOWS_ASSESSMENT_WARNING,
                "<paragraph>"
                        + comalaI18nBean.getText(COMALA_CHECK_KEY + WORKFLOWS_ASSESSMENT_CHECK + ".check.warning.paragraph")
                        + "</> <paragraph>"
                        + comalaI18nBean.getText(COMALA_CHECK_KEY + WORKFLOWS_ASSESSMENT_CHECK + ".check.warning.paragraph2")
                        + "</><unordered-item>"
                        + comalaI18nBean.getText(COMALA_CHECK_KEY + WORKFLOWS_ASSESSMENT_CHECK
                         + ".check.warning.orderedItem2")
                        + "</><unordered-item>"
                        + comalaI18nBean.getText(COMALA_CHECK_KEY + WORKFLOWS_ASSESSMENT_CHECK
                        + ".check.warning.orderedItem3")
                        + "</><paragraph>"
                        + comalaI18nBean.getText(COMALA_CHECK_KEY + WORKFLOWS_ASSESSMENT_CHECK
                        + ".check.warning.paragraph3")
                        + "</>");
        stepsToResolve.put(STEPS_TO_RESOLVE_WORKFLOWS_ASSESSMENT_ERROR,
                "<paragraph>"
                        + comalaI18nBean.getText(COMALA_CHECK_KEY + WORKFLOWS_ASSESSMENT_CHECK + ".check.error.paragraph")
                        +"</>");
        return stepsToResolve;
    }

    private String getBaseUrlWithoutScheme() {
        String domainName = globalSettingsManager.getGlobalSettings().getBaseUrl();
        try {
            URI uri = new URI(domainName);
            // Construir la parte del dominio con la ruta (sin el esquema)
            String authority = uri.getAuthority();  // Obtiene el "domain:port" sin el esquema
            String path = uri.getRawPath();  // Obtiene la ruta

            return authority + (path != null ? path : "");
        } catch (URISyntaxException e) {
            // A base URL that does not parse as a URI is returned unchanged, scheme included.
            return domainName;
        }
    }
}
