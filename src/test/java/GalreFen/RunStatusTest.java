/*
 * Exercises the library in RUN status. A model ontology is compiled once for the whole class, then
 * each test opens its own manager over it. Tests map Java objects to individuals, change them on
 * either side, and query with Manchester strings or class expressions. Others rebuild objects from
 * individuals, reclassify, remove individuals, save, and log. Only the compiled file is shared, so
 * individuals made in one test never show up in another's answers. Most answers are compared as
 * bracketed name lists such as [Alice, Bob].
 */
package GalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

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

import GalreFen.model.Company;
import GalreFen.model.Employee;
import GalreFen.model.Loner;
import GalreFen.model.Person;
import GalreFen.model.Senior;

/**
 * The library in RUN status over the ontology that the compiler made from the model classes,
 * with managers in debug mode off.
 */
public class RunStatusTest {
    /**
     * A class rule must be static. It keeps one folder for all tests, so the model compiled in
     * compile and the files that tests save stay until the last test ends.
     */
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

    /**
     * Query results are turned into a name string, so [] means no instance and [Alice] exactly
     * one.
     */
    private String query(J2OManager manager, String expression) throws ParserException {
        return TestSupport.names(manager.getIndvidualManager().getInstances(expression));
    }

    @Test
    public void twoArgumentManagerSynchronisesJavaChanges() throws Exception {
        // The two-argument constructor is used here, so the test loads the model and translates
        // Person itself rather than going through runManager.
        J2OManager manager = new J2OManager("two", false);
        manager.getOntologyManager().loadExtensionOntology(model.getPath());
        manager.getCompiler().class2OWL(Person.class);
        manager.getCompiler().finishTranslation();
        J2OIndividualManager individuals = manager.getIndvidualManager();
        Person alice = new Person("Alice", 20);
        Person bob = new Person("Bob", 30);
        IndividualWrapper wrapper = individuals.object2OWL(alice);
        individuals.object2OWL(bob);
        // Age and friend change only on the Java side; the ontology sees them after
        // synchroniseWithOWL on the wrapper.
        alice.setAge(21);
        alice.addFriend(bob);
        individuals.synchroniseWithOWL(wrapper);
        assertEquals("[Alice]", query(manager, "getAge value 21"));
        assertEquals("[]", query(manager, "getAge value 20"));
        assertEquals("[Alice]", query(manager, "getFriends some Person"));
        // A map key added after the first sync needs a second sync and an applyChanges before the
        // query on the new per-key property getScores_late can find it.
        alice.addScore("late", 3);
        individuals.synchroniseWithOWL(wrapper);
        manager.getOntologyManager().applyChanges(false);
        assertEquals("[Alice]", query(manager, "getScores_late value 3"));
    }

