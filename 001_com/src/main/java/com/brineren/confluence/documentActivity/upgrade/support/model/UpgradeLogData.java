/*
 * Support data holding upgrade log messages, with a fixed output file name and log label; Lombok
 * supplies its accessors and builder.
 */
package com.brineren.confluence.documentActivity.upgrade.support.model;

import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;
import lombok.Builder;
import lombok.Data;

import java.util.List;

@Data
@Builder
public class UpgradeLogData implements SupportData {
    private List<String> messages;
    private String fileName;

    @Override
    public String getLogClassName() {
        return "upgrade logs";
    }

    @Override
    public String getFilename() {
        return "upgrade-logs.txt";
    }

    /**
     * Adds each message as one line of a CSV builder and returns the joined text, so messages must
     * be set before this is called.
     */
    public String getMessagesFormatted() {
        CSVBuilder csv = new CSVBuilder();
        getMessages().forEach(csv::addLine);

        return csv.get();
    }
}
