package com.elnotor.cs.alps.tamis.flows;

import java.io.File;
import java.util.Iterator;

/**
 * This interface is used to represent a data flow provider interface.
 * Anywhere a {@link Flow} needs to come from a file instead of computed from
 * within the program this interface should be used. The {@link Flow} objects
 * represented vary based on the interface implementation.
 */
public interface FlowFileReader {

    /**
     * This function reads a file and creates a {@link java.util.Iterator} over
     * the file content.
     *
     * @param input A {@link File} containing the static analyzed results of an
     *              application.
     * @return An {@link java.util.Iterator} which points to the start of the
     * parsed data flows.
     */
    Iterator<Flow> getFlows(File input);
}
