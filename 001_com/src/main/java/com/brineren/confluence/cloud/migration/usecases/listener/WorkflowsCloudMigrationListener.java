/*
 * Sends this app's workflow data from a Confluence server to the cloud, as one of three named
 * transfers that the migration platform runs. When a transfer starts, onStartAppMigration pages
 * through the transfer's Confluence space containers and collects their keys. It then asks the
 * workflow service, inside a read-write transaction, which of those spaces have workflows, and
 * uses the transfer name to build one or two Migration objects through the injected processors.
 * Each Migration is written to a JSON file by the file presenter and streamed to the gateway as
 * app data. getTransferDefinitions declares how the three transfers are chained.
 */
package com.brineren.confluence.cloud.migration.usecases.listener;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.disco.MultiTransferDiscoverableListener;
import com.atlassian.migration.app.disco.TransferDefinition;
import com.atlassian.migration.app.disco.TransferInfo;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.cloud.migration.entity.domain.metadata.Metadata;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.cloud.migration.usecases.CsvActivityMigrationProcessor;
import com.brineren.confluence.cloud.migration.usecases.CurrentStateMigrationProcessor;
import com.brineren.confluence.cloud.migration.usecases.GlobalWorkflowMigrationProcessor;
import com.brineren.confluence.cloud.migration.usecases.MetadataMigrationProcessor;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageActivityMigrationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageMetadataMigrationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.Presenter;
import com.brineren.confluence.cloud.migration.usecases.contracts.SpaceMigrationProcessor;
import com.brineren.confluence.license.ComalaDocumentAppManager;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.WorkflowService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Exported as a service so the migration platform can find this listener. The platform calls
 * getTransferDefinitions to learn the transfers and onStartAppMigration once per transfer.
 */
@Component
@ExportAsService
public class WorkflowsCloudMigrationListener implements MultiTransferDiscoverableListener {

  private static final Logger log =
      LoggerFactory.getLogger(WorkflowsCloudMigrationListener.class);
  /**
   * The three transfer names are declared in getTransferDefinitions and matched again in the
   * switch of onStartAppMigration, so a name is only processed if both places use the same
   * constant.
   */
  public static final String GLOBAL_WORKFLOWS_TRANSFER_NAME = "Global Workflow Definitions";
  public static final String CURRENT_STATE_AND_CUSTOM_WORKFLOWS_TRANSFER_NAME = "Space Workflows & Page State";
  public static final String DOCUMENT_ACTIVITY_AND_METADATA_TRANSFER_NAME = "Document Activity & Metadata";
  private final PluginLicenseManager licenseManager;
  private final Presenter<File> fileJsonPresenter;
  private final Presenter<String> jsonPresenter;
  private final SpaceMigrationProcessor spaceMigrationProcessor;
  private final CurrentStateMigrationProcessor currentStateMigrationProcessor;
  private final CsvActivityMigrationProcessor csvActivityMigrationProcessor;
  private final GlobalWorkflowMigrationProcessor globalWorkflowMigrationProcessor;
  private final MetadataMigrationProcessor metadataMigrationProcessor;

  /**
   * Used only to serialise the migration details for the opening log line.
   */
  private final ObjectMapper objectMapper;
  private final ComalaDocumentAppManager comalaDocumentAppManager;
  private final WorkflowService workflowService;
  private final ReadWriteTransactionService readWriteTransactionService;
  private final GeneratePageActivityMigrationData pageActivityGeneratorUseCase;
  private final GeneratePageMetadataMigrationData pageMetadataGeneratorUseCase;
  /**
   * Page size for space containers, e.g. 120 spaces arrive as pages of at most 50.
   */
  private static final int SPACE_CONTAINERS_BATCH = 50;


  /**
   * Both presenters share the Presenter type, so the qualifiers decide which bean fills each
   * parameter. The ObjectMapper is built here rather than injected.
   */
  public WorkflowsCloudMigrationListener(
      @ComponentImport PluginLicenseManager pluginLicenseManager,
      @Qualifier("fileJsonPresenter") Presenter<File> fileJsonPresenter,
      @Qualifier("jsonPresenter") Presenter<String> jsonPresenter,
      ComalaDocumentAppManager comalaDocumentAppManager,
      SpaceMigrationProcessor spaceMigrationProcessor, CurrentStateMigrationProcessor currentStateMigrationProcessor,
      CsvActivityMigrationProcessor csvActivityMigrationProcessor, GlobalWorkflowMigrationProcessor globalWorkflowMigrationProcessor,
      MetadataMigrationProcessor metadataMigrationProcessor, WorkflowService workflowService,
      ReadWriteTransactionService readWriteTransactionService, GeneratePageActivityMigrationData pageActivityGeneratorUseCase,
      GeneratePageMetadataMigrationData pageMetadataGeneratorUseCase) {

    this.licenseManager = pluginLicenseManager;
    this.fileJsonPresenter = fileJsonPresenter;
    this.spaceMigrationProcessor = spaceMigrationProcessor;
    this.currentStateMigrationProcessor = currentStateMigrationProcessor;
    this.csvActivityMigrationProcessor = csvActivityMigrationProcessor;
    this.jsonPresenter = jsonPresenter;
    this.comalaDocumentAppManager = comalaDocumentAppManager;
    this.globalWorkflowMigrationProcessor = globalWorkflowMigrationProcessor;
    this.metadataMigrationProcessor = metadataMigrationProcessor;
    this.workflowService = workflowService;
    this.readWriteTransactionService = readWriteTransactionService;

    this.pageActivityGeneratorUseCase = pageActivityGeneratorUseCase;
    this.pageMetadataGeneratorUseCase = pageMetadataGeneratorUseCase;
    objectMapper = new ObjectMapper();
  }


