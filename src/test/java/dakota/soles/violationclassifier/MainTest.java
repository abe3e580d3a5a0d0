/*
 * Runs the classifier end to end on the example configuration and checks the CSV and JSON it
 * leaves in target, then checks that a Violation row can point to an output file in the working
 * directory. The old result files are deleted first so the assertions read only this run's
 * results.
 */
package dakota.soles.violationclassifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Runs the classifier on the example once; Main keeps its state in static fields.
 */
public class MainTest {

    @Test
    public void classifiesTheExampleViolations() throws Exception {
        Path violationsAll = Paths.get("target", "violations_all.csv");
        Path classifiedFlows = Paths.get("target", "classified_flows.json");
        Files.deleteIfExists(violationsAll);
        Files.deleteIfExists(classifiedFlows);

        // A hidden plain file in the ground-truth folder, as many systems create, is skipped.
        Path hidden = Paths.get("example", "groundtruth", ".hidden");
        // The file is written before main and deleted in the finally block, so the example folder
        // is left unchanged even if the run fails.
        Files.writeString(hidden, "");
        try {
            Main.main(new String[] {"-c", "example" + File.separator + "config.xml"});
        } finally {
            Files.delete(hidden);
        }

        List<String> rows = Files.readAllLines(violationsAll);
        // The loop below reads rows from index i + 1, so the first row is skipped and the
        // remaining four are the checked data rows.
        assertEquals(5, rows.size());
        String[][] expected = {
            {"1", "FALSE", "Soundness", "TRUE"},
            {"2", "FALSE", "Precision", "TRUE"},
            {"3", "TRUE", "Soundness", "FALSE"},
            {"4", "FALSE", "Soundness", "FALSE"}};
        for (int i = 0; i < expected.length; i++) {
            String[] columns = rows.get(i + 1).split(",");
            // Only columns 0, 13, 14 and 17 are compared, taken from a plain comma split, so a
            // comma inside any earlier value would shift these indexes.
            String[] actual = {columns[0], columns[13], columns[14], columns[17]};
            assertEquals(List.of(expected[i]), List.of(actual));
        }

        JsonObject flows = JsonParser.parseString(Files.readString(classifiedFlows)).getAsJsonObject();
        // Only two keys are expected in the JSON although the CSV holds four rows.
        assertEquals(Set.of("app.1", "app.2"), flows.keySet());
        // config_pairs is compared as JSON text: an array holding one string that itself lists
        // both alias settings.
        String pair = "[\"[aliasalgo=flowsensitive, aliasalgo=lazy]\"]";
        JsonObject soundness = flows.getAsJsonObject("app.1");
        assertEquals(true, soundness.get("flow_type").getAsBoolean());
        assertEquals(pair, soundness.get("config_pairs").toString());
        assertEquals("$r3 = virtualinvoke $r2.<android.location.LocationManager: android.location.Location "
                + "getLastKnownLocation(java.lang.String)>(\"gps\")", soundness.get("source").getAsString());
        JsonObject precision = flows.getAsJsonObject("app.2");
        assertEquals(false, precision.get("flow_type").getAsBoolean());
        assertEquals(pair, precision.get("config_pairs").toString());
    }

    @Test
    public void readsAnOutputGivenAsABareFileName() throws Exception {
        // Creating the file in Paths.get("") puts it in the working directory, so
        // output.toString() is a bare file name with no parent folder.
        Path output = Files.createTempFile(Paths.get(""), "output", ".txt");
        try {
            Files.copy(Paths.get("example", "outputs", "ab.txt"), output, StandardCopyOption.REPLACE_EXISTING);
            String log = Paths.get("example", "logs", "ok.log").toString();
            String[] row = {"1", "app.apk", "a", "b", "TRUE", "TRUE", "TRUE", "TRUE", "-", log, log,
                output.toString(), output.toString()};

            // Two flows are expected from the copy of the example ab.txt output given as the row's
            // first output.
            assertEquals(2, new Violation(row).output1.flowList.size());
        } finally {
            // A flow file named after the output with "_flows.xml" appended may be created beside
            // it, so it is removed too; deleteIfExists does not fail when it was never written.
            Files.deleteIfExists(Paths.get(output + "_flows.xml"));
            Files.delete(output);
        }
    }
}
