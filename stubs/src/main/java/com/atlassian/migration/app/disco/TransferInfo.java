// Stand-in for the host type com.atlassian.migration.app.disco.TransferInfo (App Migration Platform):
// one transfer of a multi-transfer app migration.
package com.atlassian.migration.app.disco;

import java.util.UUID;

public class TransferInfo {
    private final UUID transferId;
    private final String transferName;

    public TransferInfo(UUID transferId, String transferName) {
        this.transferId = transferId;
        this.transferName = transferName;
    }

    public UUID getTransferId() {
        return transferId;
    }

    public String getTransferName() {
        return transferName;
    }
}
