package com.elnotor.cs.alps.tamis.flows.transforms;

import com.elnotor.cs.alps.tamis.flows.Flow;
import com.elnotor.cs.alps.tamis.util.PropertyList;
import com.elnotor.cs.alps.tamis.util.PropertyReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Logger;

/**
 * Resolves an APK which is specified only as a file name to its full absolute path.
 */
public class AddFullFileTransform implements FlowTransform {

    private static final Logger LOGGER = Logger.getLogger(AddFullFileTransform.class.getName());

    /**
     * Returns the same Flow, changed in place so its APK is an absolute path. A name that already
     * resolves against the working directory is used as is, and APK_DIRECTORY is read only when it
     * does not.
     */
    @Override
    public Flow transform(Flow flow) {
        File apk = new File(flow.getApk());

        if(apk.exists()){
            flow.setApk(apk.getAbsolutePath());
            return flow;
        }

        // A missing directory or APK is rethrown as an unchecked RuntimeException that carries
        // only the message, so callers need no throws clause.
        try {
            PropertyReader propertyReader = PropertyReader.getInstance();
            String property = propertyReader.getProperty(PropertyList.APK_DIRECTORY);
            File apkDirectory = new File(property);

            if(!apkDirectory.exists()){
                throw new FileNotFoundException("Could not find the apk directory specified in the config file (resources/config.properties).");
            }

            File result = searchFiles(apkDirectory, flow.getApk());
            if(result == null){
                throw new FileNotFoundException("Could not find the apk in the given APK_DIRECTORY (read from resources/config.properties).");
            }

            flow.setApk(result.getAbsolutePath());

            return flow;
        } catch (FileNotFoundException fileNotFoundException) {
            throw new RuntimeException(fileNotFoundException.getMessage());
        }
    }

    /**
     * Depth-first search that returns the first file whose name equals fileName exactly, or null.
     * With duplicate names, directory listing order decides which one wins. A directory that cannot
     * be listed is skipped.
     */
    private File searchFiles(File filetoSearch, String fileName){
        if(filetoSearch.isDirectory()){
            File[] files = filetoSearch.listFiles();
            for(File f : files == null ? new File[0] : files){
                File result = searchFiles(f, fileName);
                if(result != null){
                    return result;
                }
            }
        } else {
            if(filetoSearch.getName().equals(fileName)){
                return filetoSearch;
            }
        }
        return null;
    }
}
