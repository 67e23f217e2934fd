package GalreFen;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLClass;

/**
 * Basic Java classes to OWL ontology classes and properties mappings.
 */
public class J2OClassManager
{
    // associated J2O manager:
  private J2OManager manager;

    public String getName()
    {
        return manager.getName() + "_ClassManager";
    }

    private
        J2OOntologyManager ontologyManager;

    private
        Map<Class, ClassWrapper> directJ2Omap;

    public ClassWrapper getCLW( Class jcl)
    {
        return directJ2Omap.get(jcl);
    }

    private
        Map<OWLClass, ClassWrapper> directO2Jmap;

    private
    // cached (direct and inherited) Java class to ClassWrapper map:
        final Map<Class, ClassWrapper> cachedJ2Omap;

    private ClassWrapper getCachedCLW(Class jcl)
    {
        ClassWrapper wrapper;
        synchronized(cachedJ2Omap) { wrapper = cachedJ2Omap.get(jcl); }
        return wrapper;
    }

    private void putCachedCLW(Class jcl, ClassWrapper clw)
    {
        synchronized(cachedJ2Omap) { cachedJ2Omap.put(jcl, clw); }
    }

    private final
        Map<OWLClass, Set<ClassWrapper>> cachedO2Jmap;
    private Set<ClassWrapper> getCachedCLWs(OWLClass ocl)
    {
        Set set;
        synchronized(cachedO2Jmap) { set = cachedO2Jmap.get(ocl); }
        return set;
    }
    
    private void putCachedCLWs(OWLClass ocl, Set<ClassWrapper> clws)
    {
        synchronized(cachedO2Jmap) { cachedO2Jmap.put(ocl, clws); }
    }

    private void putCachedCLWs(OWLClass ocl, ClassWrapper clw)
    {
        // This replaces any set already cached for ocl.
        Set<ClassWrapper> clws = new HashSet<ClassWrapper>();
        clws.add(clw);
        synchronized(cachedO2Jmap) { cachedO2Jmap.put(ocl, clws); }
    }
    
    // method (getter) to PropertyWrapper map:
    private Map<Method, PropertyWrapper> getterMap;
    //
    // property names to PropertyWrapper map:
    private Map<String, PropertyWrapper> propertyMap;
    
    private Logging logger;

    public J2OClassManager(J2OManager manager)
    {
        directJ2Omap = new HashMap<>();
        directO2Jmap = new HashMap<>();
        cachedJ2Omap = new HashMap<>();
        cachedO2Jmap = new HashMap<>();
        getterMap = new HashMap<>();
        propertyMap = new HashMap<>();
        this.manager = manager;
        ontologyManager = manager.getOntologyManager();
        logger = manager.getLogger();
        // Registration with the logger happens last, after every field is set.
        logger.installation(this);
    }

    /**
     * Manager, ontology manager and logger stay null here. Methods that log or consult the
     * ontology manager need the other constructor.
     */
    J2OClassManager()
    {
        directJ2Omap = new HashMap<>();
        directO2Jmap = new HashMap<>();
        cachedJ2Omap = new HashMap<>();
        cachedO2Jmap = new HashMap<>();
        getterMap = new HashMap<>();
        propertyMap = new HashMap<>();
        this.manager = null;
        ontologyManager = null;
        logger = null;
    }

    ClassWrapper addClassCorrespondence(Class jcl, OWLClass ocl)
    {
        ClassWrapper clw = directJ2Omap.get(jcl);
        // Re-registering a Java class that is already mapped returns its existing wrapper and does
        // not check whether ocl matches the earlier mapping.
        if (clw != null && jcl == clw.getJavaClass()) return clw;
        logger.entering(jcl, ocl);
        // Only a direct mapping of ocl rejects the new one; inherited mappings in the cache do not.
        clw = directO2Jmap.get(ocl);
        if (clw != null)
        {
            logger.error("Another class is already mapped to OWL ", Logging.Origin.JAVA, jcl, clw.getJavaClass(), ocl);
            return null;
        }
        clw = new ClassWrapper(jcl, ocl, manager);
        directJ2Omap.put(jcl, clw);
        directO2Jmap.put(ocl, clw);
        // Inherited mappings cached so far may now have a nearer mapped class, so the caches are
        // emptied. Seeding both caches lets later non-direct lookups of jcl and ocl hit the cache
        // without walking any hierarchy.
        clearCache();
        putCachedCLW(jcl, clw);
        putCachedCLWs(ocl, clw);
        logger.correlation(Logging.Semantics.OCC, jcl, ocl);
        logger.exiting(jcl, ocl);
        return clw;
    }

