/*
 * Runs the compiler through its main method, its compile method, or a separate Java process, then
 * loads the saved ontology with a fresh OWL manager to check its axioms. Class files come either
 * from the model package on the test class path or from the demo2 package. compileDemo2 compiles
 * demo2 into the temporary folder, so it is not on the class path. Each test gets its own
 * temporary folder, and all share one OWL data factory for building the expected axioms.
 */
package GalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;

import GalreFen.model.Person;
import GalreFen.model.Senior;

public class CompilerTest {
    /**
     * As a rule, the temporary folder is made anew for each test and deleted after it, so output
     * files of one test never meet another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final OWLDataFactory factory = OWLManager.getOWLDataFactory();

    /**
     * Entity IRIs join base and name with a hash, so base B and name Person give B#Person.
     */
    private static IRI iri(String base, String name) {
        return IRI.create(base + "#" + name);
    }

    @Test
    public void compilerSavesClassesPropertiesAndJavaClassAnnotations() throws Exception {
        File exof = TestSupport.compileModel(tmp.getRoot());
        // The saved file is read with a plain OWL manager, separate from any library manager, so
        // only what was written to disk is checked.
        OWLOntology ontology = OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(exof);
        String base = TestSupport.BASE;
        OWLClass person = factory.getOWLClass(iri(base, "Person"));
        // Expected content: classes for model types, the Employee to Person subclass axiom, data
        // properties named after getters, and the range of the getStaff object property.
        assertTrue(ontology.containsClassInSignature(iri(base, "Company")));
        assertTrue(ontology.containsAxiom(factory.getOWLSubClassOfAxiom(factory.getOWLClass(iri(base, "Employee")), person)));
        assertTrue(ontology.containsDataPropertyInSignature(iri(base, "getAge")));
        assertTrue(ontology.containsDataPropertyInSignature(iri(base, "getSalary")));
        assertTrue(ontology.containsAxiom(factory.getOWLObjectPropertyRangeAxiom(
                factory.getOWLObjectProperty(iri(base, "getStaff")), person)));
        // The Java-Class annotation on the Person class must hold the fully qualified Java class
        // name as a literal.
        assertTrue(ontology.containsAxiom(factory.getOWLAnnotationAssertionAxiom(
                factory.getOWLAnnotationProperty(iri(base, "Java-Class")), person.getIRI(),
                factory.getOWLLiteral(Person.class.getName()))));
    }

    @Test
    public void helpPrintsTheKeys() {
        // The help output is captured as a string; it must show the exof key marked mandatory and
        // also list the reasoner key.
        String help = TestSupport.printed(() -> J2OCompiler.main(new String[] {"help"}));
        assertTrue(help.contains("key = exof (mandatory)"));
        assertTrue(help.contains("key = reasoner"));
    }

    @Test
    public void missingExofEndsTheCompilerWithStatus1() throws Exception {
        // The compiler runs in its own JVM with the test's class path and gets only a class file,
        // with no exof key. The expected exit status is 1, and the captured output serves as the
        // assertion message, so a failure shows what was printed.
        String output = TestSupport.java(1, "-cp", System.getProperty("java.class.path"), "GalreFen.J2OCompiler",
                TestSupport.classFile(Person.class).getPath());
        assertTrue(output, output.contains("No extension ontology filename provided"));
    }

    @Test
    public void inconsistentPropertiesEndTheCompilerWithStatus1() throws Exception {
        // Both classes declare getPart with a setter, one with a String value and one with a Text
        // value. The compiler must report inconsistencies and exit with 1 rather than print its
        // success line.
        File folder = compileDemo2("Text", "@J2OWLClass public class Text {"
                + " @J2OWLProperty(setter = \"setPart\") public String getPart() { return \"\"; }"
                + " public void setPart(String part) {} }",
                "Link", "@J2OWLClass public class Link {"
                + " @J2OWLProperty(setter = \"setPart\") public Text getPart() { return null; }"
                + " public void setPart(Text part) {} }");
        // After the folder of class files come key and value pairs: exof names the output file and
        // debug is set to false.
        String output = TestSupport.java(1, "-cp", System.getProperty("java.class.path"), "GalreFen.J2OCompiler",
                folder.getPath(), "exof", new File(tmp.getRoot(), "parts.owl").getPath(), "debug", "false");
        assertTrue(output, output.contains("Inconsistencies in the generated ontology"));
        assertFalse(output, output.contains("Translation succeeded"));
    }

    /**
     * A static nested class is public and annotated, yet has a binary name with a dollar sign; the
     * test checks that it compiles to a saved ontology on its own.
     */
    @J2OWLClass
    public static class Nested {
    }

