package com.prideza.sdk2.model;

/**
 * The command set a printer speaks.
 */
public enum Instruction {
    TSC,
    CPCL,
    ESC,
    ZPL,
    UNKNOWN
}
