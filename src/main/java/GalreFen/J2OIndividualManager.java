package GalreFen;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.expression.ParserException;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLProperty;

public class J2OIndividualManager {

    private J2OManager manager;

    public J2OManager getJ2OManager() {
        return manager;
    }

    private J2OClassManager j2oClassManager;

    public String getName() {
        // E.g. a manager named "m" gives "m_IndividualManager".
        return manager.getName() + "_IndividualManager";
    }
    private J2OOntologyManager j2oOntologyManager = null;
    private Logging logger = null;

    private final Map<Object, IndividualWrapper> obj2iwr = new HashMap();
    private final Map<OWLNamedIndividual, IndividualWrapper> ind2iwr = new HashMap();

    //Caching the Individuals for each Java Class

    private final Map<Class, HashSet<IndividualWrapper>> class2iwr = new HashMap();

    void insertIWR(IndividualWrapper iwr) {
        Object[] objects = iwr.getObjects();
        // Each map has its own lock and the locks are taken one after the other, so a reader may
        // briefly find the object mapped while the individual is not yet.
        synchronized (obj2iwr) {
            for (Object object : objects) {
                obj2iwr.put(object, iwr);
            }
        }
        synchronized (ind2iwr) {
            ind2iwr.put(iwr.getIndividual(), iwr);
        }
        synchronized (class2iwr) {
            for (Object object : objects) {
                // Indexed by the exact runtime class of each object; superclasses are only
                // considered at lookup time by getIWRs(Class).
                Class jcl = object.getClass();
                HashSet<IndividualWrapper> iwrps = class2iwr.get(jcl);
                if (iwrps == null) {
                    iwrps = new HashSet();
                    class2iwr.put(jcl, iwrps);
                }
                iwrps.add(iwr);
            }
        }
    }

    void removeIWR(IndividualWrapper iwr) {
        Object[] objects = iwr.getObjects();
        synchronized (obj2iwr) {
            for (Object object : objects) {
                obj2iwr.remove(object);
            }
        }
        synchronized (ind2iwr) {
            ind2iwr.remove(iwr.getIndividual());
        }
        synchronized (class2iwr) {
            for (Object object : objects) {
                Class jcl = object.getClass();
                HashSet<IndividualWrapper> iwrps = class2iwr.get(jcl);
                if (iwrps != null) {
                    // Sets are left in place when they become empty; getIWRs(Class) treats an
                    // empty set as no instances.
                    iwrps.remove(iwr);
                }
            }
        }
    }