    @Test
    public void nestedClassesAloneGiveASavedOntology() {
        // COMPILE status with the last flag false; compile is called directly here instead of
        // through main.
        J2OManager manager = new J2OManager("nested", J2OManager.Status.COMPILE, false);
        File exof = new File(tmp.getRoot(), "nested.owl");
        // The argument array holds, in order: a list with the one class, a null, the output file's
        // IRI, the base IRI, the reasoner name and false. compile must return true and the file
        // must exist.
        assertTrue(manager.getCompiler().compile(new Object[] {new ArrayList<Class>(Collections.singleton(Nested.class)),
                null, IRI.create(exof), IRI.create(TestSupport.BASE), "HermiT", false}));
        assertTrue(exof.isFile());
    }

    @Test
    public void backgroundOntologyIsImportedAndItsClassesUsed() throws Exception {
        // The background ontology is a test resource; going through its URI gives a File path
        // usable as a command-line argument.
        File bgo = new File(getClass().getResource("/background.owl").toURI());
        File exof = new File(tmp.getRoot(), "extension.owl");
        J2OCompiler.main(new String[] {TestSupport.classFile(Person.class).getPath(),
                TestSupport.classFile(Senior.class).getPath(), "bgo", bgo.getPath(), "exof", exof.getPath()});
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        // Loading the background ontology first into the same manager lets the extension's import
        // resolve to it rather than be fetched by its IRI.
        manager.loadOntologyFromOntologyDocument(bgo);
        OWLOntology ontology = manager.loadOntologyFromOntologyDocument(exof);
        IRI background = IRI.create("http://example.org/background.owl");
        assertTrue(ontology.getDirectImportsDocuments().contains(background));
        // The extension's base is read from the saved ontology ID. It must end in
        // backgroundExtension.owl, so it follows from the background file and not from
        // TestSupport.BASE.
        String base = ontology.getOntologyID().getOntologyIRI().toString();
        assertTrue(base.endsWith("backgroundExtension.owl"));
        // Person must be placed under LivingBeing from the background ontology, and Senior must
        // have at least one equivalent-classes axiom.
        assertTrue(ontology.containsAxiom(factory.getOWLSubClassOfAxiom(factory.getOWLClass(iri(base, "Person")),
                factory.getOWLClass(iri(background.toString(), "LivingBeing")))));
        assertFalse(ontology.getEquivalentClassesAxioms(factory.getOWLClass(iri(base, "Senior"))).isEmpty());
    }

    /**
     * The subclass is named first, so defining it needs its superclass from the folder before
     * the folder is listed; the folder then names both classes again. Any load error ends the
     * compiler (debug mode) with status 1.
     */
    @Test
    public void compilerLoadsAFolderOffTheClassPath() throws Exception {
        // Rich extends Emp, both in package demo2 and compiled outside the class path.
        File folder = compileDemo2("Emp", "@J2OWLClass public class Emp { String name = \"\";"
                + " @J2OWLProperty(setter = \"setName\") public String getName() { return name; }"
                + " public void setName(String name) { this.name = name; } }",
                "Rich", "@J2OWLClass public class Rich extends Emp { }");
        File exof = new File(tmp.getRoot(), "demo2.owl");
        // Expected exit status is 0. The exoi value is TestSupport.BASE, the same base the
        // assertion below builds the Rich and Emp IRIs from.
        TestSupport.java(0, "-cp", System.getProperty("java.class.path"), "GalreFen.J2OCompiler",
                new File(folder, "Rich.class").getPath(), folder.getPath(), "exof", exof.getPath(), "exoi", TestSupport.BASE);
        OWLOntology ontology = OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(exof);
        assertTrue(ontology.containsAxiom(factory.getOWLSubClassOfAxiom(
                factory.getOWLClass(iri(TestSupport.BASE, "Rich")), factory.getOWLClass(iri(TestSupport.BASE, "Emp")))));
    }

    /**
     * Compiles classes of package demo2, given as pairs of name and body, off the class path and
     * returns the folder of the package.
     */
    private File compileDemo2(String... namesAndBodies) throws Exception {
        // newFolder fails when the folder already exists, so compileDemo2 can run only once per
        // test.
        File sources = tmp.newFolder("sources");
        File classes = tmp.newFolder("classes");
        // -proc:none stops annotation processing during this javac run. The test's class path lets
        // the sources resolve the GalreFen annotations.
        List<String> arguments = new ArrayList<String>(Arrays.asList("-proc:none",
                "-cp", System.getProperty("java.class.path"), "-d", classes.getPath()));
        // Names and bodies come in pairs: the name at i and the body at i + 1. An odd count would
        // index past the end.
        for (int i = 0; i < namesAndBodies.length; i += 2) {
            File file = new File(sources, namesAndBodies[i] + ".java");
            FileWriter writer = new FileWriter(file);
            // Every body is prefixed with package demo2 and a wildcard import of GalreFen, so
            // J2OWLClass and J2OWLProperty can be used unqualified.
            writer.write("package demo2; import GalreFen.*; " + namesAndBodies[i + 1]);
            writer.close();
            arguments.add(file.getPath());
        }
        // The system compiler returns 0 on success; the null streams make it use the standard
        // input, output and error.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])));
        // javac writes package demo2 under classes/demo2, so that folder holds the .class files
        // the tests pass on.
        return new File(classes, "demo2");
    }
}