    public Set<Class> getClasses()
    {
        return directJ2Omap.keySet();
    }

    public Collection<ClassWrapper> getCLWs()
    {
        return directJ2Omap.values();
    }

    Collection<PropertyWrapper> getPRWs()
    {
        return getterMap.values();
    }

    public boolean isMapped(Class jcl)
    {
        return directJ2Omap.get(jcl) != null;
    }

    /**
     * @param jcl
     * @param direct (if the correspondence is direct)
     * @param cache (if the correspondence should be remembered (if indirect))
     * @return the ClassWrapper object mapped to the given Java class (or one of its superclasses if a different is
     * not defined for the given class).
     *
     */
    ClassWrapper getCLW(Class jcl, boolean direct, boolean cache)
    {
        if (direct) return directJ2Omap.get(jcl);

        // A cached null cannot be told apart from a missing entry, so unmapped classes walk their
        // superclass chain again on every call.
        ClassWrapper clw = getCachedCLW(jcl);
        if (clw != null) return clw;
        // The walk starts at jcl itself, so its own mapping wins over any superclass's. Interfaces
        // are not searched, and the nearest mapped superclass wins.
        Class sjcl = jcl;
        while(clw == null && sjcl != null)
        {
            clw = directJ2Omap.get(sjcl);
            sjcl = sjcl.getSuperclass();
        }
        // The result is stored even when it is null.
        if (cache) putCachedCLW(jcl, clw);
        return clw;
    }

    public ClassWrapper getCLW(Class jcl, boolean direct)
    {
        return getCLW(jcl, direct, true);
    }

    /**
     * @param jcl
     * @param direct (if the correspondence should be direct)
     * @param cache (if the mapping has to be cached)
     * @return the OWLClass object mapped to the given Java class (or one of its superclasses if a different is
     * not defined for the given class).
     */
    OWLClass getOWLClass(Class jcl, boolean direct, boolean cache)
    {
        ClassWrapper clw = getCLW(jcl, direct, cache);
        return clw == null ? null : clw.getOWLClass();
    }

    /**
     * @param jcl
     * @param direct (if the correspondence should be direct)
     * @return the OWLClass object mapped to the given Java class (or one of its superclasses if a different is
     * not defined for the given class).
     */
    public OWLClass getOWLClass(Class jcl, boolean direct)
    {
        ClassWrapper clw = getCLW(jcl, direct, true);
        return clw == null ? null : clw.getOWLClass();
    }

    /**
     * @param ocl
     * @return the set of Java classes mapped to the given ontology class;
     * if no direct mapping to the given ontology class exists, the mappings of its nearest mapped
     * superclasses are used.
     */
    Set<Class> getJavaClasses(OWLClass ocl)
    {
        Set<Class> classes = new HashSet<>();
        for(ClassWrapper clw : getCLWs(ocl))
            classes.add(clw.getJavaClass());
        return classes;
    }

