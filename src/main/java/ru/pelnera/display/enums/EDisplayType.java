/*
 * Names display type codes by matching an integer against each constant's ordinal.
 */
package ru.pelnera.display.enums;

public enum EDisplayType {
    TYPE_UNKNOWN,
    TYPE_INTERNAL,
    TYPE_EXTERNAL,
    TYPE_WIFI,
    TYPE_OVERLAY,
    TYPE_VIRTUAL;

    /**
     * Relies on declaration order: a code matches a constant's position, so reordering or
     * inserting constants renames every later code. An unmatched code such as 9 comes back as "9".
     */
    public static String typeToString(int type) {
        if(TYPE_UNKNOWN.ordinal() == type){
            return "UNKNOWN";
        }else if(TYPE_INTERNAL.ordinal() == type){
            return "INTERNAL";
        }else if(TYPE_EXTERNAL.ordinal() == type){
            return "EXTERNAL";
        }else if(TYPE_WIFI.ordinal() == type){
            return "WIFI";
        }else if(TYPE_OVERLAY.ordinal() == type){
            return "OVERLAY";
        }else if(TYPE_VIRTUAL.ordinal() == type){
            return "VIRTUAL";
        }
        return Integer.toString(type);
    }
}
