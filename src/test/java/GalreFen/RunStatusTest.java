package GalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.expression.ParserException;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLOntology;

import GalreFen.model.Employee;
import GalreFen.model.Person;
import GalreFen.model.Senior;

/**
 * The library in RUN status over the ontology that the compiler made from the model classes,
 * with managers in debug mode off.
 */
public class RunStatusTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File model;

    private final OWLDataFactory factory = OWLManager.getOWLDataFactory();

    @BeforeClass
    public static void compile() throws Exception {
        model = TestSupport.compileModel(tmp.getRoot());
    }

    private static IRI iri(String name) {
        return IRI.create(TestSupport.BASE + "#" + name);
    }

    private String query(J2OManager manager, String expression) throws ParserException {
        return TestSupport.names(manager.getIndvidualManager().getInstances(expression));
    }

    @Test
    public void twoArgumentManagerSynchronisesJavaChanges() throws Exception {
        J2OManager manager = new J2OManager("two", false);
        manager.getOntologyManager().loadExtensionOntology(model.getPath());
        manager.getCompiler().class2OWL(Person.class);
        manager.getCompiler().finishTranslation();
        J2OIndividualManager individuals = manager.getIndvidualManager();
        Person alice = new Person("Alice", 20);
        Person bob = new Person("Bob", 30);
        IndividualWrapper wrapper = individuals.object2OWL(alice);
        individuals.object2OWL(bob);
        alice.setAge(21);
        alice.addFriend(bob);
        individuals.synchroniseWithOWL(wrapper);
        assertEquals("[Alice]", query(manager, "getAge value 21"));
        assertEquals("[]", query(manager, "getAge value 20"));
        assertEquals("[Alice]", query(manager, "getFriends some Person"));
    }

    @Test
    public void object2OWLAssertsClassDataObjectAndMapProperties() {
        J2OManager manager = TestSupport.runManager(model);
        Person alice = new Person("Alice", 34);
        Person bob = new Person("Bob", 27);
        alice.addFriend(bob);
        alice.addScore("first round", 7);
        OWLNamedIndividual individual = manager.getIndvidualManager().object2OWL(alice).getIndividual();
        OWLNamedIndividual bobIndividual = factory.getOWLNamedIndividual(iri("Bob"));
        assertEquals(iri("Alice"), individual.getIRI());
        manager.getOntologyManager().applyChanges(false);
        OWLOntology ontology = manager.getOntologyManager().getExtensionOntology();
        assertTrue(ontology.containsAxiom(factory.getOWLClassAssertionAxiom(factory.getOWLClass(iri("Person")), individual)));
        assertTrue(ontology.containsAxiom(factory.getOWLDataPropertyAssertionAxiom(
                factory.getOWLDataProperty(iri("getAge")), individual, 34)));
        assertTrue(ontology.containsAxiom(factory.getOWLObjectPropertyAssertionAxiom(
                factory.getOWLObjectProperty(iri("getFriends")), individual, bobIndividual)));
        assertTrue(ontology.containsAxiom(factory.getOWLClassAssertionAxiom(factory.getOWLClass(iri("Person")), bobIndividual)));
        assertTrue(ontology.containsAxiom(factory.getOWLDataPropertyAssertionAxiom(
                factory.getOWLDataProperty(iri("getScores_first_round")), individual, 7)));
    }

    @Test
    public void individual2JavaFillsObjectsOfTheMostSpecificClass() throws Exception {
        J2OManager first = TestSupport.runManager(model);
        Employee eve = new Employee();
        eve.setName("Eve");
        eve.setAge(41);
        eve.setSalary(5000);
        eve.addFriend(new Person("Bob", 27));
        eve.addScore("math", 9);
        first.getIndvidualManager().object2OWL(eve);
        File saved = tmp.newFile("individuals.owl");
        assertTrue(first.getOntologyManager().saveExtensionOntology(saved.getPath()));

        J2OManager second = TestSupport.runManager(saved);
        IndividualWrapper wrapper = second.getIndvidualManager().individual2Java(factory.getOWLNamedIndividual(iri("Eve")));
        Employee copy = (Employee) wrapper.getObject(Employee.class);
        assertEquals("Eve", copy.getName());
        assertEquals(41, copy.getAge());
        assertEquals(5000, copy.getSalary());
        assertEquals(Collections.singletonMap("math", 9), copy.getScores());
        assertEquals(1, copy.getFriends().size());
        assertEquals("Bob", copy.getFriends().get(0).getName());
        assertSame(copy.getFriends().get(0), second.getIndvidualManager().getIWR(factory.getOWLNamedIndividual(iri("Bob"))).getFirstObject());
    }

    @Test
    public void queriesTakeManchesterStringsAndClassExpressions() throws Exception {
        J2OManager manager = TestSupport.runManager(model);
        manager.getIndvidualManager().object2OWL(new Person("Alice", 34));
        manager.getIndvidualManager().object2OWL(new Person("Bob", 27));
        assertEquals("[Alice]", query(manager, "Person and getAge some integer[> 30]"));
        OWLClass person = factory.getOWLClass(iri("Person"));
        assertEquals("[Alice, Bob]", TestSupport.names(manager.getIndvidualManager().getInstances(person)));
        try {
            query(manager, "Person and and");
            fail("a malformed expression was parsed");
        } catch (ParserException expected) {
        }
    }

    @Test
    public void reasonersGiveTheSameAnswer() throws Exception {
        J2OManager manager = TestSupport.runManager(model);
        manager.getIndvidualManager().object2OWL(new Person("Ann", 70));
        manager.getIndvidualManager().object2OWL(new Person("Ben", 30));
        for (String reasoner : new String[] {"HermiT", "Pellet", "FaCT++"}) {
            manager.getOntologyManager().setReasoner(reasoner, true, false, 10000);
            assertEquals(reasoner, "[Ann]", query(manager, "Senior"));
        }
    }

    @Test
    public void reclassifyReplacesTheObjectBySubclassObject() throws Exception {
        J2OManager manager = TestSupport.runManager(model);
        J2OIndividualManager individuals = manager.getIndvidualManager();
        Person old = new Person("Olga", 60);
        IndividualWrapper wrapper = individuals.object2OWL(old);
        old.setAge(70);
        individuals.synchroniseWithOWL(wrapper);
        individuals.reclassify(true, wrapper);
        // HermiT may also name Person among the direct types, which adds a Person object
        Senior senior = (Senior) wrapper.getObject(Senior.class);
        assertEquals("Olga", senior.getName());
        assertEquals(70, senior.getAge());
        assertSame(wrapper, individuals.getIWR(senior));
    }

    @Test
    public void propertyValueCallsChangeAssertionsAndRefuseUnmappedObjects() throws Exception {
        J2OManager manager = TestSupport.runManager(model);
        J2OIndividualManager individuals = manager.getIndvidualManager();
        Person alice = new Person("Alice", 34);
        Person bob = new Person("Bob", 27);
        individuals.object2OWL(alice);
        individuals.object2OWL(bob);
        Method getAge = Person.class.getMethod("getAge");
        Method getFriends = Person.class.getMethod("getFriends");
        Method getScores = Person.class.getMethod("getScores");

        assertSame(individuals, individuals.addPropertyValue(alice, getFriends, bob, null));
        assertSame(individuals, individuals.addPropertyValue(alice, getScores, "math", 9));
        assertSame(individuals, individuals.exchangePropertyValue(alice, getAge, 34, 35));
        manager.getOntologyManager().applyChanges(false);
        assertEquals("[Alice]", query(manager, "getFriends value Bob"));
        assertEquals("[Alice]", query(manager, "getScores_math value 9"));
        assertEquals("[Alice]", query(manager, "getAge value 35"));
        assertEquals("[]", query(manager, "getAge value 34"));

        assertSame(individuals, individuals.removePropertyValue(alice, getFriends, bob, null));
        assertEquals("[]", query(manager, "getFriends some Person"));
        individuals.addPropertyValue(alice, getFriends, bob, null);
        assertSame(individuals, individuals.clearPropertyValues(alice, getFriends, Arrays.asList(bob)));
        assertEquals("[]", query(manager, "getFriends some Person"));

        Person stranger = new Person("Stranger", 1);
        assertNull(individuals.addPropertyValue(stranger, getFriends, bob, null));
        assertNull(individuals.removePropertyValue(stranger, getFriends, bob, null));
        assertNull(individuals.clearPropertyValues(stranger, getFriends, null));
        assertSame(individuals, individuals.exchangePropertyValue(stranger, getAge, 1, 2));
        assertEquals("[]", query(manager, "getAge value 2"));
    }

    @Test
    public void removedIndividualsLeaveTheSavedOntology() throws Exception {
        J2OManager manager = TestSupport.runManager(model);
        J2OOntologyManager ontologies = manager.getOntologyManager();
        ontologies.removeIndividual(manager.getIndvidualManager().object2OWL(new Person("Alice", 34)).getIndividual());
        manager.getIndvidualManager().object2OWL(new Person("Bob", 27));
        manager.getIndvidualManager().object2OWL(new Employee());
        assertEquals("[Bob, Employee_0]", query(manager, "Person"));
        ontologies.removeAllIndividuals(factory.getOWLClass(iri("Employee")));
        File saved = tmp.newFile("removed.owl");
        assertTrue(ontologies.saveExtensionOntology(saved.getPath()));
        OWLOntology reloaded = OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(saved);
        assertTrue(reloaded.containsIndividualInSignature(iri("Bob")));
        assertFalse(reloaded.containsIndividualInSignature(iri("Alice")));
        assertFalse(reloaded.containsIndividualInSignature(iri("Employee_0")));
    }

    @Test
    public void loggingReachesTheHandlerAndRecordsErrors() throws Exception {
        J2OManager manager = TestSupport.runManager(model);
        final StringBuilder text = new StringBuilder();
        Logging logger = manager.getLogger();
        logger.setHandler(new Handler() {
            public void publish(LogRecord record) {
                if (isLoggable(record)) text.append(getFormatter().format(record));
            }
            public void flush() {}
            public void close() {}
        }, false);
        assertFalse(logger.hasErrors());
        manager.getIndvidualManager().object2OWL(new Person("Alice", 34));
        assertTrue(text.toString(), text.toString().contains("Alice"));
        manager.getIndvidualManager().addPropertyValue(new Person(), Person.class.getMethod("getFriends"), null, null);
        assertTrue(text.toString(), text.toString().contains("Unmapped object"));
        assertTrue(logger.hasErrors());
    }
}
