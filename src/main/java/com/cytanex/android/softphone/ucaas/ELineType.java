package com.cytanex.android.softphone.ucaas;

/**
 * Define the type of a PhoneLine
 */
public enum ELineType {
   /**
    * Kinds of line; changing the order changes each constant's ordinal.
    */
   DIRECT_LINE, SHARED_LINE, SMS_LINE
}
