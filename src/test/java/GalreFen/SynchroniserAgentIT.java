/*
 * Checks synchronisation done at load time. The unmodified Person and Loner class files are
 * compiled into an ontology, then SyncCheck runs in a child JVM with the packaged agent. The agent
 * must announce itself, and the results must match those of the offline rewrite.
 */
package GalreFen;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import GalreFen.model.Loner;
import GalreFen.model.Person;

/**
 * Runs after packaging: the agent in target/galrefen.jar rewrites the unmodified model classes
 * as they load.
 */
public class SynchroniserAgentIT {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void agentRewritesAnnotatedClassesAsTheyLoad() throws Exception {
        File owl = new File(tmp.getRoot(), "agent.owl");
        // Only the two class files go to the compiler, followed by the option exof and the
        // ontology path to write.
        J2OCompiler.main(new String[] {TestSupport.classFile(Person.class).getPath(),
                TestSupport.classFile(Loner.class).getPath(), "exof", owl.getPath()});
        // Exit status 0 is required. The child loads the unchanged class files from this JVM's
        // class path.
        String output = TestSupport.java(0, "-Xverify:none", "-javaagent:" + new File("target/galrefen.jar").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), "GalreFen.SyncCheck", owl.getPath());
        assertTrue(output, output.contains("J2OSynchroniserAgent installed."));
        SynchroniserTest.assertSynchronised(output);
    }
}
