/*
 * Compares a referred value with a compared value, either for equality or by order when the
 * compared text began with "<" or ">". Both sides are normally resolved through
 * ValueStore.getValue. When supplierReference is set, the left side first comes from the workflow
 * parameter manager's supplier value for the page. Dates and integers from that supplier are
 * compared by time or number, other supplier values as strings. addMacroParameters and toString
 * rebuild the prefixed form from the flags, and evaluateBinary itself never reads the not flag.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.Date;

/**
 * Matches a metadata property, returned by the getvalue(...) method in the ValueStore
 */
public class MetadataCondition extends Condition
{
    private String referredValue;
    private String comparedValue;
    boolean greaterThan;
    boolean lessThan;
    /**
     * Set when the compared text contains a colon; it switches the left side to a supplier lookup
     * before falling back to the value store.
     */
    boolean supplierReference;

    /**
     * Strips one leading "<" or ">" and records it as a flag, so "<5" gives lessThan true and
     * comparedValue "5"; a bare "<" leaves an empty compared value.
     */
    public MetadataCondition(boolean not, String referredValue, String comparedValue)
    {
        super (not);
        this.referredValue = referredValue;
        if (comparedValue.startsWith ("<"))
        {
            this.lessThan = true;
            this.comparedValue = comparedValue.substring (1);
        }
        else if (comparedValue.startsWith (">"))
        {
            this.greaterThan = true;
            this.comparedValue = comparedValue.substring (1);
        }
        else this.comparedValue = comparedValue;

        // Tested on the unstripped argument, which gives the same answer as the stripped text
        // because the stripped prefix is never a colon.
        this.supplierReference = comparedValue.indexOf (":") >= 0;
    }

    /**
     * Takes the already stripped value and flags as given, with no parsing, so the caller must
     * keep greaterThan and lessThan from both being set.
     */
    public MetadataCondition (boolean not, String referredValue, String rawComparedValue, boolean greaterThan, boolean lessThan, boolean supplierReference)
    {
        super (not);
        this.referredValue = referredValue;
        this.comparedValue = rawComparedValue;
        this.greaterThan = greaterThan;
        this.lessThan = lessThan;
        this.supplierReference = supplierReference;
    }

    public String getReferredValue()
    {
        return referredValue;
    }

    public String getComparedValue()
    {
        return comparedValue;
    }

    public boolean isGreaterThan()
    {
        return this.greaterThan;
    }

    public boolean isLessThan()
    {
        return this.lessThan;
    }

    public boolean isSupplierReference()
    {
        return this.supplierReference;
    }

    protected boolean evaluateBinary (ValueStore valueStore)
        throws WorkflowException
    {

        // The compared side is always resolved through the value store, whether or not a supplier
        // is used for the referred side.
        String compValue = valueStore.getValue(comparedValue);
        String refValue;
        if (supplierReference)
        {
            Object value = getWorkflowParameterManager ().getSupplierValue (valueStore.getPage(), referredValue);
            // A null supplier value falls back to the plain value-store lookup and then to string
            // comparison.
            if (value == null)
                refValue = valueStore.getValue(referredValue);
            else
            {
                // Date and Integer values return straight from their branch and never reach the
                // string comparison at the end; an unparsable compared date or number yields
                // false.
                if (value instanceof Date)
                {
                    Date dateValue = (Date) value;
                    Date compDate = TimerUtils.parseDateMultipleFormats(compValue);
                    if (compDate == null) return false;
                    else if (this.greaterThan) return dateValue.getTime () > compDate.getTime ();
                    else if (this.lessThan) return dateValue.getTime () < compDate.getTime ();
                    return dateValue.equals (compDate);
                }
                else if (value instanceof Integer)
                {
                    Integer intValue = (Integer) value;
                    int compInt;
                    try
                    {
                        compInt = Integer.parseInt (compValue);
                    } catch (Exception e)
                    {
                        return false;
                    }
                    // Example: supplier value 7 with "<5" gives 7 < 5, false; with ">5" gives
                    // true.
                    if (this.greaterThan) return intValue > compInt;
                    else if (this.lessThan) return intValue < compInt;
                    return intValue == compInt;
                }
                else if (value instanceof AbstractPage)
                {
                    refValue = ((AbstractPage) value).getTitle ();
                }
                else if (value instanceof ConfluenceUser)
                {
                    refValue = ((ConfluenceUser) value).getName ();
                }
                else refValue = value.toString ();
            }
        }
        else refValue = valueStore.getValue(referredValue);
        // Strings compare lexicographically, so with lessThan, "10" against "9" is true because
        // '1' sorts before '9'.
        if (this.greaterThan)
            return refValue.compareTo (compValue) > 0;
        else if (this.lessThan)
            return refValue.compareTo (compValue) < 0;
        return refValue.equals (compValue);
    }


    public void addMacroParameters(SerializableMacro macro)
    {
        // Writes one parameter keyed by the referred value, such as "!<5" for a negated less-than
        // on "5", which the first constructor can parse back.
        macro.addParameter(referredValue, (not?"!":"") + (this.greaterThan ? ">" : this.lessThan ? "<" : "") + comparedValue);
    }

    public String toString(ValueStore valueStore)
    {
        StringBuffer sb = new StringBuffer (ValueReference.referenceToString (referredValue, valueStore))
                .append (" is ");
        if (not) sb.append ("not ");
        if (greaterThan) sb.append ("greater than ");
        else if (lessThan) sb.append ("less than ");
        else sb.append ("equals to ");
        sb.append (ValueReference.referenceToString (comparedValue, valueStore));
        return sb.toString();
    }

    public String toString()
    {
        // Passes a null value store to the formatter.
        return toString (null);
    }
}