    // walks up the ontology superclasses until mapped classes are found, keeping the most specific Java classes
    Set<ClassWrapper> getCLWs(OWLClass ocl)
    {
        Set<ClassWrapper> clws = getCachedCLWs(ocl);
        if (clws != null) return clws;

        clws = new HashSet<>();
        Set<OWLClass> ocls = new HashSet<>();
        ocls.add(ocl);
        // This is a worklist over the ontology hierarchy. A mapped class ends its branch, and an
        // unmapped one is replaced by its superclasses. A class reached twice is simply processed
        // again, and duplicate wrappers collapse in the HashSet.
        while (!ocls.isEmpty())
        {
            OWLClass owlcl = ocls.iterator().next();
            ocls.remove(owlcl);
            ClassWrapper clwr = directO2Jmap.get(owlcl);
            if (clwr == null)
            {
                Set<OWLClass> superclasses = ontologyManager.getSuperclasses(owlcl, true);
                if (superclasses != null) ocls.addAll(superclasses);
                continue;
            }
            boolean moreSpecific = false;
            for (ClassWrapper oldclw : clws)
            {
                // If an earlier wrapper's Java class is a supertype of the new one, the new one
                // replaces it. If the new one is a supertype, it is dropped. For example, finding
                // Number and then Integer keeps only Integer. Removing inside the loop is followed
                // by break, so iteration never resumes on the changed set.
                if (oldclw.getJavaClass().isAssignableFrom(clwr.getJavaClass()))
                {
                    clws.remove(oldclw);
                    break;
                }
                else if (clwr.getJavaClass().isAssignableFrom(oldclw.getJavaClass()))
                {
                    moreSpecific = true;
                    break;
                }
            }
            if (!moreSpecific) // there is no more specific one contained in clws
                clws.add(clwr);
        }
        // The set is cached and returned as is, so callers share the cached instance. An empty
        // result is cached too.
        putCachedCLWs(ocl, clws);
        return clws;
    }

    public Set<ClassWrapper> getCLWs(Set<OWLClass> ocls)
    {
        Set<ClassWrapper> clws = new HashSet<>();
        for (OWLClass ocl: ocls)
        {
            // This is a plain union, with no specificity filtering across the given classes.
            clws.addAll(getCLWs(ocl));
        }
        return clws;
    }

    /**
     * Registers a getter method and its property ( and add a direct correspondence to the property)
     */

    PropertyWrapper addMethod(Class jcl, Method getter) throws J2OException
    {
        logger.entering(jcl, getter);
        String pname = PropertyWrapper.getPropertyName(getter);
        // Properties are keyed by name, so getters with the same property name in different
        // classes are joined into one wrapper.
        PropertyWrapper prw = propertyMap.get(pname);
        if (prw == null)
        {
            prw = PropertyWrapperFactory.makePropertyWrapper(jcl, getter, manager);
            propertyMap.put(pname, prw);
        }
        else prw.join(jcl, getter);
        getterMap.put(getter, prw);
        ClassWrapper clw = directJ2Omap.get(jcl);
        // This is a precondition: jcl must already have been added through addClassCorrespondence.
        // With assertions disabled, a missing class fails at the next line instead.
        assert clw != null : "The class " + jcl.getName() + " has not yet been compiled";
        clw.addProperty(prw);

        logger.correlation(Logging.Semantics.OPC, getter, pname);

        logger.exiting(jcl, getter);
        return prw;
    }

    /**
     * @param getter
     * @return the PropertyWrapper object related to the given Java method.
     */

    PropertyWrapper getPRW(Method getter)
    {
        return getterMap.get(getter);
    }

    /**
     * Activates Java-to-OWL conversion for all instances of the given class(es).
     *
     * @param classes - vararg/array of classes.
     */

    public void activateSynchronisation(Object... classes)
    {
        final J2OIndividualManager img = manager.getIndvidualManager();

        for(Object object : classes)
            Utilities.map(object, new Function()
        {
            @Override
            public boolean apply(Object object)
            {
                Class jcl = (Class) object;
                // Classes that J2OSynchroniser does not report as synchronised are skipped without
                // error.
                if (!J2OSynchroniser.isSynchronised(jcl)) return true;
                // Mapped subclasses are activated recursively. With C extending B extending A,
                // activating A reaches C twice: once through B and once directly.
                for(Class subclass: getClasses())
                    if (jcl != subclass && jcl.isAssignableFrom(subclass))
                        activateSynchronisation(subclass);
                if (img != null)
                {
                    // Existing individuals are synchronised before the static field is set.
                    Set<IndividualWrapper> iwrs = img.getIWRs(jcl);
                    if (iwrs != null)
                        for (IndividualWrapper iwr : iwrs)
                            iwr.synchroniseWithOWL();
                }
                logger.info("synchronisation activated for class ", jcl);
                
                // The manager is written reflectively into the class's static field. img may be
                // null, and failures are logged rather than thrown.
                try { Utilities.setStaticField(jcl, "j2OWLIndividualManager", img); }
                catch(Exception ex)
                {
                    logger.error("Field access error", Logging.Origin.JAVA, "j2OWLIndividualManager", ex.getMessage());
                }
                return true;
            }
        });
    }

