package com.prideza.sdk2.model;

public enum PaperType { PAPER_TYPE_CONTINUOUS }
