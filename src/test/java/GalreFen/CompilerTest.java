package GalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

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
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final OWLDataFactory factory = OWLManager.getOWLDataFactory();

    private static IRI iri(String base, String name) {
        return IRI.create(base + "#" + name);
    }

    @Test
    public void compilerSavesClassesPropertiesAndJavaClassAnnotations() throws Exception {
        File exof = TestSupport.compileModel(tmp.getRoot());
        OWLOntology ontology = OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(exof);
        String base = TestSupport.BASE;
        OWLClass person = factory.getOWLClass(iri(base, "Person"));
        assertTrue(ontology.containsClassInSignature(iri(base, "Company")));
        assertTrue(ontology.containsAxiom(factory.getOWLSubClassOfAxiom(factory.getOWLClass(iri(base, "Employee")), person)));
        assertTrue(ontology.containsDataPropertyInSignature(iri(base, "getAge")));
        assertTrue(ontology.containsDataPropertyInSignature(iri(base, "getSalary")));
        assertTrue(ontology.containsAxiom(factory.getOWLObjectPropertyRangeAxiom(
                factory.getOWLObjectProperty(iri(base, "getStaff")), person)));
        assertTrue(ontology.containsAxiom(factory.getOWLAnnotationAssertionAxiom(
                factory.getOWLAnnotationProperty(iri(base, "Java-Class")), person.getIRI(),
                factory.getOWLLiteral(Person.class.getName()))));
    }

    @Test
    public void helpPrintsTheKeys() {
        String help = TestSupport.printed(() -> J2OCompiler.main(new String[] {"help"}));
        assertTrue(help.contains("key = exof (mandatory)"));
        assertTrue(help.contains("key = reasoner"));
    }

    @Test
    public void missingExofEndsTheCompilerWithStatus1() throws Exception {
        String output = TestSupport.java(1, "-cp", System.getProperty("java.class.path"), "GalreFen.J2OCompiler",
                TestSupport.classFile(Person.class).getPath());
        assertTrue(output, output.contains("No extension ontology filename provided"));
    }

    @Test
    public void backgroundOntologyIsImportedAndItsClassesUsed() throws Exception {
        File bgo = new File(getClass().getResource("/background.owl").toURI());
        File exof = new File(tmp.getRoot(), "extension.owl");
        J2OCompiler.main(new String[] {TestSupport.classFile(Person.class).getPath(),
                TestSupport.classFile(Senior.class).getPath(), "bgo", bgo.getPath(), "exof", exof.getPath()});
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        manager.loadOntologyFromOntologyDocument(bgo);
        OWLOntology ontology = manager.loadOntologyFromOntologyDocument(exof);
        IRI background = IRI.create("http://example.org/background.owl");
        assertTrue(ontology.getDirectImportsDocuments().contains(background));
        String base = ontology.getOntologyID().getOntologyIRI().toString();
        assertTrue(base.endsWith("backgroundExtension.owl"));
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
        File sources = tmp.newFolder("sources");
        File classes = tmp.newFolder("classes");
        String emp = write(sources, "Emp", "@J2OWLClass public class Emp { String name = \"\";"
                + " @J2OWLProperty(setter = \"setName\") public String getName() { return name; }"
                + " public void setName(String name) { this.name = name; } }");
        String rich = write(sources, "Rich", "@J2OWLClass public class Rich extends Emp { }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none",
                "-cp", System.getProperty("java.class.path"), "-d", classes.getPath(), emp, rich));
        File folder = new File(classes, "demo2");
        File exof = new File(tmp.getRoot(), "demo2.owl");
        TestSupport.java(0, "-cp", System.getProperty("java.class.path"), "GalreFen.J2OCompiler",
                new File(folder, "Rich.class").getPath(), folder.getPath(), "exof", exof.getPath(), "exoi", TestSupport.BASE);
        OWLOntology ontology = OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(exof);
        assertTrue(ontology.containsAxiom(factory.getOWLSubClassOfAxiom(
                factory.getOWLClass(iri(TestSupport.BASE, "Rich")), factory.getOWLClass(iri(TestSupport.BASE, "Emp")))));
    }

    private static String write(File folder, String name, String body) throws Exception {
        File file = new File(folder, name + ".java");
        FileWriter writer = new FileWriter(file);
        writer.write("package demo2; import GalreFen.*; " + body);
        writer.close();
        return file.getPath();
    }
}
