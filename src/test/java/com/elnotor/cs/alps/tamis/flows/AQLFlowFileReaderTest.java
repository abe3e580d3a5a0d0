/*
 * Checks AQLFlowFileReader on a ground-truth file from the example folder, on an empty file and on
 * truncated XML, and checks equality of Flow.Reference; JUnit creates the temporary folder fresh
 * for the tests that use it.
 */
package com.elnotor.cs.alps.tamis.flows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AQLFlowFileReaderTest {

    @TempDir
    Path folder;

    @Test
    public void readsFlowsInFileOrder() {
        Iterator<Flow> flows = new AQLFlowFileReader().getFlows(new File("example/groundtruth/app/1_tp_x_app.xml"));

        // The APK comes from the "file" element under the flow's "from" reference, since getFlows
        // passes text(from, "file") as the APK.
        Flow first = flows.next();
        assertEquals("app.apk", first.getApk());
        assertEquals("$r1 = virtualinvoke $r0.<android.telephony.TelephonyManager: java.lang.String getDeviceId()>()",
                first.getSource().getStatement());
        assertEquals("staticinvoke <android.util.Log: int i(java.lang.String,java.lang.String)>(\"id\", $r1)",
                first.getSink().getStatement());
        // The second flow is checked only by its sink statement, and hasNext being false
        // afterwards shows the file holds exactly two flow elements.
        assertEquals("virtualinvoke $r4.<android.telephony.SmsManager: void sendTextMessage(java.lang.String,"
                + "java.lang.String,java.lang.String,android.app.PendingIntent,android.app.PendingIntent)>"
                + "(\"5554\", null, $r5, null, null)", flows.next().getSink().getStatement());
        assertFalse(flows.hasNext());
    }

    @Test
    public void referencesDifferingInMethodAreNotEqual() {
        Flow.Reference reference = new Flow.Reference("$r1 = $r0", "<A: void a()>", "A");

        assertEquals(new Flow.Reference("$r1 = $r0", "<A: void a()>", "A"), reference);
        // Only the method differs here, and equals compares statement, method and classname
        // together, so this pair must be unequal.
        assertNotEquals(new Flow.Reference("$r1 = $r0", "<A: void b()>", "A"), reference);
    }

    @Test
    public void emptyFileHoldsNoFlows() throws Exception {
        // getFlows returns an empty iterator for a zero-length file before any parsing, so no XML
        // error is raised.
        File empty = Files.createFile(folder.resolve("out.txt_flows.xml")).toFile();

        assertFalse(new AQLFlowFileReader().getFlows(empty).hasNext());
    }

    @Test
    public void malformedXmlThrows() throws Exception {
        // The unclosed tags make the parser throw a SAXException, which getFlows rethrows as a
        // RuntimeException with only its message.
        File malformed = Files.writeString(folder.resolve("bad.xml"), "<answer><flows>").toFile();

        assertThrows(RuntimeException.class, () -> new AQLFlowFileReader().getFlows(malformed));
    }
}
