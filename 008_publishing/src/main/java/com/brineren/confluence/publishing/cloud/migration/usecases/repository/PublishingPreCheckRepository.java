/*
 * Supplies three pre-migration checks to the app migration framework: unsupported settings,
 * missing space counterparts and content restrictions. getAvailableChecks registers each check
 * with a shared map of resolution-step templates, and executeCheck routes a check id to the method
 * that asks ValidatePreFlightCheck for findings over the plan's spaces. Each check returns SUCCESS
 * when nothing is found, otherwise a WARNING or BLOCKING result whose steps-to-resolve key selects
 * one of those templates, plus a CSV attachment for counterparts and restrictions. Any exception
 * becomes CHECK_EXECUTION_ERROR with the generic template.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases.repository;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckResultBuilder;
import com.atlassian.migration.app.check.CheckSpec;
import com.atlassian.migration.app.check.CheckStatus;
import com.atlassian.migration.app.check.Container;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.atlassian.migration.app.check.PreMigrationCheckRepository;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.publishing.InternalPublishingConfigurationManager;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.CSVData;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.ValidatePreFlightCheck;
import com.brineren.confluence.publishing.content.entity.ContentRestrictionRecord;
import com.brineren.confluence.publishing.utils.DarkFeatureKeys;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class PublishingPreCheckRepository implements PreMigrationCheckRepository {

  private final static Logger log = LoggerFactory.getLogger(PublishingPreCheckRepository.class);

  /**
   * Prefix for every i18n key this class looks up; titles and template texts are read by appending
   * suffixes to it.
   */
  public static final String COMALA_CHECK_KEY = "brineren.migration.preflight.check";

  /**
   * Check ids, used both when specs are registered and when executeCheck dispatches, so the two
   * always agree.
   */
  protected final static String UNSUPPORTED_SETTINGS_CHECK = "unsupported-settings-check";
  protected final static String SPACE_COUNTERPARTS_CHECK = "source-target-space-restriction-check";
  protected final static String RESTRICTIONS_CHECK = "restrictions-check";

  /**
   * Steps-to-resolve keys: each is put into the map built by buildStepsToResolveTemplates and is
   * then named by a result to pick its text.
   */
  private final static String GENERIC_ERROR_MESSAGE = "generic-error-message";
  protected final static String SETTINGS_UNSUPPORTED_STEPS_TO_RESOLVE_WARNING = "unsupported-warning-message";
  private final static String COUNTERPARTS_STEP_TO_RESOLVE_WARNING = "space-counterparts-missing";
  private final static String RESTRICTIONS_STEP_TO_RESOLVE_WARNING = "restrictions-found";

  private final ValidatePreFlightCheck validatePreFlightCheck;
  private final CSVData restrictionsCSVData;
  private final CSVData spaceCounterpartsCSVData;
  private final InternalPublishingConfigurationManager publishingConfigurationManager;
  private final SpaceManager spaceManager;
  private final DarkFeatureManager darkFeatureManager;

  /**
   * The two CSVData beans are told apart by Spring qualifiers: one formats restriction records,
   * the other space counterpart pairs.
   */
  public PublishingPreCheckRepository(
      final ValidatePreFlightCheck validatePreFlightCheck,
      @Qualifier("restrictionsCSVData") final CSVData restrictionsCSVData,
      @Qualifier("spaceCounterpartsCSVData") final CSVData spaceCounterpartsCSVData,
      final InternalPublishingConfigurationManager publishingConfigurationManager,
      final SpaceManager spaceManager,
      final DarkFeatureManager darkFeatureManager) {
    this.validatePreFlightCheck = validatePreFlightCheck;
    this.spaceCounterpartsCSVData = spaceCounterpartsCSVData;
    this.restrictionsCSVData = restrictionsCSVData;
    this.publishingConfigurationManager = publishingConfigurationManager;
    this.spaceManager = spaceManager;
    this.darkFeatureManager = darkFeatureManager;
  }

  /**
   * Checks are added in the order settings, counterparts, restrictions. If building a spec throws
   * IllegalArgumentException, it is logged and the later specs are skipped, so the returned set
   * may hold fewer than three.
   */
  @Override
  public Set<CheckSpec> getAvailableChecks() {
    final HashSet<CheckSpec> checks = new HashSet<>();
    try {
      checks.add(createSettingsCheck());
      checks.add(createCounterpartCheck());
      checks.add(createRestrictionCheck());
    } catch (IllegalArgumentException e){
      log.error("Invalid checkID {} ", e.getMessage(), e);
    }

    return checks;
  }

  /**
   * Container ids from the plan are treated as space keys. An id matching none of the three checks
   * throws IllegalStateException instead of returning a result.
   */
  @Override
  public CheckResult executeCheck(final String checkId, final MigrationPlanContext migrationPlanContext) {
    Set<Container> spaceIds = migrationPlanContext.getContainers();
    log.info("Running checks for plan {}", migrationPlanContext.getPlanName());
    log.info("Context of the migration: {}", Arrays.toString(spaceIds.toArray()));
    List<String> spaceKeys = spaceIds.stream().map(Container::getId).collect(Collectors.toList());
    switch (checkId) {
      case UNSUPPORTED_SETTINGS_CHECK:
        return checkSettings(spaceKeys);
      case RESTRICTIONS_CHECK:
        return checkRestrictions(spaceKeys);
      case SPACE_COUNTERPARTS_CHECK:
        return checkCounterparts(spaceKeys);
    }
    throw new IllegalStateException("Unknown check: " + checkId);
  }


  /**
   * Builds the settings check spec with its localized title and the full template map; validation
   * errors are only logged, and the spec is still returned and registered.
   */
  private CheckSpec createSettingsCheck() {
    final CheckSpec unsupportedSettingsCheck = new CheckSpec(UNSUPPORTED_SETTINGS_CHECK,
        ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ".unsupported.title"),
        buildStepsToResolveTemplates());

    final List<String> validationErrors = unsupportedSettingsCheck.validate();
    if (!validationErrors.isEmpty()) {
      log.warn("unsupported check validation errors found: {}", validationErrors);
    }
    return unsupportedSettingsCheck;

  }

  /**
   * Same pattern for the restrictions check; every spec carries all four templates, not only the
   * one its check uses.
   */
  private CheckSpec createRestrictionCheck() {
    final CheckSpec unsupportedSettingsCheck = new CheckSpec(RESTRICTIONS_CHECK,
        ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ".restrictions.title"),
        buildStepsToResolveTemplates());

    final List<String> validationErrors = unsupportedSettingsCheck.validate();
    if (!validationErrors.isEmpty()) {
      log.warn("space restriction check validation errors found: {}", validationErrors);
    }
    return unsupportedSettingsCheck;

  }

  /**
   * Same pattern for the counterparts check.
   */
  private CheckSpec createCounterpartCheck() {
    final CheckSpec unsupportedSettingsCheck = new CheckSpec(SPACE_COUNTERPARTS_CHECK,
        ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ".counterparts.title"),
        buildStepsToResolveTemplates());

    final List<String> validationErrors = unsupportedSettingsCheck.validate();
    if (!validationErrors.isEmpty()) {
      log.warn("unsupported check validation errors found: {}", validationErrors);
    }
    return unsupportedSettingsCheck;

  }

  /**
   * Only spaces that take part in publishing, as a source or a target, are searched for restricted
   * content; other spaces are dropped first. Any restriction record turns the result into a
   * WARNING with the restrictions steps and a CSV of the records.
   */
  private CheckResult checkRestrictions(final List<String> spaceKeys) {
    try {
      CheckResultBuilder builder = CheckResultBuilder.resultBuilder(CheckStatus.SUCCESS);
      List<String> filteredSpaceKeys = spaceKeys.stream().filter(this::isPublishingConfigured).collect(Collectors.toList());
      final List<ContentRestrictionRecord> records = validatePreFlightCheck.getContentWithRestrictions(filteredSpaceKeys);
      if (!records.isEmpty()) {
        builder = CheckResultBuilder.resultBuilder(CheckStatus.WARNING);
        builder.withStepsToResolveKey(RESTRICTIONS_STEP_TO_RESOLVE_WARNING);
        builder.withCsvFileContent(restrictionsCSVData.generate(records));
      }
      return builder.build();
    } catch (Exception e) {
      log.error("checkContentRestrictions - Exception: {}", e.getMessage(), e);
      return CheckResultBuilder.resultBuilder(CheckStatus.CHECK_EXECUTION_ERROR).withStepsToResolveKey(GENERIC_ERROR_MESSAGE).build();
    }
  }

  /**
   * Unlike the other two checks, findings here give a BLOCKING status. All plan spaces are passed
   * without filtering, and the returned map, which pairs a space with another space and a string,
   * is rendered to CSV as it is.
   */
  private CheckResult checkCounterparts(final List<String> spaceKeys) {
    try {
      CheckResultBuilder builder = CheckResultBuilder.resultBuilder(CheckStatus.SUCCESS);
      Map<Space, ImmutablePair<Space, String>> counterparts = validatePreFlightCheck.checkPendingCounterparts(spaceKeys);
      if (!counterparts.isEmpty()) {
        builder = CheckResultBuilder.resultBuilder(CheckStatus.BLOCKING);
        builder.withStepsToResolveKey(COUNTERPARTS_STEP_TO_RESOLVE_WARNING);
        builder.withCsvFileContent(spaceCounterpartsCSVData.generate(counterparts));
      }
      return builder.build();
    } catch (Exception ex) {
      log.error("checkCounterparts - Exception: {}", ex.getMessage(), ex);
      return CheckResultBuilder.resultBuilder(CheckStatus.CHECK_EXECUTION_ERROR).withStepsToResolveKey(GENERIC_ERROR_MESSAGE).build();
    }
  }

  /**
   * Produces no CSV: a single yes or no answer from ValidatePreFlightCheck picks SUCCESS or
   * WARNING.
   */
  private CheckResult checkSettings(final List<String> spaceKeys) {
    try {
      CheckResultBuilder builder = CheckResultBuilder.resultBuilder(CheckStatus.SUCCESS);
      if (validatePreFlightCheck.hasUnsupportedSettings(spaceKeys)) {
        builder = CheckResultBuilder.resultBuilder(CheckStatus.WARNING);
        builder.withStepsToResolveKey(SETTINGS_UNSUPPORTED_STEPS_TO_RESOLVE_WARNING);
      }
      return builder.build();
    } catch (Exception ex) {
      log.error("checkSettings - Exception: {}", ex.getMessage(), ex);
      return CheckResultBuilder.resultBuilder(CheckStatus.CHECK_EXECUTION_ERROR).withStepsToResolveKey(GENERIC_ERROR_MESSAGE).build();
    }
  }

  /**
   * The map is built anew on each call, so the dark feature is read whenever a spec is created.
   * Text segments are wrapped in paragraph and ordered-item tags, each closed by the same short
   * end tag.
   */
  private Map<String, String> buildStepsToResolveTemplates() {
    final Map<String, String> stepsToResolve = new HashMap<>();
    // An absent dark-feature value counts as disabled through orElse(false). Enabled uses the base
    // unsupported-paragraph key, and disabled uses the key with a .v2 suffix.
    if (this.darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.MIGRATION_STATUS_SETTINGS.toString()).orElse(false)) {
      stepsToResolve.put(SETTINGS_UNSUPPORTED_STEPS_TO_RESOLVE_WARNING, "<paragraph> "
          + ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ".unsupported.warning.paragraph")
          + "</>");
    } else {
      stepsToResolve.put(SETTINGS_UNSUPPORTED_STEPS_TO_RESOLVE_WARNING, "<paragraph> "
        + ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ".unsupported.warning.paragraph" + ".v2")
        + "</>");
    }

    stepsToResolve.put(COUNTERPARTS_STEP_TO_RESOLVE_WARNING, "<paragraph>" +
        ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ".counterparts.warning.paragraph") + "</> "
        + "<ordered-item>" +
        ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ".counterparts.warning.orderedItem1") + "</>"
        + "<ordered-item>" +
        ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ".counterparts.warning.orderedItem2") + "</>"

    );
    stepsToResolve.put(RESTRICTIONS_STEP_TO_RESOLVE_WARNING, "<paragraph>"
        + ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ".restrictions.warning.paragraph") + "</> "
        + "<ordered-item>" +
        ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ".restrictions.warning.orderedItem1") + "</>"
        + "<ordered-item>" +
        ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ".restrictions.warning.orderedItem2") + "</>"
        + "<ordered-item>" +
        ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ".restrictions.warning.orderedItem3") + "</>"
        + "<ordered-item>" +
        ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ".restrictions.warning.orderedItem4") + "</>");
    stepsToResolve.put(GENERIC_ERROR_MESSAGE, "<paragraph>"
        + ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ".error.paragraph") + "</>"
    );

    return stepsToResolve;
  }

  /**
   * A space counts as configured if it has a public space, which makes it a source, or else a
   * source space, which makes it a target. The second lookup runs only when the first finds
   * nothing.
   */
  private boolean isPublishingConfigured(String spaceKey) {
    Space space = spaceManager.getSpace(spaceKey);
    Space target = publishingConfigurationManager.getPublicSpace(space);
    if(target != null){
      //Space is a source space
      return true;
    }
    Space source = publishingConfigurationManager.getSourceSpace(space);
    return source != null;
  }
}
