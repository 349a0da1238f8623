/*
 * Base for inline, body-less macros that point at a page attachment. parseParameters turns the
 * macro's raw parameter string and named parameters into a Parameters holder, and loadAttachment
 * then resolves that holder to a concrete Attachment on the page's latest version. When no version
 * is given, loadAttachment uses the attachment version recorded by the page's final approval, and
 * otherwise falls back to the current attachment. The three managers are set through setters and
 * must all be present before loadAttachment runs; Parameters carries the result and builds the
 * title and link text.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.helpers.WorkflowHelper;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class AbstractAttachmentMacro extends BaseMacro
{

    /**
     * Parameter names: attachment, tip and alias are read as named keys in the macro map; version
     * and approval both as named keys and as name=value segments of the raw string; thumbnail only
     * as a bare segment.
     */
    public static final String PARAM_FILENAME = "attachment";
    public static final String PARAM_VERSION = "version";
    public static final String PARAM_APPROVAL = "approval";
    public static final String PARAM_THUMBNAIL = "thumbnail";
    public static final String PARAM_TIP = "tip";
    public static final String PARAM_ALIAS = "alias";
    private AttachmentManager attachmentManager;
    private ApprovalAccessor approvalAccessor;
    private PermissionManager permissionManager;

    public boolean isInline()
    {
        return true;
    }

    public boolean hasBody()
    {
        return false;
    }

    public RenderMode getBodyRenderMode()
    {
        return RenderMode.NO_RENDER;
    }

    public Parameters parseParameters(Map parametersMap) throws MacroException
    {
        // The raw parameter string is split on '|', and each segment is handled on its own as a
        // bare value, a single name=value pair or a token with several '=' signs.
        String[] rawParameters = ( (String) parametersMap.get(": = | RAW | = :") ).split("\\|");
        Parameters parameters = new Parameters();
        StringBuffer properties = new StringBuffer();

        for ( int i = 0; i < rawParameters.length; i++ )
        {
            String rawParameter = rawParameters[i];
            int ix = rawParameter.indexOf('=');
            if ( ix >= 0 && ( ix >= rawParameter.length() - 1 || rawParameter.indexOf('=', ix + 1) < 0 ) )
            {
                String name = rawParameter.substring(0, ix);
                if ( ix < rawParameter.length() )
                {
                    String value = rawParameter.substring(ix + 1);
                    if ( name.equalsIgnoreCase(PARAM_VERSION) )
                    {
                        try
                        {
                            // A non-numeric version such as version=abc is turned into a
                            // MacroException naming the bad value.
                            parameters.version = Integer.parseInt(value);
                        }
                        catch ( Exception e )
                        {
                            throw new MacroException("Invalid version " + value);
                        }
                    }
                    else
                        if ( name.equalsIgnoreCase(PARAM_APPROVAL) )
                        {
                            parameters.approvalName = value;
                        }
                        else
                        {
                            // Any other pair is kept verbatim in properties, comma-separated; for
                            // example a=1 followed by b=2 gives a=1,b=2.
                            if ( properties.length() > 0 )
                                properties.append(',');
                            properties.append(name).append('=').append(value);
                        }
                }
            }
            else
                if ( ix < 0 )
                {
                    // Bare segments are positional: the first is the file name, with one leading
                    // caret removed. When a second bare segment other than thumbnail arrives, the
                    // first moves to alias and the new one becomes the file name, so
                    // Intro|^spec.pdf gives alias Intro and file spec.pdf. A third bare segment
                    // becomes the tip, and later ones are ignored. Because thumbnail leaves alias
                    // unset, the next bare segment after it is still taken as the file name.
                    if ( parameters.fileName == null )
                        parameters.fileName = removeCaret(rawParameter);
                    else
                        if ( parameters.alias == null )
                        {
                            if ( rawParameter.equalsIgnoreCase(PARAM_THUMBNAIL) )
                            {
                                parameters.thumbnail = true;
                            }
                            else
                            {
                                parameters.alias = parameters.fileName;
                                parameters.fileName = removeCaret(rawParameter);
                            }
                        }
                        else
                            if ( parameters.tip == null )
                                parameters.tip = rawParameter;
                }
                else
                {
                    // Segments with two or more '=' signs are not split and go into properties
                    // whole.
                    if ( properties.length() > 0 )
                        properties.append(',');
                    properties.append(rawParameter);
                }
        }

        parameters.properties = properties.toString();
        // Named map values are applied after the raw pass: attachment and alias override the
        // positional values only when present, while approval and tip are always replaced by the
        // map value, which is null when the key is absent.
        parameters.fileName = MapUtils.getString(parametersMap, PARAM_FILENAME, parameters.fileName);
        parameters.approvalName = MapUtils.getString(parametersMap, PARAM_APPROVAL);

        // Version is only replaced when the key exists, so a version parsed from the raw string
        // otherwise stays; 0 means no specific version.
        if ( parametersMap.containsKey(PARAM_VERSION) )
            parameters.version = MapUtils.getInteger(parametersMap, PARAM_VERSION);
        parameters.tip = MapUtils.getString(parametersMap, PARAM_TIP);
        parameters.alias = MapUtils.getString(parametersMap, PARAM_ALIAS, parameters.alias);
        return parameters;
    }

    /**
     * Checks view permission on the page's latest version before anything else, then requires a
     * non-blank file name. An explicit version above 0 is fetched as it is. Otherwise the current
     * attachment is fetched, and the page's final approval check, looked up by approval name and
     * the approval id from the action parameters, decides the version. For example, if that
     * approval recorded version 3 of the attachment, version 3 is loaded and written back into
     * parameters.version. A named approval that is not found is an error, while no approval and no
     * name keep the current attachment.
     */
    protected void loadAttachment(AbstractPage page, Parameters parameters) throws MacroException
    {
        AbstractPage latestVersion = page.getLatestVersion();
        if ( !canView(latestVersion) )
            throw new MacroException(makeErrorMessage(parameters));
        if ( !StringUtils.isNotBlank(parameters.fileName) )
            throw new MacroException("filename not set");
        if ( parameters.version > 0 )
        {
            parameters.attachment = attachmentManager.getAttachment(latestVersion, parameters.fileName, parameters.version);
            if ( parameters.attachment == null )
                throw new MacroException(makeErrorMessage(parameters));
        }
        else
        {
            parameters.attachment = attachmentManager.getAttachment(latestVersion, parameters.fileName);
            if ( parameters.attachment == null )
                throw new MacroException(makeErrorMessage(parameters));
            ApprovalCheck latestApproval = approvalAccessor.getFinalApprovalCheck(page, parameters.approvalName, WorkflowHelper.getApprovalIdFromActionParams());
            if ( latestApproval == null )
            {
                if ( StringUtils.isNotBlank(parameters.approvalName) )
                    throw new MacroException(makeErrorMessage(parameters));
            }
            else
            {
                // For a result of 0 or less, the attachment loaded above is kept and version keeps
                // that value.
                parameters.version = latestApproval.getAttachmentVersion(parameters.attachment.getId());
                if ( parameters.version > 0 )
                {
                    parameters.attachment = attachmentManager.getAttachment(latestVersion, parameters.fileName, parameters.version);
                    if ( parameters.attachment == null )
                        throw new MacroException(makeErrorMessage(parameters));
                }
            }
        }
    }

    private boolean canView(SpaceContentEntityObject page)
    {
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page);
    }

    /**
     * Builds text such as spec.pdf v.3: Review from the file name, a version above 0 and a
     * non-blank approval name.
     */
    private String makeErrorMessage(Parameters parameters)
    {
        StringBuffer sb = new StringBuffer(parameters.fileName);
        if ( parameters.version > 0 )
            sb.append(" v.").append(parameters.version);
        if ( StringUtils.isNotBlank(parameters.approvalName) )
            sb.append(": ").append(parameters.approvalName);
        return sb.toString();
    }

    /**
     * Strips a single leading '^', so ^spec.pdf becomes spec.pdf and ^^a becomes ^a.
     */
    private String removeCaret(String rawParameter)
    {
        String fileName;
        if ( rawParameter.startsWith("^") )
            fileName = rawParameter.substring(1);
        else
            fileName = rawParameter;
        return fileName;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager)
    {
        this.attachmentManager = attachmentManager;
    }

    public void setApprovalAccessor(ApprovalAccessor approvalAccessor)
    {
        this.approvalAccessor = approvalAccessor;
    }

    public void setPermissionManager(PermissionManager permissionManager)
    {
        this.permissionManager = permissionManager;
    }

    /**
     * Holder filled by parseParameters and then by loadAttachment; version 0 stands for no chosen
     * version. As a non-static inner class, it needs an instance of the enclosing macro to be
     * created.
     */
    public class Parameters
    {

        Attachment attachment;
        String fileName;
        String alias;
        String tip;
        int version;
        String approvalName;
        String properties;
        boolean thumbnail;

        public Parameters()
        {

        }

        @Override
        public String toString()
        {
            return ToStringBuilder.reflectionToString(this);
        }

        /**
         * Picks the first available of tip, alias and file name, adding the version to the file
         * name when it is above 0, for example spec.pdf v. 3.
         */
        public String getTitle()
        {
            if ( StringUtils.isNotBlank(tip) )
                return tip;
            if ( StringUtils.isNotBlank(alias) )
                return alias;
            if ( version > 0 )
                return fileName + " v. " + version;
            else
                return fileName;
        }

        /**
         * Link text is the alias when set, otherwise the file name; unlike getTitle, it ignores
         * tip and version.
         */
        public String getLinkBody()
        {
            if ( StringUtils.isNotBlank(alias) )
                return alias;
            else
                return fileName;
        }
    }
}
