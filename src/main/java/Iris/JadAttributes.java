/*
 * Holds twelve application descriptor attribute names in one shared constant array; the interface
 * declares no methods, only this array.
 */
package Iris;

public interface JadAttributes {

    public static final String[] attributeNames = {
        "MIDlet-Version",
        "URL-OPERATOR",
        "MIDlet-Permissions",
        "Full-Version-URL-BLB2",
        "Full-Version-URL-MMN",
        "Full-Version-URL-ASP4",
        "Full-Version-URL-ASCR",
        "URL-CHUK",
        "URL-CSIM",
        "URL-DOG2",
        "URL-ORDM",
        "URL-MASS"
    };
}
