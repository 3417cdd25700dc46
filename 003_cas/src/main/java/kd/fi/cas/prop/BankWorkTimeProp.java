/*
 * Holds a single key constant, the entry entity id "entryentity".
 */
package kd.fi.cas.prop;

public class BankWorkTimeProp {

    /**
     * 分录实体ID
     */
    public static final String ENTRY_ENTITY = "entryentity";



}