    @Test
    public void object2OWLAssertsClassDataObjectAndMapProperties() {
        J2OManager manager = TestSupport.runManager(model);
        Person alice = new Person("Alice", 34);
        Person bob = new Person("Bob", 27);
        alice.addFriend(bob);
        // The key has a blank; the assertion below expects a property named getScores_first_round,
        // with an underscore in its place.
        alice.addScore("first round", 7);
        OWLNamedIndividual individual = manager.getIndvidualManager().object2OWL(alice).getIndividual();
        // Bob is never passed to object2OWL, yet the assertions expect both his class assertion
        // and the friend link, so he is mapped as Alice's friend.
        OWLNamedIndividual bobIndividual = factory.getOWLNamedIndividual(iri("Bob"));
        assertEquals(iri("Alice"), individual.getIRI());
        // Changes are applied before the extension ontology is read for axioms.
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
    public void object2OWLRegistersOnlyObjectsWhoseGettersAllAnswer() throws Exception {
        J2OManager manager = TestSupport.runManager(model);
        J2OIndividualManager individuals = manager.getIndvidualManager();
        // With a null name, mapping returns null and no wrapper is registered. Once a name is set,
        // the same object maps and answers the Loner query.
        Loner loner = new Loner();
        loner.setName(null);
        assertNull(individuals.object2OWL(loner));
        assertNull(individuals.getIWR(loner));
        loner.setName("Lou");
        assertNotNull(individuals.object2OWL(loner));
        assertEquals("[Lou]", query(manager, "Loner"));

        // A null score map, unlike the Loner's null name, still lets the object map.
        Person nemo = new Person("Nemo", 5);
        nemo.setScores(null);
        assertNotNull(individuals.object2OWL(nemo));
        assertEquals("[Nemo]", query(manager, "getAge value 5"));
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
        // The first manager saves its ontology with Eve, and a second manager loads it, so Eve's
        // object is rebuilt only from the individual.
        File saved = tmp.newFile("individuals.owl");
        assertTrue(first.getOntologyManager().saveExtensionOntology(saved.getPath()));

        J2OManager second = TestSupport.runManager(saved);
        IndividualWrapper wrapper = second.getIndvidualManager().individual2Java(factory.getOWLNamedIndividual(iri("Eve")));
        // The individual's object is an Employee, the most specific class, holding the name, age,
        // salary, scores and friend read from the ontology.
        Employee copy = (Employee) wrapper.getObject(Employee.class);
        assertEquals("Eve", copy.getName());
        assertEquals(41, copy.getAge());
        assertEquals(5000, copy.getSalary());
        assertEquals(Collections.singletonMap("math", 9), copy.getScores());
        assertEquals(1, copy.getFriends().size());
        assertEquals("Bob", copy.getFriends().get(0).getName());
        // The friend in Eve's list is the very object held by Bob's wrapper, so one individual
        // yields one shared object.
        assertSame(copy.getFriends().get(0), second.getIndvidualManager().getIWR(factory.getOWLNamedIndividual(iri("Bob"))).getFirstObject());
    }

    @Test
    public void individualOfTwoClassesKeepsItsObjectsAfterClearAndReclassification() throws Exception {
        J2OManager manager = TestSupport.runManager(model);
        J2OIndividualManager individuals = manager.getIndvidualManager();
        Company firm = new Company();
        firm.setName("Acme");
        firm.addHead(3, new Person("Hal", 50));
        firm.getRanks().put("gold", 1);
        // Person Acme and Company Acme get the same IRI, B#Acme, making one individual of two
        // classes.
        individuals.object2OWL(new Person("Acme", 40));
        individuals.object2OWL(firm);
        // clear drops the Java side, leaving getIWRs(Person.class) null. individual2Java then
        // rebuilds both objects from the ontology, including the head at key 3.
        individuals.clear();
        assertNull(individuals.getIWRs(Person.class));

        IndividualWrapper wrapper = individuals.individual2Java(factory.getOWLNamedIndividual(iri("Acme")));
        Object person = wrapper.getObject(Person.class);
        Company company = (Company) wrapper.getObject(Company.class);
        assertEquals(40, ((Person) person).getAge());
        assertEquals("Hal", company.getHeads().get(3).getName());
        // Reclassification must keep both existing objects rather than make new ones.
        individuals.reclassify(true, wrapper);
        assertSame(person, wrapper.getObject(Person.class));
        assertSame(company, wrapper.getObject(Company.class));
    }

    @Test
    public void classLookupsFollowNewCorrespondences() throws Exception {
        // Only Person is translated at first. An anonymous subclass of Senior then gets Person's
        // wrapper, and the Senior OWL class maps to Person.
        J2OManager manager = new J2OManager("classes", J2OManager.Status.RUN, false);
        manager.getOntologyManager().loadExtensionOntology(model.getPath());
        manager.getCompiler().class2OWL(Person.class);
        manager.getCompiler().finishTranslation();
        J2OClassManager classes = manager.getClassManager();
        Class below = new Senior() {}.getClass();
        OWLClass senior = factory.getOWLClass(iri("Senior"));
        assertSame(classes.getCLW(Person.class), classes.getCLW(below, false));
        assertEquals(Collections.singleton(Person.class), classes.getJavaClasses(senior));

        // Once Senior is translated, both lookups switch to Senior's wrapper, and clearing the
        // cache does not change that answer.
        manager.getCompiler().class2OWL(Senior.class);
        ClassWrapper wrapper = classes.getCLW(Senior.class);
        assertNotNull(wrapper);
        assertSame(wrapper, classes.getCLW(below, false));
        assertEquals(Collections.singleton(Senior.class), classes.getJavaClasses(senior));
        classes.clearCache();
        assertSame(wrapper, classes.getCLW(Senior.class, false));
    }

    @Test
    public void queriesTakeManchesterStringsAndClassExpressions() throws Exception {
        J2OManager manager = TestSupport.runManager(model);
        manager.getIndvidualManager().object2OWL(new Person("Alice", 34));
        manager.getIndvidualManager().object2OWL(new Person("Bob", 27));
        // A data range restriction in Manchester syntax keeps Alice (34) and drops Bob (27). The
        // plain class expression returns both.
        assertEquals("[Alice]", query(manager, "Person and getAge some integer[> 30]"));
        OWLClass person = factory.getOWLClass(iri("Person"));
        assertEquals("[Alice, Bob]", TestSupport.names(manager.getIndvidualManager().getInstances(person)));
        try {
            // A malformed string must raise ParserException rather than give an empty answer.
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
            // Each reasoner is set in turn on the same manager. Senior must hold Ann at 70 but not
            // Ben at 30, and the reasoner name is the failure message.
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
        // Olga at 60 is mapped as a Person. After the age becomes 70 and is synced, reclassify is
        // expected to hand the wrapper a Senior object.
        old.setAge(70);
        individuals.synchroniseWithOWL(wrapper);
        individuals.reclassify(true, wrapper);
        // HermiT may also name Person among the direct types, which adds a Person object
        Senior senior = (Senior) wrapper.getObject(Senior.class);
        assertEquals("Olga", senior.getName());
        assertEquals(70, senior.getAge());
        // The new Senior object is registered under the same wrapper.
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
        // Reflected getters name the property to change.
        Method getAge = Person.class.getMethod("getAge");
        Method getFriends = Person.class.getMethod("getFriends");
        Method getScores = Person.class.getMethod("getScores");

        // On success each call returns the individual manager itself; an applyChanges is done
        // before the queries check the assertions.
        assertSame(individuals, individuals.addPropertyValue(alice, getFriends, bob, null));
        assertSame(individuals, individuals.addPropertyValue(alice, getScores, "math", 9));
        assertSame(individuals, individuals.exchangePropertyValue(alice, getAge, 34, 35));
        manager.getOntologyManager().applyChanges(false);
        assertEquals("[Alice]", query(manager, "getFriends value Bob"));
        assertEquals("[Alice]", query(manager, "getScores_math value 9"));
        assertEquals("[Alice]", query(manager, "getAge value 35"));
        assertEquals("[]", query(manager, "getAge value 34"));

        // keys new to the ontology after the reasoner has answered, one with a blank in it
        alice.addScore("first round", 7);
        individuals.addPropertyValue(alice, getScores, "first round", 7);
        // Exchanging an empty map for one holding key final adds the assertion for
        // getScores_final, the blank-free counterpart of first round above.
        individuals.exchangePropertyValue(alice, getScores, Collections.emptyMap(), Collections.singletonMap("final", 8));
        manager.getOntologyManager().applyChanges(false);
        assertEquals("[Alice]", query(manager, "getScores_first_round value 7"));
        assertEquals("[Alice]", query(manager, "getScores_final value 8"));
        // The removal queries here and below run with no applyChanges call between the change and
        // the query.
        individuals.removePropertyValue(alice, getScores, "first round", 7);
        assertEquals("[]", query(manager, "getScores_first_round value 7"));

        assertSame(individuals, individuals.removePropertyValue(alice, getFriends, bob, null));
        assertEquals("[]", query(manager, "getFriends some Person"));
        individuals.addPropertyValue(alice, getFriends, bob, null);
        // clearPropertyValues gets the current friend list and leaves no friend assertion.
        assertSame(individuals, individuals.clearPropertyValues(alice, getFriends, Arrays.asList(bob)));
        assertEquals("[]", query(manager, "getFriends some Person"));

        Person stranger = new Person("Stranger", 1);
        // Stranger was never mapped, so add, remove and clear return null.
        assertNull(individuals.addPropertyValue(stranger, getFriends, bob, null));
        assertNull(individuals.removePropertyValue(stranger, getFriends, bob, null));
        assertNull(individuals.clearPropertyValues(stranger, getFriends, null));
        // exchangePropertyValue on the same unmapped object returns the manager, yet the query
        // expects no individual with age 2.
        assertSame(individuals, individuals.exchangePropertyValue(stranger, getAge, 1, 2));
        assertEquals("[]", query(manager, "getAge value 2"));
    }

    @Test
    public void synchronisationRemovesNullValuesAndSurvivesAnInconsistentOntology() throws Exception {
        J2OManager manager = TestSupport.runManager(model);
        J2OIndividualManager individuals = manager.getIndvidualManager();
        Person zoe = new Person("Zoe", 30);
        zoe.addScore("math", 9);
        IndividualWrapper wrapper = individuals.object2OWL(zoe);
        // After mapping, the name and score map become null; the sync must leave no name value and
        // no score assertion.
        zoe.setName(null);
        zoe.setScores(null);
        individuals.synchroniseWithOWL(wrapper);
        assertEquals(Collections.emptySet(), wrapper.getDataPropertyValues(factory.getOWLDataProperty(iri("getName"))));
        assertEquals("[]", query(manager, "getScores_math value 9"));

        // a second age makes the functional property inconsistent, so the reasoner refuses values
        individuals.addPropertyValue(zoe, Person.class.getMethod("getAge"), 31, null);
        // With a second age asserted, the sync after the Java age change is expected to log an
        // error rather than throw.
        zoe.setAge(32);
        individuals.synchroniseWithOWL(wrapper);
        assertTrue(manager.getLogger().hasErrors());
    }

    @Test
    public void removedIndividualsLeaveTheSavedOntology() throws Exception {
        J2OManager manager = TestSupport.runManager(model);
        J2OOntologyManager ontologies = manager.getOntologyManager();
        // Alice is mapped and removed at once, so the Person query shows only Bob and the unnamed
        // Employee, named Employee_0.
        ontologies.removeIndividual(manager.getIndvidualManager().object2OWL(new Person("Alice", 34)).getIndividual());
        manager.getIndvidualManager().object2OWL(new Person("Bob", 27));
        manager.getIndvidualManager().object2OWL(new Employee());
        assertEquals("[Bob, Employee_0]", query(manager, "Person"));
        manager.getIndvidualManager().object2OWL(new Employee());
        // Removing all Employee individuals takes both unnamed employees, Employee_0 and
        // Employee_1, out of the saved file, while Bob stays.
        ontologies.removeAllIndividuals(factory.getOWLClass(iri("Employee")));
        File saved = tmp.newFile("removed.owl");
        assertTrue(ontologies.saveExtensionOntology(saved.getPath()));
        OWLOntology reloaded = OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(saved);
        assertTrue(reloaded.containsIndividualInSignature(iri("Bob")));
        assertFalse(reloaded.containsIndividualInSignature(iri("Alice")));
        assertFalse(reloaded.containsIndividualInSignature(iri("Employee_0")));
        assertFalse(reloaded.containsIndividualInSignature(iri("Employee_1")));
    }

    @Test
    public void loggingReachesTheHandlerAndRecordsErrors() throws Exception {
        J2OManager manager = TestSupport.runManager(model);
        final StringBuilder text = new StringBuilder();
        Logging logger = manager.getLogger();
        // The anonymous handler appends each record it accepts to text. isLoggable applies the
        // handler's own level and filter.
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
        // Adding a value on an object never mapped must log Unmapped object and set hasErrors.
        manager.getIndvidualManager().addPropertyValue(new Person(), Person.class.getMethod("getFriends"), null, null);
        assertTrue(text.toString(), text.toString().contains("Unmapped object"));
        assertTrue(logger.hasErrors());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // StreamHandler buffers its output, so the text reaches out only after the flush below.
        logger.setHandler(new StreamHandler(out, new SimpleFormatter()), true);
        logger.clear();
        logger.info("after clear");
        logger.flush();
        assertTrue(out.toString(), out.toString().contains("after clear"));
    }
}