  /**
   * Any failure, including an upload error, is caught by the outer catch, logged and rethrown
   * wrapped. Migrations already sent stay sent, and later ones in the list are not sent.
   */
  @Override
  public void onStartAppMigration(
      AppCloudMigrationGateway gateway, TransferInfo transferInfo, MigrationDetailsV1 migrationDetails) {
    try {
      log.warn("Migration context summary: {}. Migration process could take a while processing the spaces.",
          objectMapper.writeValueAsString(migrationDetails));

      // Containers are looked up by the transfer id, so only spaces chosen for this transfer are
      // read.
      PaginatedContainers paginatedSiteContainers =
          gateway.getPaginatedContainers(transferInfo.getTransferId().toString(), ContainerType.ConfluenceSpace,
              SPACE_CONTAINERS_BATCH);
      // Keeps space keys in a Set to avoid duplicate keys
      Set<String> spaceKeyList = new LinkedHashSet<>();
      // next() moves to the following page and returns false when none is left. getSpaceKeys reads
      // only the page currently loaded.
      while (paginatedSiteContainers.next()) {
        spaceKeyList.addAll(getSpaceKeys(paginatedSiteContainers));
      }
      // Only the spaces that have workflows configured are processed for workflows, state and activity
      List<String> spacesWithWorkflows = this.readWriteTransactionService.executeInReadWriteTransaction(() -> {
        return this.workflowService.getSpacesWithWorkflows(spaceKeyList);
      });

      List<Migration> migrations = new ArrayList<>();
      // An unknown transfer name falls to default, leaves the list empty and sends nothing,
      // without raising an error.
      switch (transferInfo.getTransferName()) {
        case GLOBAL_WORKFLOWS_TRANSFER_NAME:
          migrations.add(processGlobalWorkflowsMigration(gateway, transferInfo.getTransferId().toString()));
          break;
        case DOCUMENT_ACTIVITY_AND_METADATA_TRANSFER_NAME:
          // Activity is built only for spaces with workflows. Metadata gets every space key plus
          // the workflow list so it can treat the two kinds of space differently.
          migrations.add(processDocumentActivityMigration(
              gateway, transferInfo, migrationDetails, spacesWithWorkflows));
          migrations.add(processMetadataMigration(
              gateway, transferInfo, migrationDetails, new ArrayList<>(spaceKeyList), spacesWithWorkflows));
          break;
        case CURRENT_STATE_AND_CUSTOM_WORKFLOWS_TRANSFER_NAME:
          // Both migrations here use only spaces with workflows. The current-state processor gets
          // its own freshly generated activities, separate from those of the activity transfer.
          migrations.add(processSpaceWorkflowsMigration(gateway, transferInfo.getTransferId().toString(), spacesWithWorkflows));
          migrations.add(processCurrentStateMigration(
              gateway, transferInfo, migrationDetails, spacesWithWorkflows));
          break;
        default:
          break;
      }

      // Migrations are uploaded in the order they were added to the list.
      for (Migration migration : migrations) {
        File jsonFile = fileJsonPresenter.present(migration);
        try {
          log.info("Sending {} bytes of data for transferId {} and label {} ", jsonFile.length(), transferInfo.getTransferId().toString(), migration.label);
          // The app data label joins the migration label and the app version with a hyphen, so
          // label L and version V give "L-V".
          sendActivitiesToMigrationService(gateway, transferInfo, jsonFile, migration.label + "-" + this.comalaDocumentAppManager.getVersionNumber());
        } catch (IOException e) {
          // This wrapped IOException is caught again by the outer catch, logged, and wrapped a
          // second time.
          throw new RuntimeException(e);
        }
      }

    } catch (Exception e) {
      log.error("Error during the migration process", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Each definition names the transfers it is linked to, forming a chain: global workflows, then
   * space workflows and page state, then activity and metadata. Global workflows lists none.
   */
  @Override
  public Set<TransferDefinition> getTransferDefinitions() {
    HashSet<TransferDefinition> transferDefinitions = new HashSet<>();
    transferDefinitions.add(new TransferDefinition(CURRENT_STATE_AND_CUSTOM_WORKFLOWS_TRANSFER_NAME, false, Set.of(
            GLOBAL_WORKFLOWS_TRANSFER_NAME)));
    transferDefinitions.add(new TransferDefinition(DOCUMENT_ACTIVITY_AND_METADATA_TRANSFER_NAME, false,
            Set.of(CURRENT_STATE_AND_CUSTOM_WORKFLOWS_TRANSFER_NAME)));
    transferDefinitions.add(new TransferDefinition(GLOBAL_WORKFLOWS_TRANSFER_NAME, false, new HashSet<>()));
    return transferDefinitions;
  }

  /**
   * The cloud key and the server key are the same plugin key from the license manager.
   */
  @Override
  public String getCloudAppKey() {
    return licenseManager.getPluginKey();
  }

  /**
   * Must match getCloudAppKey, since both read the same plugin key.
   */
  @Override
  public String getServerAppKey() {
    return licenseManager.getPluginKey();
  }

  /**
   * The scopes are collected into a HashSet, which gives the platform a mutable set.
   */
  @Override
  public Set<AccessScope> getDataAccessScopes() {
    return Stream.of(
        AccessScope.APP_DATA_OTHER,
        AccessScope.PRODUCT_DATA_OTHER,
        AccessScope.MIGRATION_TRACING_PRODUCT,
        AccessScope.MIGRATION_TRACING_IDENTITY
    ).collect(Collectors.toCollection(HashSet::new));
  }

  private Migration processSpaceWorkflowsMigration(AppCloudMigrationGateway gateway, String transferId, List<String> spacesWithWorkflows) throws Exception {
    return this.spaceMigrationProcessor.process(gateway, spacesWithWorkflows, transferId);
  }

  private Migration processDocumentActivityMigration(AppCloudMigrationGateway gateway, TransferInfo transferInfo,
      MigrationDetailsV1 migrationDetails, List<String> spacesWithWorkflows) throws Exception {
    return this.csvActivityMigrationProcessor.process(gateway,
        this.pageActivityGeneratorUseCase.getActivities(spacesWithWorkflows), transferInfo, migrationDetails);
  }

  private Migration processCurrentStateMigration(AppCloudMigrationGateway gateway, TransferInfo transferInfo,
      MigrationDetailsV1 migrationDetails, List<String> spacesWithWorkflows) throws Exception {
    return this.currentStateMigrationProcessor.process(gateway,
        this.pageActivityGeneratorUseCase.getActivities(spacesWithWorkflows), transferInfo, migrationDetails);
  }

  /**
   * Generates page metadata one space at a time. The true flag is passed for every space, and the
   * last argument says whether the space has workflows. Spaces returning null are skipped. If one
   * page appears in two spaces' maps, the first entry is kept and the later one is dropped instead
   * of making toMap throw.
   */
  private Migration processMetadataMigration(AppCloudMigrationGateway gateway, TransferInfo transferInfo,
      MigrationDetailsV1 migrationDetails, List<String> spaces, List<String> spacesWithWorkflows) throws Exception {
    Map<AbstractPage, List<Metadata>> metadataByContent = spaces.stream()
            .map(space -> pageMetadataGeneratorUseCase.generatePageMetadata(space, true,
                    spacesWithWorkflows.contains(space))).filter(Objects::nonNull)
            .flatMap(map -> map.entrySet().stream())
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                    (existing, replacement) -> existing));
    return this.metadataMigrationProcessor.process(gateway, metadataByContent, transferInfo, migrationDetails);
  }

  private Migration processGlobalWorkflowsMigration(AppCloudMigrationGateway gateway, String transferId) throws Exception {
    return this.globalWorkflowMigrationProcessor.process(gateway, transferId);
  }

  /**
   * Containers that are not ConfluenceSpaceContainerV1 are dropped, so a page holding only other
   * container types adds no keys.
   */
  private static List<String> getSpaceKeys(PaginatedContainers paginatedSiteContainers) {
    return paginatedSiteContainers.getContainers()
        .stream()
        .filter(ConfluenceSpaceContainerV1.class::isInstance)
        .map(container -> ((ConfluenceSpaceContainerV1) container).getKey())
        .collect(Collectors.toList());
  }

  /**
   * The try-with-resources closes both streams even when the copy fails. The whole JSON file is
   * copied into the app data stream opened for this transfer and label.
   */
  private void sendActivitiesToMigrationService(AppCloudMigrationGateway gateway, TransferInfo transferInfo,
      File jsonActivities, String label) throws IOException {
    try (OutputStream atlassianMigrationDataStream = gateway.createAppData(transferInfo.getTransferId().toString(), label);
         InputStream activitiesDataStream = Files.newInputStream(jsonActivities.toPath())) {
      IOUtils.copy(activitiesDataStream, atlassianMigrationDataStream);
    }
  }



}
