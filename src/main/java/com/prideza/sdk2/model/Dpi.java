package com.prideza.sdk2.model;

public enum Dpi { DPI_203 }
