/*
 * Display modes that ApplicationUtils asks DisplayUtils.checkApplicationDisplayMode to test.
 */
package ru.pelnera.application.enums;

public enum EApplicationMode {
	PIP, SPLITVIEW
}
