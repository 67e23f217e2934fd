/*
 * Exercises Utilities from several sides. It checks the printout of main, whose system-property
 * pairs must put their separators in one column. It resolves generic array types read by
 * reflection into array classes and names the wrapper of char. It also checks that copying common
 * fields keeps a field that is already set, and that bcelify writes a source file for Person.
 */
package GalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.GenericArrayType;
import java.nio.file.Files;
import java.util.List;

import org.apache.bcel.generic.Type;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import GalreFen.model.Person;

public class UtilitiesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the column of "= " on the first line starting with the key and a space, or -1 if no
     * line does; equal columns for two keys mean the pairs are aligned.
     */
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
        // This also fails when no java.version line exists, since -1 is not above the key length.
        assertTrue(properties, column > "java.version".length());
        assertEquals(column, separatorColumn(properties, "os.name"));
        assertTrue(properties.contains("= " + System.getProperty("java.version") + "\n"));
    }

    /**
     * Read only through reflection, so its declared type List<String>[] comes back as a generic
     * array type.
     */
    private List<String>[] lists;

    /**
     * The return type T[] is a generic array over a type variable bounded by Number, so
     * getArrayClass must yield Number[].
     */
    private static <T extends Number> T[] numbers() { return null; }

    @Test
    public void typeHelpersResolveGenericArraysAndTheCharWrapper() throws Exception {
        GenericArrayType lists = (GenericArrayType) UtilitiesTest.class.getDeclaredField("lists").getGenericType();
        // The element type List<String> erases to List, giving List[].
        assertEquals(List[].class, Utilities.getArrayClass(lists));
        GenericArrayType numbers = (GenericArrayType) UtilitiesTest.class.getDeclaredMethod("numbers").getGenericReturnType();
        assertEquals(Number[].class, Utilities.getArrayClass(numbers));
        assertEquals(Character.class.getName(), Utilities.getWrapperType(Type.CHAR));
    }

    @Test
    public void commonFieldsFillOnlyEmptyFields() {
        // Bea has a name but age 0, which the test expects to count as empty.
        Person to = new Person("Bea", 0);
        Utilities.transferCommonFields(new Object[] {new Person("Ann", 70)}, 1, to, Person.class);
        assertEquals("Bea", to.getName());
        // Only the empty field was filled: the age is 70 from Ann, while the name stays Bea.
        assertEquals(70, to.getAge());
    }

    @Test
    public void bcelifyWritesTheGeneratorSource() throws Exception {
        File file = tmp.newFile("PersonCreator.java");
        Utilities.bcelify(Person.class, file.getPath());
        String source = new String(Files.readAllBytes(file.toPath()));
        assertTrue(source.contains("class PersonCreator"));
        // The quoted getter name shows the generated source refers to the property getAge.
        assertTrue(source.contains("\"getAge\""));
    }
}
