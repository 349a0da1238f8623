package com.brineren.confluence.license;

/**
 * A licence status with the HTML message shown to the user for it.
 */
public class PluginLicenseStatus
{
    private final LicenseStatus status;
    private String messageHtml;

    public PluginLicenseStatus(LicenseStatus status)
    {
        this.status = status;
    }

    public LicenseStatus getStatus()
    {
        return status;
    }

    public String getMessageKey()
    {
        return status == null ? null : status.getMessageKey();
    }

    public String getMessageHtml()
    {
        return messageHtml;
    }

    public void setMessageHtml(String messageHtml)
    {
        this.messageHtml = messageHtml;
    }
}
