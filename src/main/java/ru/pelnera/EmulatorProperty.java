/*
 * Holds a system property name and the substring its value must contain, or null.
 */
package ru.pelnera;

public class EmulatorProperty {

    public String name;
    public String seek_value;

    public EmulatorProperty(String name, String seek_value) {
        this.name = name;
        this.seek_value = seek_value;
    }

}