    public Set<IndividualWrapper> getIWRs(Class jcl) {
        Set<IndividualWrapper> result = null;
        // Walks up from the given class and stops at the first class that has an entry; an empty
        // set there yields null without looking further up.
        synchronized (class2iwr) {
            while (jcl != null) {
                if ((result = class2iwr.get(jcl)) != null) {
                    // Returns a copy, so later inserts and removals do not disturb the caller.
                    return result.isEmpty() ? null : new HashSet<IndividualWrapper>(result);
                }
                jcl = jcl.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Retrieve the IWR object for any object; null if there is none and the
     * object is not mapped to an individual.
     *
     * @param object Java object.
     * @return IndividualWrapper or null if object was not mapped
     */
    public IndividualWrapper getIWR(Object object) {
        synchronized (obj2iwr) {
            return obj2iwr.get(object);
        }
    }

    /**
     * Retrieve the IWR object for an individual; null if there is none and the
     * individual is not mapped to an object.
     *
     * @param individual OWL individual
     * @return IndividualWrapper or null if individual was not mapped
     */
    public IndividualWrapper getIWR(OWLNamedIndividual individual) {
        synchronized (ind2iwr) {
            return ind2iwr.get(individual);
        }
    }

    /**
     * Class manager, ontology manager and logger are taken from the owning manager once, at
     * construction.
     */
    J2OIndividualManager(J2OManager manager) {
        this.manager = manager;
        j2oClassManager = manager.getClassManager();
        j2oOntologyManager = manager.getOntologyManager();
        logger = manager.getLogger();
    }

    /**
     * Each element is cast to IndividualWrapper, so any other element type fails with a
     * ClassCastException.
     */
    public void activateSynchronisation(boolean log, Object... iwrps) {
        for (Object o : iwrps) {
            Utilities.map(o, new Function() {
                @Override
                public boolean apply(Object object) {
                    ((IndividualWrapper) object).activateSynchronisation(log);
                    return true;
                }
            });
        }
    }

    /**
     * Each element is cast to IndividualWrapper, so any other element type fails with a
     * ClassCastException.
     */
    public void deactivateSynchronisation(boolean log, Object... iwrps) {
        for (Object o : iwrps) {
            Utilities.map(o, new Function() {
                @Override
                public boolean apply(Object object) {
                    ((IndividualWrapper) object).deactivateSynchronisation(log);
                    return true;
                }
            });
        }
    }

    public void clear() {
        obj2iwr.clear();
        ind2iwr.clear();
        class2iwr.clear();
    }

    /**
     * Util for splitting objects into their IWRs and the objects without one
     *
     * @param object
     * @return [IWR set, unmapped]
     */
    Object[] getIWRs(Object... object) {
        final Set<IndividualWrapper> iwrs = new HashSet();
        final Set<Object> unmapped = new HashSet();
        for (Object o : object) {
            Utilities.map(o, new Function() {
                @Override
                public boolean apply(Object object) {
                    IndividualWrapper iwr = getIWR(object);
                    if (iwr == null) {
                        unmapped.add(object);
                    } else {
                        iwrs.add(iwr);
                    }
                    return true;
                }
            });
        }
        // Element 0 is the set of wrappers and element 1 the set of objects without one; both are
        // sets, so duplicates collapse.
        return new Object[]{iwrs, unmapped};
    }

    /**
     * Find the cached OWL Individuals of objects; Note: IWRs for all unmapped
     * objects are created.
     *
     * @param object a Java Object
     * @return set of OWL individuals correlated to the objects (through IWRs)
     */
    Set<OWLNamedIndividual> makeIndividuals(Object object) {
        final Set<OWLNamedIndividual> individuals = new HashSet();
        Utilities.map(object, new Function() {
            @Override
            public boolean apply(Object object) {
                IndividualWrapper iwr = getIWR(object);
                // Objects without a wrapper are mapped now; those that still cannot be mapped are
                // left out, so the result may hold fewer individuals than objects were given.
                if (iwr == null) {
                    iwr = object2OWL(object);
                }
                if (iwr != null) {
                    individuals.add(iwr.getIndividual());
                }
                return true;
            }
        });
        return individuals;
    }

    private void addObjectPropertyValue(final OWLNamedIndividual individual, final OWLObjectProperty property, Object object) {
        Utilities.map(object, new Function() {
            @Override
            public boolean apply(Object object) {
                IndividualWrapper iwr = getIWR(object);
                // An unmapped filler is first mapped by object2OWL, which writes its own axioms to
                // the ontology; fillers that cannot be mapped are skipped.
                if (iwr == null) {
                    iwr = object2OWL(object);
                }
                if (iwr != null) {
                    j2oOntologyManager.addObjectPropertyValue(individual, property, iwr.getIndividual());
                }
                return true;
            }
        });
    }

    private void removeObjectPropertyValue(final OWLNamedIndividual individual, final OWLObjectProperty property, Object object) {
        Utilities.map(object, new Function() {
            @Override
            public boolean apply(Object object) {
                IndividualWrapper iwr = getIWR(object);
                // An unmapped value is mapped first, so its individual exists before the assertion
                // is removed.
                if (iwr == null) {
                    iwr = object2OWL(object);
                }
                if (iwr != null) {
                    j2oOntologyManager.removeObjectPropertyValue(individual, property, iwr.getIndividual());
                }
                return true;
            }
        });
    }

    /**
     * Retrieve the individual of an object; if the object is not mapped yet, it
     * will be added to the ontology.
     *
     * @param object object
     * @return individual of object
     */
    private OWLNamedIndividual makeIndividual(Object object) {
        if (object == null) {
            return null;
        }
        IndividualWrapper iwr = getIWR(object);
        if (iwr == null) {
            iwr = object2OWL(object);
        }
        return iwr.getIndividual();
    }
    /**
     * Axiom buffer filled by objects2OWL and flushed by object2OWL; it is one instance field, so
     * mapping runs on this manager take its lock one after the other.
     */
    private ArrayList<OWLAxiom> axioms = new ArrayList();

    /**
     * Main method for creating OWL individuals for a Java object. If a
     * corresponding individual and IWR exist, the IWR is returned, otherwise it
     * is created from scratch. As a side effect of the creation of each
     * individual, its class assertion axiom is added.
     *
     * @param object Java POJO
     * @return IndividualWrapper for Java object or null if an error occurs.
     */
    public IndividualWrapper object2OWL(Object object) {
        // A null object has no individual and maps to null.
        if (object == null) {
            return null;
        }
        IndividualWrapper iwr = getIWR(object);
        if (iwr != null) {
            return iwr;
        }
        logger.entering("J2OIndividualManager", "object2OWL", object);
        // The buffer covers the whole recursive mapping of this object graph and is written to the
        // ontology only when the root object maps to a non-null wrapper.
        synchronized (axioms) {
            axioms.clear();
            // All recursive work goes through objects2OWL, which only appends to the shared axiom
            // buffer; calling object2OWL from inside the recursion would clear the buffer and drop the
            // assertions gathered so far.
            iwr = objects2OWL(object);
            //TODO ERROR-Handling
            if (iwr != null) {
                j2oOntologyManager.addOWLAxioms(axioms);
            }
        }
        logger.exiting("J2OIndividualManager", "object2OWL", object, iwr);
        return iwr;
    }

    /**
     * Main method for creating OWL individuals for several Java objects. The
     * axioms are collected and only added to the ontology by object2OWL.
     *
     * @param object
     * @return object wrapper for first object parameter
     */
    private IndividualWrapper objects2OWL(Object object) {
        if (object == null) {
            return null;
        }
        IndividualWrapper iwr = getIWR(object);
        if (iwr != null) {
            return iwr;
        }
        Class jcl = object.getClass();
        ClassWrapper clw = j2oClassManager.getCLW(jcl, true, true);
        if (clw == null) { //should never happen!
            logger.error("Unmapped class", Logging.Origin.USAGE, jcl);
            return null;
        }
        // Getters are taken from the class of the class wrapper, which can differ from the runtime
        // class of the object.
        jcl = clw.getJavaClass();
        OWLClass ocl = clw.getOWLClass();
        OWLNamedIndividual individual = j2oOntologyManager.createOWLIndividual(object, ocl);
        logger.event(Logging.Semantics.OIC, individual);
        // The wrapper is registered before any property is read, so a reference cycle leading back
        // to this object finds it through getIWR at the top of the recursive call and stops there
        // instead of recursing without end.
        iwr = new IndividualWrapper(new Object[]{object}, individual, manager);
        insertIWR(iwr);
        logger.correlation(Logging.Semantics.OIC, object, iwr);
        //class membership axiom of the individual
        axioms.add(J2OOntologyManager.getMembershipAxiom(individual, ocl));
        Object value = null;
        for (PropertyWrapper prwp : clw.getProperties()) {
            Method getter = prwp.getGetter(jcl); //getter of flattened class
            try {
                // A getter that throws makes this object map to null, and its wrapper is dropped.
                value = getter.invoke(object);
            } catch (Exception ex) {
                logger.error("Getter not applicable", Logging.Origin.USAGE, getter, object);
                removeIWR(iwr);
                return null;
            }
            if (prwp.isMapper()) {
                map2OWL(jcl, individual, prwp, (Map) value);
            } else if (prwp.isDataProperty()) {
                if (!j2oOntologyManager.makeDataPropertyAxioms(individual, (OWLDataProperty) prwp.getProperty(), value, axioms)) {
                    logger.error(prwp.getName() + "("
                            + individual.toString() + ","
                            + value.toString() + ") could not become role-filler(s)",
                            Logging.Origin.USAGE);
                    removeIWR(iwr);
                    return null;
                }
            } else {
                // Fillers are mapped through objects2OWL, so their axioms land in the same buffer
                // as this object's.
                addObjectPropertyAxioms(individual, (OWLObjectProperty) prwp.getProperty(), value);
            }
        }
        return iwr;
    }

    /**
     * The name of the property derived for a map key: e.g. property "hasScore" with key
     * "first round" gives "hasScore_first_round".
     */
    private static String keyPropertyName(PropertyWrapper prwp, Object key) {
        return prwp.getName() + "_" + Utilities.replaceWhitespace(key.toString(), '_');
    }

    private void map2OWL(Class jcl, OWLNamedIndividual individual, PropertyWrapper prwp, Map map) {
        // A null map has no entries to map.
        if (map == null) {
            return;
        }
        boolean isDataProperty = prwp.isDataProperty();
        //*** dynamic mapping
        for (Object key : map.keySet()) {
            String propertyName = keyPropertyName(prwp, key);
            // hmmm --- toString. Mapping key -> property uses an Interpretation approach
            //!what if key is a Class Expression --- should we do the mapping first and use PropertyExpressions?
            OWLProperty property = j2oOntologyManager.makeOWLProperty(propertyName, isDataProperty);
            // Unlike the assertions below, these mapper axioms go straight into the ontology
            // rather than into the buffer, so they are kept even when object2OWL later returns
            // null.
            j2oOntologyManager.addOWLAxioms(prwp.createOWLAxiomsForMappers(jcl, property));
            Object value = map.get(key);
            if (isDataProperty) {
                if (!j2oOntologyManager.makeDataPropertyAxioms(individual, (OWLDataProperty) property, value, axioms)) {
                    logger.error(prwp.getName() + "("
                            + individual.toString() + ","
                            + value.toString() + ") could not become role-filler(s)",
                            Logging.Origin.USAGE);
                    return;
                }
            } else {
                addObjectPropertyAxioms(individual, (OWLObjectProperty) property, value);
            }
        }
    }

    /**
     * * support method for adding object property values in flat data
     * structures **
     *
     * @param individual
     * @param property
     * @param value either single object or collection of objects
     */
    private void addObjectPropertyAxioms(final OWLIndividual individual, final OWLObjectProperty property, Object value) {
        // The property must be non-null; this is only checked when assertions are enabled.
        assert (property != null);
        Utilities.map(value, new Function() {
            @Override
            public boolean apply(Object filler) {
                IndividualWrapper iwr = objects2OWL(filler);
                if (iwr == null) {
                    return false;
                }
                axioms.add(J2OOntologyManager.getObjectPropertyAxiom(individual, property, iwr.getIndividual()));
                return true;
            }
        });
    }

    /**
     * *** API for setting values in OWL
     *
     * @param object
     * @param getter
     * @param key
     * @param value
     * @return this manager or null (if the value cannot be mapped to OWL)
     */
    public J2OIndividualManager addPropertyValue(Object object, Method getter, Object key, Object value) {
        IndividualWrapper iwr = getIWR(object);
        if (iwr == null) {
            logger.error("Unmapped object", Logging.Origin.USAGE, object, this);
            return null; //or iwr = object2OWL(object) ?
        }
        PropertyWrapper prw = j2oClassManager.getPRW(getter);
        if (prw == null) {
            logger.error("Unmapped method", Logging.Origin.USAGE, getter);
            return null;
        }
        OWLNamedIndividual individual = iwr.getIndividual();
        // Changes to one individual are serialised on its wrapper; the lookups above take the map
        // locks separately.
        synchronized (iwr) {
            if (prw.isMapper()) {
                //a collection value replaces the previously mapped value
                if (value instanceof Collection || value.getClass().isArray()) {
                    Object mapped = null;
                    try {
                        mapped = ((Map) getter.invoke(object)).get(key);
                    } catch (Exception ex) {
                        // A failing getter is only logged; the new value is still added.
                        logger.error("getter invocation", Logging.Origin.USAGE, object, getter, ex);
                    }
                    if (mapped != null) {
                        // Java monitors are reentrant, so removePropertyValue can take this
                        // wrapper's lock again while it is held here.
                        removePropertyValue(object, getter, key, mapped);
                    }
                }
                if (prw.isDataProperty()) {
                    OWLDataProperty dataProperty = (OWLDataProperty) j2oOntologyManager.makeOWLKeyProperty(keyPropertyName(prw, key), true);
                    j2oOntologyManager.changeDataProperty(individual, dataProperty, value, true);
                } else {
                    OWLObjectProperty objectProperty = (OWLObjectProperty) j2oOntologyManager.makeOWLKeyProperty(keyPropertyName(prw, key), false);
                    addObjectPropertyValue(individual, objectProperty, value);
                }
            } else {
                // For non-mapper properties the value to add is passed in key; the value argument
                // is not used.
                value = key;
                if (prw.isDataProperty()) {
                    j2oOntologyManager.changeDataProperty(individual, (OWLDataProperty) prw.getProperty(), value, true);
                } else {
                    // An unmapped filler is mapped to OWL on the spot; if that fails, null is
                    // returned and nothing is asserted.
                    IndividualWrapper fillerIwr = getIWR(value);
                    if (fillerIwr == null) { //value is (new) not mapped to OWL
                        fillerIwr = object2OWL(value);
                    }
                    if (fillerIwr == null) { //fails to allow exception handling
                        return null;
                    }
                    j2oOntologyManager.addObjectPropertyValue(individual, (OWLObjectProperty) prw.getProperty(), fillerIwr.getIndividual());
                }
            }

        }
        return this;

    }

    /**
     * Removes a property value; for functional mappers the value is looked up
     * via the key.
     *
     * @param object mapped Java object
     * @param getter data/object property getter
     * @param key map key, or the value for non-mapper properties
     * @param value value to be removed
     * @return this manager or null if an error occurred
     */
    public J2OIndividualManager removePropertyValue(Object object, Method getter, Object key, Object value) {
        IndividualWrapper iwr = getIWR(object);
        if (iwr == null) {
            logger.error("Unmapped object", Logging.Origin.USAGE, object, this);
            return null;
        }
        PropertyWrapper prw = j2oClassManager.getPRW(getter);
        if (prw == null) {
            logger.error("Unmapped method", Logging.Origin.USAGE, getter);
            return null;
        }
        OWLNamedIndividual individual = iwr.getIndividual();
        OWLDataProperty dataProperty = null;
        OWLObjectProperty objectProperty = null;

        if (prw.isMapper()) {
            // For functional mappers the value argument is ignored; the current map entry for key
            // is what gets removed.
            if (prw.isFunctional()) {
                Map map = null;
                try {
                    map = (Map) getter.invoke(object);
                } catch (Exception ex) {
                    logger.error("Getter Method cannot be invoked.", Logging.Origin.USAGE, getter, object, ex);
                    return null;
                }
                // No map or no entry means there is nothing to remove, which counts as success.
                if (map == null) {
                    return this;
                }
                value = map.get(key);
                if (value == null) {
                    return this;
                }
            }
            if (prw.isDataProperty()) {
                dataProperty = j2oOntologyManager.getFirstOWLDataProperty(keyPropertyName(prw, key));
                // A derived property that was never created has no assertion to remove, which also
                // counts as success.
                if (dataProperty == null) {
                    return this;
                }
            } else {
                objectProperty = j2oOntologyManager.getFirstOWLObjectProperty(keyPropertyName(prw, key));
                if (objectProperty == null) {
                    return this;
                }
            }
        } else {
            // For non-mapper properties the value to remove is passed in key.
            value = key;
            if (prw.isDataProperty()) {
                dataProperty = (OWLDataProperty) prw.getProperty();
            } else {
                objectProperty = (OWLObjectProperty) prw.getProperty();
            }
        }
        synchronized (iwr) {
            if (prw.isDataProperty()) {
                j2oOntologyManager.changeDataProperty(individual, dataProperty, value, false);
            } else {
                removeObjectPropertyValue(individual, objectProperty, value);
            }
        }
        return this;
    }

    /**
     * Removes the given property values of an object.
     *
     * @param object mapped Java object
     * @param getter getter
     * @param values values to be removed (a Map for mappers)
     * @return this manager or null if an error occurred
     */
    public J2OIndividualManager clearPropertyValues(Object object, Method getter, Object values) {
        IndividualWrapper iwr = getIWR(object);
        if (iwr == null) {
            logger.error("Unmapped object", Logging.Origin.USAGE, object, this);
            return null;
        }
        PropertyWrapper prw = j2oClassManager.getPRW(getter);
        if (prw == null) {
            logger.error("Unmapped method", Logging.Origin.USAGE, getter);
            return null;
        }
        OWLNamedIndividual individual = iwr.getIndividual();
        synchronized (iwr) {
            if (prw.isMapper()) {
                // For mappers, values must be a Map; each key leads to its own derived property.
                for (Object key : ((Map) values).keySet()) {
                    if (prw.isDataProperty()) {
                        OWLDataProperty dataProperty = j2oOntologyManager.getFirstOWLDataProperty(keyPropertyName(prw, key));
                        j2oOntologyManager.changeDataProperty(individual, dataProperty, ((Map) values).get(key), false);
                    } else {
                        OWLObjectProperty objectProperty = j2oOntologyManager.getFirstOWLObjectProperty(keyPropertyName(prw, key));
                        removeObjectPropertyValue(individual, objectProperty, ((Map) values).get(key));
                    }
                }
            } else if (prw.isDataProperty()) {
                j2oOntologyManager.changeDataProperty(individual, (OWLDataProperty) prw.getProperty(), values, false);
            } else {
                removeObjectPropertyValue(individual, (OWLObjectProperty) prw.getProperty(), values);
            }
        }
        return this;
    }

    /**
     * Replaces a property value by a new one.
     *
     * @param object a flat object
     * @param getter getter for one of the flat property extensions
     * @param oldValue replaced value
     * @param newValue substitute value
     * @return this manager
     */
    public J2OIndividualManager exchangePropertyValue(Object object, Method getter, Object oldValue, Object newValue) {
        IndividualWrapper iwr = getIWR(object);
        if (iwr == null) {
            logger.error("Unmapped object", Logging.Origin.USAGE, object, this);
            // Unlike add and remove, this method reports errors only through the log and always
            // returns this.
            return this;
        }
        PropertyWrapper prw = j2oClassManager.getPRW(getter);
        if (prw == null) {
            logger.error("Unmapped method", Logging.Origin.USAGE, getter);
            return this;
        }
        OWLNamedIndividual individual = iwr.getIndividual();
        synchronized (iwr) {
            if (prw.isMapper()) {
                exchangePropertyMap(individual, prw, (Map) oldValue, (Map) newValue);
            } else if (prw.isDataProperty()) {
                j2oOntologyManager.changeDataProperty(individual, (OWLDataProperty) prw.getProperty(), oldValue, newValue);
                return this;
            } else {
                OWLObjectProperty property = (OWLObjectProperty) prw.getProperty();
                // Removal comes before addition, so exchanging a value with itself leaves it
                // asserted.
                removeObjectPropertyValue(individual, property, oldValue);
                addObjectPropertyValue(individual, property, newValue);
            }
        }
        return this;
    }

    /**
     * Mapper version of exchangePropertyValue
     *
     * @param individual OWL Individual
     * @param prw Property
     * @param oldValue a Map
     * @param newValue a Map
     */
    private void exchangePropertyMap(OWLNamedIndividual individual, PropertyWrapper prw, Map oldValue, Map newValue) {
        // Old entries are removed before new ones are added, so a key present in both maps ends
        // with its new value.
        if (prw.isDataProperty()) {
            if (oldValue != null) {
                for (Object key : oldValue.keySet()) {
                    OWLDataProperty dataProperty = j2oOntologyManager.getFirstOWLDataProperty(keyPropertyName(prw, key));
                    if (dataProperty == null) { // because some property was unset before
                        continue;
                    }
                    j2oOntologyManager.changeDataProperty(individual, dataProperty, oldValue.get(key), false);
                }
            }
            if (newValue != null) {
                for (Object key : newValue.keySet()) {
                    // New keys create their derived property on demand; old keys only look one up.
                    OWLDataProperty dataProperty = (OWLDataProperty) j2oOntologyManager.makeOWLKeyProperty(keyPropertyName(prw, key), true);
                    j2oOntologyManager.changeDataProperty(individual, dataProperty, newValue.get(key), true);
                }
            }
        } else {
            if (oldValue != null) {
                for (Object key : oldValue.keySet()) {
                    OWLObjectProperty objectProperty = j2oOntologyManager.getFirstOWLObjectProperty(keyPropertyName(prw, key));
                    if (objectProperty == null) { // because some property was unset before
                        continue;
                    }
                    removeObjectPropertyValue(individual, objectProperty, oldValue.get(key));
                }
            }
            if (newValue != null) {
                for (Object key : newValue.keySet()) {
                    OWLObjectProperty objectProperty = (OWLObjectProperty) j2oOntologyManager.makeOWLKeyProperty(keyPropertyName(prw, key), false);
                    addObjectPropertyValue(individual, objectProperty, newValue.get(key));
                }
            }
        }
    }

    /**
     * Each element is cast to IndividualWrapper, so any other element type fails with a
     * ClassCastException.
     */
    public void synchroniseWithOWL(Object... iwrps) {
        for (Object iwrp : iwrps) {
            Utilities.map(iwrp, new Function() {
                @Override
                public boolean apply(Object iwr) {
                    ((IndividualWrapper) iwr).synchroniseWithOWL();
                    return true;
                }
            });
        }
    }

    /**
     *
     * @param individual OWL individual
     * @param property OWL Property
     * @param value object whose individual becomes the filler; if none exists,
     * it is dynamically created
     * @return true iff the value can be connected
     */
    boolean setObjectPropertyValue(OWLNamedIndividual individual, OWLObjectProperty property, Object value) {
        // A null or unmappable value is logged and reported as false, and the ontology is left
        // unchanged.
        IndividualWrapper filler = object2OWL(value);
        if (filler != null) {
            j2oOntologyManager.setObjectProperty(individual, property, filler.getIndividual());
            return true;
        } else {
            logger.error("The value cannot be mapped to OWL", Logging.Origin.USAGE, individual, property, value);
            return false;
        }
    }

    /**
     *
     * @param individual OWL Individual
     * @param property OWL Property
     * @return an array of individual Wrappers
     */
    IndividualWrapper[] getObjectPropertyValues(OWLNamedIndividual individual, OWLObjectProperty property) {
        Set<OWLNamedIndividual> individuals = j2oOntologyManager.getObjectPropertyValues(individual, property);
        // No values gives an empty array; slots stay null for individuals that individual2Java
        // cannot map.
        if (individuals == null) {
            return new IndividualWrapper[0];
        }
        IndividualWrapper[] indWrappers = new IndividualWrapper[individuals.size()];
        int i = 0;
        for (OWLNamedIndividual ind : individuals) {
            indWrappers[i++] = individual2Java(ind);
        }
        return indWrappers;
    }

    /**
     * Warning: this method is to be used exclusively for OWL->JAVA mapping; it
     * is assumed that the individual is already asserted in the ontology and
     * reflected in the individual cache;
     *
     * @param individual OWL Individual
     * @return object wrapper
     */
    public IndividualWrapper individual2Java(OWLNamedIndividual individual) {
        IndividualWrapper indWrapper = getIWR(individual);
        if (indWrapper != null) {
            return indWrapper;
        }
        // A new wrapper is built from the individual and registered under it and its objects, so
        // later lookups return this same wrapper.
        try {
            indWrapper = new IndividualWrapper(individual, manager);
        } catch (J2OException ex) {
            logger.error("OWL->Java mapping error", Logging.Origin.USAGE, ex);
            return null;
        }
        insertIWR(indWrapper);
        return indWrapper;
    }

    /**
     * Reclassifies the given individual wrappers.
     *
     * @param forceReclassification remove previous property value contents
     * @param iwrds individual wrappers
     */
    public void reclassify(boolean forceReclassification, Object... iwrds) {
        // Each element is cast to IndividualWrapper, so any other element type fails with a
        // ClassCastException.
        for (Object iwrd : iwrds) {
            Utilities.map(iwrd, new Function() {
                @Override
                public boolean apply(Object object) {
                    ((IndividualWrapper) object).reclassify(forceReclassification);
                    return true;
                }
            });
        }
    }
    /**
     * Keyed by property wrapper only, not by object; filled at the end of each forced transfer and
     * emptied through clearPropertyValueCache, which reclassification calls before each object.
     */
    private HashMap<PropertyWrapper, Object> propertyValueCache = new HashMap();

    void clearPropertyValueCache() {
        propertyValueCache.clear();
    }

    /**
     * OWL-JAVA transfer for reclassification on creation and for query-refresh.
     *
     * @param individual individual
     * @param object POJO
     * @param jcl Java Class in ClassHierarchy
     * @param forceReclassification getter cleanup before property assertion
     * transfer
     * @return true if successfully completed
     */
    boolean transferOWLProperties(OWLNamedIndividual individual, Object object, Class jcl, boolean forceReclassification) {
        boolean synchronised = false;
        try {
            // Only the outermost call finds the flag unset and gets false here; it alone resets
            // the flag below, so the flag stays set through the whole superclass recursion.
            synchronised = Utilities.getAndSetObjectFlag(object, "Java2OWLFlags", IndividualWrapper.synchronisationFlag);
        } catch (Exception ex) {
            // object has no flag field or it cannot be accessed -> nothing to do
        }
        // Superclasses are transferred first, so properties of more specific classes are written
        // after those of their ancestors.
        Class superclass = jcl.getSuperclass();
        boolean inherited = true;
        if (superclass != null) {
            inherited = transferOWLProperties(individual, object, superclass, forceReclassification);
        }
        ClassWrapper clwrp = j2oClassManager.getCLW(jcl);
        if (clwrp == null) {
            return inherited; //normal case at "inner" levels of the class hierarchy
        }
        boolean result = transferLocalOWLProperties(individual, object, clwrp, forceReclassification) && inherited;
        if (!synchronised) {
            try {
                Utilities.resetObjectFlag(object, "Java2OWLFlags", IndividualWrapper.synchronisationFlag);
            } catch (Exception ex) {
                // object has no flag field or it cannot be accessed -> nothing to do
            }
        }
        return result;
    }

    /**
     * Local transfer for properties defined for the innermost class of the
     * Java-Hierarchy of an object.
     *
     * @param individual
     * @param object
     * @param clwrp
     * @param forceReclassification
     * @return
     */
    private boolean transferLocalOWLProperties(OWLNamedIndividual individual, Object object, ClassWrapper clwrp, boolean forceReclassification) {
        Class jcl = clwrp.getJavaClass();
        for (PropertyWrapper prw : clwrp.getProperties()) {
            Object contents = null;
            OWLProperty property = prw.getProperty(); //should have been compiled before;
            PropertyWrapperComponent pwc = prw.getPropertyWrapperComponent(jcl);
            Method setter = pwc.setter;
            // On a forced reclassification a value cached by an earlier forced run is put back
            // through the setter, and the property is not read from OWL again.
            if (forceReclassification && setter != null) {
                contents = propertyValueCache.get(prw);
                if (contents != null) {
                    try {
                        setter.invoke(object, contents);
                        continue;
                    } catch (Exception ex) {
                        logger.error("Setter failure", Logging.Origin.USAGE,
                                setter, jcl, object, contents, prw, ex);
                        return false;
                    }
                }
            }
            Method getter = pwc.getter;
            boolean functional = prw.isFunctional();
            // Without forcing, a value already present in Java is kept; OWL values only fill
            // properties whose getter yields nothing.
            if (!forceReclassification) {
                try {
                    contents = getter.invoke(object);
                } catch (Exception ex) {
                    logger.error("Getter cannot be invoked", Logging.Origin.USAGE, object, jcl, getter, ex);
                    continue;
                }
                if (!Utilities.isNull(contents)) {
                    //already set
                    continue;
                }
            }
            if (forceReclassification && !functional) { //remove the old contents of non-functional properties (reclassification)
                Method clearer = pwc.clearer;
                // A missing clearer aborts the whole transfer with false rather than skipping this
                // one property.
                if (clearer == null) {
                    logger.error("No clearer defined", Logging.Origin.JAVA, getter);
                    return false;
                }
                try {
                    clearer.invoke(object);
                } catch (Exception ex) {
                    logger.error("Clearer failure", Logging.Origin.USAGE, clearer, jcl, object, prw, ex);
                    return false;
                }
            }
            // Non-functional properties and mappers are filled one value (or key) at a time through
            // the adder, other functional ones through the setter.
            if (!functional || prw.isMapper()) {
                setter = pwc.adder;
            }
            // A property without the accessor chosen here is skipped without any report.
            if (setter == null) {
                //no way to set the value
                continue;
            }
            if (prw.isMapper()) {
                Method keyConstructor = pwc.getKey;
                if (prw.isDataProperty()) {
                    for (OWLDataProperty dataProperty : j2oOntologyManager.findOWLDataProperties(prw.getName() + "_")) {
                        String fragment = dataProperty.getIRI().getFragment();
                        // The key is everything after the first underscore of the fragment, e.g.
                        // "hasScore_first_round" yields "first_round".
                        String keyString = fragment.substring(fragment.indexOf("_") + 1, fragment.length());
                        Object keyObject = keyString;
                        if (keyConstructor != null) {
                            try {
                                keyObject = keyConstructor.invoke(object, keyString);
                            } catch (Exception ex) {
                                logger.error("Key Constructor failed", Logging.Origin.USAGE,
                                        keyConstructor, jcl, object, prw, ex);
                                return false;
                            }
                        }
                        // A null result from the ontology manager aborts the transfer with false,
                        // while an empty set adds nothing.
                        Set<Object> values = j2oOntologyManager.getDataPropertyValues(individual, dataProperty);
                        if (values == null) {
                            return false;
                        }
                        // A functional property with more than one asserted value is a hard
                        // failure; no single value is picked.
                        if (functional && values.size() > 1) {
                            logger.error("Functional Property has more than one argument", Logging.Origin.USAGE,
                                    individual, dataProperty);
                            return false;
                        }

                        for (Object value : values) {
                            try {
                                setter.invoke(object, keyObject, value);
                            } catch (Exception ex) {
                                logger.error("Adder failure", Logging.Origin.USAGE,
                                        setter, jcl, object, value, prw, ex);
                                return false;
                            }
                        }
                    }
                } else {
                    for (OWLObjectProperty objectProperty : j2oOntologyManager.findOWLObjectProperties(prw.getName() + "_")) {
                        String fragment = objectProperty.getIRI().getFragment();
                        String keyString = fragment.substring(fragment.indexOf("_") + 1, fragment.length());
                        Object keyObject = keyString;
                        if (keyConstructor != null) {
                            try {
                                keyObject = keyConstructor.invoke(object, keyString);
                            } catch (Exception ex) {
                                logger.error("Key Constructor failed", Logging.Origin.USAGE,
                                        keyConstructor, jcl, object, prw, ex);
                                return false;
                            }
                        }
                        Set<OWLNamedIndividual> values = j2oOntologyManager.getObjectPropertyValues(individual, objectProperty);
                        if (values == null) {
                            return false;
                        }
                        if (functional && values.size() > 1) {
                            logger.error("Functional Property has more than one argument", Logging.Origin.USAGE,
                                    individual, property);
                            return false;
                        }
                        for (OWLNamedIndividual value : values) {
                            IndividualWrapper valueIwr = individual2Java(value);
                            if (valueIwr == null) {
                                continue; //there should have been a report!
                            }
                            boolean found = false;
                            // A wrapper can stand for several Java objects; the first one the
                            // setter accepts is used and rejections by the others are ignored.
                            for (Object o : valueIwr.getObjects()) {
                                try {
                                    setter.invoke(object, keyObject, o);
                                    found = true;
                                    break;
                                } catch (Exception ex) {
                                }
                            }
                            if (!found) {
                                logger.error("Setter failure", Logging.Origin.USAGE,
                                        setter, jcl, object, prw); //Just to put out all args for debugging
                                return false;
                            }
                        }
                    }
                }
            } else {
                if (prw.isDataProperty()) {
                    Set<Object> values = j2oOntologyManager.getDataPropertyValues(individual, (OWLDataProperty) property);
                    if (values == null) {
                        return false;
                    }
                    // An empty value set leaves the Java property as it is.
                    if (values.isEmpty()) {
                        continue;
                    }
                    if (functional && values.size() > 1) {
                        logger.error("Functional Property has more than one argument", Logging.Origin.USAGE,
                                individual, property);
                        return false;
                    }
                    for (Object value : values) {
                        try {
                            setter.invoke(object, value);
                        } catch (Exception ex) {
                            logger.error("Setter failure", Logging.Origin.USAGE,
                                    setter, jcl, object, value, prw, ex); //Just to put out all args for debugging
                            return false;
                        }
                    }
                } else {
                    Set<OWLNamedIndividual> values = j2oOntologyManager.getObjectPropertyValues(individual, (OWLObjectProperty) property);
                    if (values == null) {
                        return false;
                    }
                    if (values.isEmpty()) {
                        continue;
                    }
                    if (functional && values.size() > 1) {
                        logger.error("Functional Property has more than one argument", Logging.Origin.USAGE,
                                individual, property);
                        return false;
                    }
                    for (OWLNamedIndividual value : values) {
                        IndividualWrapper valueIwr = individual2Java(value);
                        if (valueIwr == null) {
                            continue; //there should have been a report!
                        }
                        boolean found = false;
                        // A wrapper can stand for several Java objects; the first one the setter
                        // accepts is used and rejections by the others are ignored.
                        for (Object o : valueIwr.getObjects()) {
                            try {
                                setter.invoke(object, o);
                                found = true;
                                break;
                            } catch (Exception ex) {
                            }
                        }
                        if (!found) {
                            logger.error("Setter failure", Logging.Origin.USAGE,
                                    setter, jcl, object, prw); //Just to put out all args for debugging
                            return false;
                        }
                    }
                }
            }
            // After a forced transfer the resulting getter value is cached so the next forced
            // transfer can restore it through the setter; a failing getter is only logged.
            if (forceReclassification) {
                try {
                    contents = getter.invoke(object);
                } catch (Exception ex) {
                    logger.error("Getter cannot be invoked", Logging.Origin.USAGE,
                            object, jcl, getter, ex);
                }
                if (contents != null) {
                    propertyValueCache.put(prw, contents);
                }
            }
        }
        return true;
    }

    /**
     *
     * @param cle a class expression
     * @return instances of cle
     */
    public ArrayList<IndividualWrapper> getInstances(OWLClassExpression cle) {
        Set<OWLNamedIndividual> individuals = j2oOntologyManager.getInstances(cle);
        ArrayList<IndividualWrapper> objects = new ArrayList(individuals.size());
        for (OWLNamedIndividual individual : individuals) {
            // Individuals without a wrapper are logged and skipped, not mapped to Java, so the
            // list can be shorter than the instance set.
            IndividualWrapper iwr = getIWR(individual);
            if (iwr == null) {
                logger.error("unmapped individual", Logging.Origin.USAGE, individual);
                continue;
            }
            objects.add(iwr);
        }
        return objects;
    }

    /**
     * Convenience method to allow direct DL-queries
     * 
     * @param cle a class expression
     * @return instances of cle
     * @throws ParserException
     */
    public ArrayList<IndividualWrapper> getInstances(String cle) throws ParserException {
        // The string is parsed by the ontology manager as a class expression; a syntax error
        // surfaces as ParserException.
        return getInstances(j2oOntologyManager.parseClassExpression(cle));
    }
    
    @Override
    public String toString() {
        String blanks = "    ";
        String s = "J2OIndividualManager " + getName() + "\n";
        s += "\n\nObjects -> Individual:\n";
        for (Map.Entry<Object, IndividualWrapper> entry : obj2iwr.entrySet()) {
            s += blanks + entry.getKey().toString() + " -> "
                    + entry.getValue().getIndividual().toString() + "\n";
        }
        s += "\nIndividual -> Objects:\n";
        for (Map.Entry<OWLNamedIndividual, IndividualWrapper> entry : ind2iwr.entrySet()) {
            s += blanks + entry.getKey().toString() + " -> "
                    + entry.getValue().getObjectsString() + "\n";
        }
        return s;
    }

    public static void main(String[] args) {
    }
}
