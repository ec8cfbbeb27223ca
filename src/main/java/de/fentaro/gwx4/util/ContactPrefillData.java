package de.fentaro.gwx4.util;

/**
 * Simple data container for prefilling a new contact. Contains fields {@link #gguid},
 * {@link #visibleName} and optionally {@link #phoneNumber}.
 */

public class ContactPrefillData
{

    /**
     * Gguid of the contact
     */
    public final String gguid;

    /**
     * Visivle name of the contact
     */
    public final String visibleName;

    /**
     * Phone Number of the contact
     */
    public final String phoneNumber;

    /**
     * Leaves phoneNumber null, meaning there is no number to prefill.
     */
    public ContactPrefillData ( String gguid, String visibleName )
    {
        this(gguid, visibleName, null);
    }

    /**
     * Constructor
     * 
     * @param gguid
     * @param visibleName
     * @param phoneNumber
     */
    public ContactPrefillData ( String gguid, String visibleName, String phoneNumber )
    {
        this.gguid = gguid;
        this.visibleName = visibleName;
        this.phoneNumber = phoneNumber;
    }
}
