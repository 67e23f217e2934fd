/*
 * Checks synchronisation done by rewriting class files. Copies of the Person and Loner class files
 * are compiled with sync true in one child JVM, and SyncCheck then runs in a second child with the
 * folder of copies ahead of the test classes. The agent test reuses assertSynchronised.
 */
package GalreFen;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import GalreFen.model.Loner;
import GalreFen.model.Person;

public class SynchroniserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Checks the output of SyncCheck: the setter replaced the age, the adder added the friend,
     * and the class annotated synchronise = false was left as it was.
     */
    static void assertSynchronised(String output) {
        // Only Pat matches age 41, which shows setAge(41) reached the ontology.
        assertTrue(output, output.contains("age 41: [Pat]"));
        // The empty list shows the value 40 was replaced rather than kept beside 41.
        assertTrue(output, output.contains("age 40: []"));
        assertTrue(output, output.contains("friends of: [Pat]"));
        assertTrue(output, output.contains("Loner synchronised: false"));
    }

    @Test
    public void syncTrueRewritesClassFilesWhoseChangersReachTheOntology() throws Exception {
        // The copies sit under GalreFen/model so their folder path matches the package, and
        // classPath puts the temporary root first.
        File model = new File(tmp.getRoot(), "GalreFen/model");
        model.mkdirs();
        File person = new File(model, "Person.class");
        File loner = new File(model, "Loner.class");
        Files.copy(TestSupport.classFile(Person.class).toPath(), person.toPath());
        Files.copy(TestSupport.classFile(Loner.class).toPath(), loner.toPath());
        File owl = new File(tmp.getRoot(), "sync.owl");
        String classPath = TestSupport.classPath(tmp.getRoot());
        // The compiler gets the copied files, not the originals, so whatever the option sync true
        // changes is what the next child loads.
        TestSupport.java(0, "-cp", classPath, "GalreFen.J2OCompiler", person.getPath(), loner.getPath(),
                "exof", owl.getPath(), "sync", "true");
        assertSynchronised(TestSupport.java(0, "-Xverify:none", "-cp", classPath, "GalreFen.SyncCheck", owl.getPath()));
    }
}
