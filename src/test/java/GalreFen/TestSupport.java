package GalreFen;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import GalreFen.model.Company;
import GalreFen.model.Employee;
import GalreFen.model.Loner;
import GalreFen.model.Person;
import GalreFen.model.Senior;

/**
 * Shared steps of the tests: compiling the model classes, a RUN-status manager over the result,
 * and child JVMs.
 */
class TestSupport {
    static final String BASE = "http://example.org/test.owl";

    static File classFile(Class jcl) throws Exception {
        return new File(jcl.getResource(jcl.getSimpleName() + ".class").toURI());
    }

    /**
     * Runs the compiler as from the command line (debug on) on the folder of the model classes.
     */
    static File compileModel(File folder) throws Exception {
        File exof = new File(folder, "model.owl");
        J2OCompiler.main(new String[] {classFile(Person.class).getParent(), "exof", exof.getPath(), "exoi", BASE});
        return exof;
    }

    /**
     * A manager in RUN status with debug mode off over the ontology, with the model classes mapped.
     */
    static J2OManager runManager(File ontology) {
        J2OManager manager = new J2OManager("run", J2OManager.Status.RUN, false);
        manager.getOntologyManager().loadExtensionOntology(ontology.getPath());
        manager.getCompiler().class2OWL(Person.class, Employee.class, Senior.class, Company.class, Loner.class);
        manager.getCompiler().finishTranslation();
        return manager;
    }

    /**
     * The sorted IRI fragments of the individuals found.
     */
    static String names(Collection<IndividualWrapper> found) {
        List<String> names = new ArrayList<String>();
        for (IndividualWrapper iwr : found)
            names.add(iwr.getIndividual().getIRI().getFragment());
        Collections.sort(names);
        return names.toString();
    }

    /**
     * Runs a child JVM with the given arguments, checks its exit status and returns its output.
     */
    static String java(int status, String... arguments) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            output.write(buffer, 0, n);
        assertEquals(output.toString(), status, process.waitFor());
        return output.toString();
    }

    /**
     * What the action prints to System.out.
     */
    static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    static String classPath(File first) {
        return first.getPath() + File.pathSeparator + System.getProperty("java.class.path");
    }
}
