package net.galsavex.servoy.services.office;

/**
 * File types we know about
 */
public enum FileType {
    WORD, EXCEL, POWEPOINT;
}
