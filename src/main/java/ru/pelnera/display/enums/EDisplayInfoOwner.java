/*
 * Selects which part of a display's owner text findOwner returns.
 */
package ru.pelnera.display.enums;

public enum EDisplayInfoOwner {
    UID,
    PACKAGE_NAME
}