    /**
     * Deactivates Java-to-OWL conversion for all instances of the given class(es).
     *
     * @param classes - vararg/array of classes.
     */
    public void deactivateSynchronisation(Object... classes)
    {
        for(Object object : classes)
            Utilities.map(object, new Function()
        {
            @Override
            public boolean apply(Object object)
            {
                Class jcl = (Class) object;
                if (!J2OSynchroniser.isSynchronised(jcl)) return true;
                // Mapped subclasses are deactivated recursively, mirroring activation.
                for(Class subclass: getClasses())
                    if (jcl != subclass && jcl.isAssignableFrom(subclass))
                        deactivateSynchronisation(subclass);
                logger.info("synchronisation deactivated for class ", jcl);
                try
                {
                    Utilities.setStaticField(jcl, "j2OWLIndividualManager", null);
                }
                catch(Exception ex)
                {
                    logger.error("Field access error", Logging.Origin.JAVA, "j2OWLIndividualManager", ex.getMessage());
                }
                return true;
            }
        });
    }

    public void clearCache()
    {
        synchronized (cachedO2Jmap) { cachedO2Jmap.clear(); }
        synchronized (cachedJ2Omap) { cachedJ2Omap.clear(); }
    }

    public void clear()
    {
        // The inherited caches are cleared as well, since their entries derive from the direct
        // maps.
        clearCache();
        directJ2Omap.clear();
        directO2Jmap.clear();
        getterMap.clear();
        propertyMap.clear();
    }

    @Override
    public String toString()
    {
        String blanks = "   ";
        String dblanks = blanks + blanks;
        String s = "J2OClassManager " + getName() + "\n";
        if (ontologyManager != null)
        {
            s += blanks + "Ontology Manager: " + getName() + "\n";
        }
        s += blanks + "Direct Java -> ClassMetadata map:\n";
        for(Map.Entry<Class, ClassWrapper> entry : directJ2Omap.entrySet())
        {
            s += dblanks + entry.getKey().getSimpleName() + " -> " + entry.getValue().oClassShortName() + "\n";
        }
        s += blanks + "Inherited Java -> ClassMetadata map:\n";
        for(Map.Entry<Class, ClassWrapper> entry : cachedJ2Omap.entrySet())
        {
            s += dblanks + entry.getKey().getSimpleName() + " -> ";
            if (entry.getValue() == null) s += "null";
            else s += entry.getValue().oClassShortName();
            s += "\n";
        }
        s += blanks + "Direct OWLClass -> ClassMetadata map:\n";
        for(Map.Entry<OWLClass, ClassWrapper> entry : directO2Jmap.entrySet())
        {
            s += dblanks + entry.getKey().getIRI().getFragment() + " -> " + entry.getValue().jClassShortName() + "\n";
        }
        s += blanks + "Inherited OWLClass -> ClassMetadata map:\n";
        for(Map.Entry<OWLClass, Set<ClassWrapper>> entry : cachedO2Jmap.entrySet())
        {
            s += dblanks + entry.getKey().getIRI().getFragment() + " -> \n";
            for(ClassWrapper clw : entry.getValue()) s += dblanks + blanks + clw.jClassShortName() + "\n";
        }
        s += blanks + "Method -> OWLProperty map: \n";
        for(Map.Entry<Method, PropertyWrapper> entry : getterMap.entrySet())
        {
            s += dblanks + entry.getKey().getName() + "-> " + entry.getValue().getName() + "\n";
        }
        s += blanks + "Method names -> OWLProperty map: \n";
        for(Map.Entry<String, PropertyWrapper> entry : propertyMap.entrySet())
        {
            s += dblanks + entry.getKey() + "-> " + entry.getValue().getName() + "\n";
        }
        return s;
    }
}
