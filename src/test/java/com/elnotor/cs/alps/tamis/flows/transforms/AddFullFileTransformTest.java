/*
 * Tests that AddFullFileTransform replaces a flow's APK name with an absolute path, and that an
 * unresolvable name fails with a fixed message.
 */
package com.elnotor.cs.alps.tamis.flows.transforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnotor.cs.alps.tamis.flows.Flow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * APK_DIRECTORY is target/test-apks, set in the test config.properties.
 */
public class AddFullFileTransformTest {

    @Test
    public void resolvesApkFromWorkingDirectoryOrApkDirectory() throws Exception {
        // The file sits in a subfolder of APK_DIRECTORY, so the bare name "app.apk" is expected to
        // be found below that directory, not only directly in it.
        Path inDirectory = Paths.get("target", "test-apks", "sub", "app.apk");
        Files.createDirectories(inDirectory.getParent());
        Files.write(inDirectory, new byte[0]);
        AddFullFileTransform transform = new AddFullFileTransform();

        // The references are null, so the transform is expected to work from the APK name alone; a
        // bare name and a relative path both give the same absolute path.
        assertEquals(inDirectory.toAbsolutePath().toString(), transform.transform(new Flow("app.apk", null, null)).getApk());
        assertEquals(inDirectory.toAbsolutePath().toString(), transform.transform(new Flow(inDirectory.toString(), null, null)).getApk());
        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> transform.transform(new Flow("missing.apk", null, null)));
        assertEquals("Could not find the apk in the given APK_DIRECTORY (read from resources/config.properties).",
                missing.getMessage());
    }
}
