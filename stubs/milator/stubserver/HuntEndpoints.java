package milator.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN (part of StubServer) for the server's hunt-layer endpoints, from the huntlayers folder
 * under the data folder (states.grp, default_enabled_hunt_layers.txt and one
 * <state key>_hunt_layers.txt per state, in the formats the app parses):
 * - /hunt/catalog.zip: that folder's files zipped at request time, which the app unzips into its
 *   own huntlayers folder;
 * - /hunt/states: the states a subscription can be taken for, the states.grp key/value list.
 */
class HuntEndpoints {

    private static final String DIR = "huntlayers";

    static StubServer.Answer catalog(StubServer.Request req) throws IOException {
        File[] files = req.server.dataFile(DIR).listFiles();
        if (files == null || files.length == 0)
            return StubServer.Answer.text(404, "no hunt layers catalog");
        Arrays.sort(files);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            for (File f : files) {
                if (!f.isFile())
                    continue;
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return StubServer.Answer.bytes(buf.toByteArray(), "application/zip");
    }

    static StubServer.Answer states(StubServer.Request req) throws IOException {
        return StubServer.Answer.text(req.server.readData(DIR + "/states.grp"));
    }
}
