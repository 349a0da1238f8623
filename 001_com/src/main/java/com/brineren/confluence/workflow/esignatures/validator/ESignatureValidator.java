/*
 * Validates the inputs of an e-signature signing step: the signer's email and user key, a one-time
 * code, and token expiry update requests. It also records a localized message for the latest
 * failed check. On failure, each is* method looks up an inner message, passes it into an HTML
 * template through the i18n bean, and stores the result in the shared error field. Callers then
 * read the message with getError for HTML or getJSONError for a JSON list of messages. A passing
 * check does not clear the field, so a message from an earlier failure stays until another failure
 * or setError overwrites it.
 */
package com.brineren.confluence.workflow.esignatures.validator;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.esignatures.model.TokenExpiryDateUpdateRequest;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class ESignatureValidator
{
    private final TOTPHelper   totpHelper;
    private final UserAccessor userAccessor;
    private final ComalaI18nBean comalaI18nBean;



    /**
     * Each *_HTML_KEY names a template that wraps the text of its matching validation key, which
     * is passed as the template's single substitution value.
     */
    private static final String EMAIL_HTML_KEY    = "brineren.esignatures.signing.otp.error.email.html";
    private static final String USER_HTML_KEY     = "brineren.esignatures.signing.otp.error.user.html";
    
    private static final String EMAIL_VALIDATION_KEY    = "brineren.esignatures.signing.otp.error.email";
    private static final String USER_VALIDATION_KEY     = "brineren.esignatures.signing.otp.error.user";
    private static final String TOKEN_VALIDATION_KEY    = "brineren.esignatures.signing.otp.error.token";
    private static final String TOKEN_HTML_KEY    = "brineren.esignatures.signing.otp.error.token.html";

    private static final String EXPIRY_UPDATE_HTML_KEY = "brineren.esignatures.signing.otp.error.expiry.html";
    private static final String INVALID_EXPIRY_UPDATE_REQUEST = "brineren.esignatures.signing.otp.error.update.expiry";

    /**
     * Inner message used only when isUserValid(String) receives a blank key.
     */
    private static final String EMPTY_USER_KEY = "brineren.esignatures.signing.otp.error.delete.token";

    /**
     * Last failure message set by any check or by setError. It is null until the first failure and
     * is not reset by a passing check.
     */
    private String                error;

    public ESignatureValidator(final TOTPHelper totpHelper, final UserAccessor userAccessor,final ComalaI18nBean comalaI18nBean )
    {
        this.totpHelper = totpHelper;
        this.userAccessor = userAccessor;
        this.comalaI18nBean=comalaI18nBean;
    }

    public boolean isEmailValid( final ConfluenceUser confluenceUser, final String email )
    {

        if( !confluenceUser.getEmail().equalsIgnoreCase( email ) )
        {
            setError( comalaI18nBean.getText(EMAIL_HTML_KEY, new String[]{comalaI18nBean.getText(EMAIL_VALIDATION_KEY)}) );
            return false;
        }
        return true;
    }

    /**
     * Requires an exact, case-sensitive match between the string form of the user's key and the
     * given key.
     */
    public boolean isUserValid( final ConfluenceUser confluenceUser, final String userKey )
    {
        if( !confluenceUser.getKey().getStringValue().equals( userKey ) )
        {
            setError( comalaI18nBean.getText(USER_HTML_KEY, new String[]{comalaI18nBean.getText(USER_VALIDATION_KEY)}) );
            return false;
        }
        return true;
    }

    /**
     * Fails first on a null, empty or whitespace-only key, as StringUtils.isBlank defines it, and
     * only then looks the key up. The two failures get different inner messages, so a blank key is
     * reported apart from an unknown one.
     */
    public boolean isUserValid( final String userKey )
    {
        if( StringUtils.isBlank( userKey ))
        {
            setError( comalaI18nBean.getText(USER_HTML_KEY, new String[]{comalaI18nBean.getText(EMPTY_USER_KEY)}) );
            return false;
        }
        final ConfluenceUser existingUserByKey = userAccessor.getExistingUserByKey( new UserKey( userKey ) );
        if( existingUserByKey == null )
        {
            setError( comalaI18nBean.getText(USER_HTML_KEY, new String[]{comalaI18nBean.getText(USER_VALIDATION_KEY)}) );
            return false;
        }
        return true;
    }

    /**
     * Leaves the code check for the given secret entirely to TOTPHelper; only a failed check sets
     * a message.
     */
    public boolean isTokenValid( final String secret, final String code )
    {
        if( !this.totpHelper.isValid( secret, code ) )
        {
            setError(comalaI18nBean.getText(TOKEN_HTML_KEY, new String[]{comalaI18nBean.getText(TOKEN_VALIDATION_KEY)}) );
            return false;
        }
        return true;
    }

    /**
     * Returns true when the request is null or reports itself invalid, and false only for a
     * non-null request whose isValidRequest is true. This is the reverse of the other checks,
     * where true means the input passed.
     */
    public boolean isInvalidValidUpdateRequest( final TokenExpiryDateUpdateRequest updateRequest )
    {
        if (updateRequest!=null && updateRequest.isValidRequest())
        {
            return false;
        }
        setError(comalaI18nBean.getText(EXPIRY_UPDATE_HTML_KEY, new String[]{comalaI18nBean.getText(INVALID_EXPIRY_UPDATE_REQUEST)}) );
        return true;
    }


    public String getError()
    {
        return error;
    }

    public void setError( final String error )
    {
        this.error = error;
    }

    /**
     * Turns a message holding one or more error divs into a JSON object; text without such a div,
     * including null, is returned unchanged. Example: "Title<br/><div class=\"error\">Bad
     * code</div>" becomes {"messages":[{"type":"error","title":"Title","html":"Bad code"}]}.
     */
    private String convertXHtmlToJson( final String xhtml )
    {
        final String errorStart = "<div class=\"error\">";
        final String errorEnd = "</div>";

        if( StringUtils.contains( xhtml, errorStart ) )
        {
            final String[] errorsInHtml = StringUtils.substringsBetween( xhtml, errorStart, errorEnd );
            // The title is the text ahead of the first error div with its <br/> tags removed, and
            // every entry in the list reuses it.
            final String errorTitle = StringUtils.substringBetween( xhtml, "", errorStart ).replace( "<br/>", "" );
            final JsonObject jsonResponse = new JsonObject();
            final JsonArray errorList = new JsonArray();
            for( final String error : errorsInHtml )
            {
                final JsonObject jsonError = new JsonObject();
                jsonError.addProperty( "type", "error" );
                jsonError.addProperty( "title", errorTitle );
                jsonError.addProperty( "html", error );
                errorList.add( jsonError );
            }
            jsonResponse.add( "messages", errorList );
            return jsonResponse.toString();
        }
        return xhtml;
    }

    /**
     * Only gives JSON when the stored error contains an error div; otherwise it returns the stored
     * text as it is.
     */
    public String getJSONError()
    {
        return convertXHtmlToJson( this.error );
    }

    /**
     * Lookup contract for message text by key, with or without substitution values.
     */
    public interface TextRetriever
    {
        String getText( String id );
        String getText( String i18nKey, Object[] substitutions );
    }
}
