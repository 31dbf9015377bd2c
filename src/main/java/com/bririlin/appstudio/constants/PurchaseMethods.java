/*
 * Lists the purchase channels, each with a lowercase name and an integer code, and turns a stored
 * code back into its constant.
 */
package com.bririlin.appstudio.constants;

public enum PurchaseMethods {
    THIRD_PARTY("third_party", 0),
    GOOGLE("google", 1),
    AMAZON("amazon", 2),
    UNKNOWN("unknown", 3);

    private String name;
    private int code;

    PurchaseMethods(String name, int code) {
        this.name = name;
        this.code = code;
    }

    /**
     * Codes 0 to 3 map to their constants, and any other code reaches the default branch and
     * returns null, so callers must check the result.
     */
    public static PurchaseMethods purchaseMethodsForCode(int purchaseCode) {

        PurchaseMethods purchase = null;

        switch (purchaseCode) {

            case 1:
                purchase = GOOGLE;
                break;

            case 2:
                purchase = AMAZON;
                break;

            case 0:
                purchase = THIRD_PARTY;
                break;

            case 3:
                purchase = UNKNOWN;
                break;

            default:
                break;
        }

        return  purchase;
    }

    public String getName()
    {
        return this.name;
    }

    public int getCode()
    {
        return this.code;
    }
}
