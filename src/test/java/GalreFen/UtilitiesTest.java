package GalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import GalreFen.model.Person;

public class UtilitiesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int separatorColumn(String text, String key) {
        for (String line : text.split("\n"))
            if (line.startsWith(key + " "))
                return line.indexOf("= ");
        return -1;
    }

    @Test
    public void mainPrintsHeadingsAndAlignedPairs() {
        String text = TestSupport.printed(() -> Utilities.main(new String[0]));
        assertTrue(text.startsWith("Environment Variables\n"));
        String properties = text.substring(text.indexOf("\nSystem Properties\n"));
        int column = separatorColumn(properties, "java.version");
        assertTrue(properties, column > "java.version".length());
        assertEquals(column, separatorColumn(properties, "os.name"));
        assertTrue(properties.contains("= " + System.getProperty("java.version") + "\n"));
    }

    @Test
    public void bcelifyWritesTheGeneratorSource() throws Exception {
        File file = tmp.newFile("PersonCreator.java");
        Utilities.bcelify(Person.class, file.getPath());
        String source = new String(Files.readAllBytes(file.toPath()));
        assertTrue(source.contains("class PersonCreator"));
        assertTrue(source.contains("\"getAge\""));
    }
}
