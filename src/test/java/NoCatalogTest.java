/*
 * Starts the program with a copy of the manifest that lacks the UNITYGAMECATALOGURL attribute,
 * then checks that the main menu leaves out "More games".
 */
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class NoCatalogTest {
    @Test
    public void moreGamesIsOfferedOnlyWithCatalogUrl() throws Exception {
        File properties = File.createTempFile("suite", ".jad");
        properties.deleteOnExit();
        Writer out = new FileWriter(properties);
        for (String line : Files.readAllLines(Paths.get(Host.MANIFEST))) {
            // Lines that start with the attribute name are dropped, and all other lines are copied
            // unchanged as the suite attributes.
            if (!line.startsWith("UNITYGAMECATALOGURL")) {
                out.write(line + "\n");
            }
        }
        out.close();
        Host.start(properties.getPath());
        Host.assertSoon(Arrays.asList("Play", "Options", "Help", "About", "Exit"), Host::items);
    }
}
