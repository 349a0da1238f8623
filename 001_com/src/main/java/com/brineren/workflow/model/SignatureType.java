package com.brineren.workflow.model;

/**
 * The credentials an approval asks for; the id is the value of the approval macro's "credentials" parameter.
 */
public enum SignatureType
{
    NONE(0), PASSWORD(1), USERID_AND_PASSWORD(2);

    private final int id;

    SignatureType(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    /**
     * Unknown ids give NONE.
     */
    public static SignatureType lookupById(int id)
    {
        for (SignatureType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return NONE;
    }
}
