/*
 * Holds constants for the program's version string, build timestamp and program name.
 */
package com.zenreno.schedule;

public class Version {

    public static final String version = "12.3.0.3 ";
    public static final String dateCompile = "03.07.2025 13:26:41";
    public static final String programName = "sheduler";
}
