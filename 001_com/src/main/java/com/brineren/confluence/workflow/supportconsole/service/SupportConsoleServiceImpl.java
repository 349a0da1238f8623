/*
 * Builds a zipped support archive on disk for a space and, optionally, one page. getSupportFile
 * creates a timestamped folder in the system temp directory and fills it with space-level reports.
 * It then writes page-level reports into a PAGE_ subfolder and zips the folder into a sibling
 * file, whose path it returns. Each report item comes from a qualified populator bean. Each item
 * is then handed to every one of the nine report commands registered in the constructor, and those
 * commands write into the target folder. The folder name depends on the plugin key reported by the
 * feature manager.
 */
package com.brineren.confluence.workflow.supportconsole.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.supportconsole.commands.Debug;
import com.brineren.confluence.workflow.supportconsole.commands.DocumentActivity;
import com.brineren.confluence.workflow.supportconsole.commands.GlobalConfiguration;
import com.brineren.confluence.workflow.supportconsole.commands.PageActivity;
import com.brineren.confluence.workflow.supportconsole.commands.PageJsonContentProperties;
import com.brineren.confluence.workflow.supportconsole.commands.PageStatus;
import com.brineren.confluence.workflow.supportconsole.commands.PageStorageFormat;
import com.brineren.confluence.workflow.supportconsole.commands.SpaceConfiguration;
import com.brineren.confluence.workflow.supportconsole.commands.WorkflowsMarkup;
import com.brineren.confluence.workflow.supportconsole.commands.contract.SupportGeneratorCommand;
import com.brineren.confluence.workflow.supportconsole.infrastructure.CompressionUtils;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.DebugData;
import com.brineren.confluence.workflow.supportconsole.model.DocumentActivityData;
import com.brineren.confluence.workflow.supportconsole.model.GlobalConfigurationData;
import com.brineren.confluence.workflow.supportconsole.model.PageActivityData;
import com.brineren.confluence.workflow.supportconsole.model.PageJsonContentPropertiesListData;
import com.brineren.confluence.workflow.supportconsole.model.PageStatusData;
import com.brineren.confluence.workflow.supportconsole.model.PageStorageFormatData;
import com.brineren.confluence.workflow.supportconsole.model.SpaceConfigurationData;
import com.brineren.confluence.workflow.supportconsole.model.WorkflowsDataList;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;
import com.brineren.workflow.WorkflowException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SupportConsoleServiceImpl implements SupportConsoleService {
    /**
     * Second resolution: two requests for the same space within one second produce the same folder
     * name.
     */
    private final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
    private final SupportConsoleReportDataPopulator<WorkflowsDataList, Space> workflowsDataMapper;
    private final SupportConsoleReportDataPopulator<GlobalConfigurationData, Space> globalConfigDataMapper;
    private final SupportConsoleReportDataPopulator<SpaceConfigurationData, Space> spaceConfigDataMapper;


    private final SupportConsoleReportDataPopulator<PageJsonContentPropertiesListData, AbstractPage> jsonContentPropertiesPopulator;
    private final SupportConsoleReportDataPopulator<DebugData, AbstractPage> debugDataPopulator;
    private final SupportConsoleReportDataPopulator<PageStatusData, AbstractPage> pageStatusDataPopulator;
    private final SupportConsoleReportDataPopulator<PageActivityData, AbstractPage> pageActivityDataPopulator;
    private final SupportConsoleReportDataPopulator<DocumentActivityData, AbstractPage> documentActivityDataPopulator;
    private final SupportConsoleReportDataPopulator<PageStorageFormatData, AbstractPage> pageStorageFormatDataPopulator;

    private final WorkflowsFeatureManager workflowsFeatureManager;
    /**
     * Maps the running plugin's key to the folder-name prefix. A key that is not listed gives the
     * text "null" as the prefix, because String.format prints null that way.
     */
    private final Map<String, String> appKeyName = new HashMap<>(3);

    /**
     * Filled once in the constructor. Every report item is passed to each command in this order.
     */
    ArrayList<SupportGeneratorCommand> reports = new ArrayList<>();

    /**
     * The qualifiers select the populator bean for each report type, because several beans share
     * the populator interface.
     */
    public SupportConsoleServiceImpl(
            @Qualifier("globalConfigDataMapper") SupportConsoleReportDataPopulator<GlobalConfigurationData, Space> globalDataMapper,
            @Qualifier("spaceConfigDataMapper") SupportConsoleReportDataPopulator<SpaceConfigurationData, Space> spaceDataMapper,
            @Qualifier("workflowsDataPopulator") SupportConsoleReportDataPopulator<WorkflowsDataList, Space> workflowsDataMapper,
            @Qualifier("jsonContenPropertiesDataPopulator") SupportConsoleReportDataPopulator<PageJsonContentPropertiesListData, AbstractPage> jsonContentPropertiesPopulator,
            SupportPresenter templateFileLayoutHelper,
            @Qualifier("debugDataPopulator") SupportConsoleReportDataPopulator<DebugData, AbstractPage> debugDataPopulator,
            @Qualifier("pageStatusDataPopulator") SupportConsoleReportDataPopulator<PageStatusData, AbstractPage> pageStatusDataPopulator,
            @Qualifier("pageActivityDataPopulator") SupportConsoleReportDataPopulator<PageActivityData, AbstractPage> pageActivityDataPopulator,
            @Qualifier("documentActivityDataPopulator") SupportConsoleReportDataPopulator<DocumentActivityData, AbstractPage> documentActivityDataPopulator,
            @Qualifier("pageStorageFormatDataPopulator") SupportConsoleReportDataPopulator<PageStorageFormatData, AbstractPage> pageStorageFormatDataPopulator,
            WorkflowsFeatureManager workflowsFeatureManager) {

        this.workflowsDataMapper = workflowsDataMapper;
        this.globalConfigDataMapper = globalDataMapper;
        this.spaceConfigDataMapper = spaceDataMapper;


        this.jsonContentPropertiesPopulator = jsonContentPropertiesPopulator;
        this.debugDataPopulator = debugDataPopulator;

        this.pageStatusDataPopulator = pageStatusDataPopulator;
        this.pageActivityDataPopulator = pageActivityDataPopulator;
        this.documentActivityDataPopulator = documentActivityDataPopulator;
        this.pageStorageFormatDataPopulator = pageStorageFormatDataPopulator;

        this.workflowsFeatureManager = workflowsFeatureManager;

        appKeyName.put("com.brineren.workflow", "COMALA_DOCUMENT_MANAGEMENT");
        appKeyName.put("com.brineren.cloud.approvals", "COMALA_DOCUMENT_CONTROL");
        appKeyName.put("com.brineren.workflow.approvals", "COMALA_DOCUMENT_APPROVAL");

        // All commands share one presenter. Nine are registered, so each report item leads to nine
        // generateSupportFile calls.
        reports.add(new GlobalConfiguration(templateFileLayoutHelper));
        reports.add(new WorkflowsMarkup(templateFileLayoutHelper));
        reports.add(new PageJsonContentProperties(templateFileLayoutHelper));
        reports.add(new Debug(templateFileLayoutHelper));
        reports.add(new PageStatus(templateFileLayoutHelper));
        reports.add(new PageActivity(templateFileLayoutHelper));
        reports.add(new DocumentActivity(templateFileLayoutHelper));
        reports.add(new SpaceConfiguration(templateFileLayoutHelper));
        reports.add(new PageStorageFormat(templateFileLayoutHelper));
    }

    @Override
    public Path getSupportFile(Space space, AbstractPage page, boolean hasStorageFormat) throws IOException, WorkflowException {
        // The same name is used for the folder and, with .zip appended, for the archive.
        String folderName = generateFolderName(space.getKey());
        Path basePath = generateBaseFolder(folderName);

        // Space files go straight into the base folder and page files into a subfolder, so both
        // are written before zipping.
        generateDataForSpace(space, basePath);
        generateDataForPage(page, basePath, hasStorageFormat);

        // The zip is created as an empty file beside the folder, in the temp directory. It is then
        // passed, together with the folder, to compressToZip.
        Path zipPath = generateZipPath(basePath.getParent(), folderName);
        CompressionUtils.compressToZip(basePath, zipPath);

        // Only the zip path is returned; the caller streams it from there.
        return zipPath;
    }

    /**
     * The time is read on each call, so every archive gets a fresh timestamp.
     */
    private String generateFolderName(String spaceKey) {
        // Example: plugin "com.brineren.workflow" and space "DOC" give
        // "COMALA_DOCUMENT_MANAGEMENT_DOC_support_" followed by the yyyy-MM-dd-HH-mm-ss timestamp.
        return String.format("%s_%s_support_%s", appKeyName.get(workflowsFeatureManager.getPluginKey()), spaceKey, FORMATTER.format(LocalDateTime.now()));
    }

    private void generateDataForSpace(Space space, Path basePath) throws WorkflowException {

        // Global settings are not tied to a space, so the populator receives a null target.
        SupportData populateGlobalData = globalConfigDataMapper.populateForTarget(null);
        SupportData populateSpaceData = spaceConfigDataMapper.populateForTarget(space);
        SupportData workflowsData = workflowsDataMapper.populateForTarget(space);

        // Commands see the items in this order: global, workflows, space. Three items times nine
        // commands make 27 calls, all writing into basePath.
        List<SupportData> data = Arrays.asList(populateGlobalData, workflowsData, populateSpaceData);
        data.forEach(reportData -> reports.forEach(command ->
                command.generateSupportFile(reportData, basePath)
        ));
    }

    private void generateDataForPage(AbstractPage page, Path basePath, boolean hasStorageFormat) throws IOException, WorkflowException {
        // When there is no page, no page folder or page reports are created.
        if (page != null) {
            // Example: page id 12345 gives the subfolder PAGE_12345 inside the base folder.
            Path pageSupportReportsPath = Paths.get(basePath.toString(), "PAGE_" + page.getId());
            // createDirectories returns the path and does not fail if the folder already exists.
            Path supportFileBaseDirectory = Files.createDirectories(pageSupportReportsPath);
            SupportData pageJsonContentProperties = jsonContentPropertiesPopulator.populateForTarget(page);
            SupportData debugInfo = debugDataPopulator.populateForTarget(page);
            SupportData statusInfo = pageStatusDataPopulator.populateForTarget(page);
            SupportData pageActivityInfo = pageActivityDataPopulator.populateForTarget(page);
            SupportData documentActivityInfo = documentActivityDataPopulator.populateForTarget(page);

            // Copied into an ArrayList because Arrays.asList returns a fixed-size list, and the
            // add below would throw.
            List<SupportData> data = new ArrayList<>(Arrays.asList(pageJsonContentProperties, debugInfo, statusInfo, pageActivityInfo, documentActivityInfo));

            // The storage format is collected only on request. That gives 6 items instead of 5, so
            // 54 command calls instead of 45.
            if(hasStorageFormat){
                SupportData storageFormatInfo = pageStorageFormatDataPopulator.populateForTarget(page);
                data.add(storageFormatInfo);
            }
            data.forEach(reportData -> reports.forEach(command ->
                    command.generateSupportFile(reportData, supportFileBaseDirectory)
            ));
        }

    }

    /**
     * Files.createFile throws FileAlreadyExistsException if a zip with that name is already there.
     */
    private Path generateZipPath(Path temporaryFolder, String name) throws IOException {
        Path zipFilePath = Paths.get(temporaryFolder.toString(), name + ".zip");
        return Files.createFile(zipFilePath);
    }

    /**
     * createTempDirectory makes a uniquely named folder in the default temp directory, which is
     * then renamed to the readable name. The move throws if a folder with that name already
     * exists, for example when the same space is requested twice within one second.
     */
    private Path generateBaseFolder(String name) throws IOException {
        Path basePath = Files.createTempDirectory("supportConsole");
        Path temp = basePath.getParent();
        Path tempFolder = Paths.get(temp.toString(), name);
        return Files.move(basePath, tempFolder);
    }
}
