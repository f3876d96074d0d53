/*
 * Map keys under which display attributes are stored, also used as the field names searched for in
 * a display's text description.
 */
package ru.pelnera.display;

public class DisplayParamsConst {

    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String FLAGS = "flags";
    public static final String STATE = "state";
    public static final String LOGICAL_WIDTH = "logicalWidth";
    public static final String LOGICAL_HEIGHT = "logicalHeight";
    public static final String DISPLAY_ID = "displayId";
    public static final String OWNER = "owner";
    public static final String LAYER_STACK = "layerStack";
    public static final String UNIQUE_ID = "uniqueId";
}
