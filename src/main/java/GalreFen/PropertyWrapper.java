/*
 * Collects the accessor methods that each Java class in a hierarchy contributes to one named
 * property, and turns them into OWL axioms. The constructor and join each build one
 * PropertyWrapperComponent through initialise. initialise lets the subclass's determineClasses and
 * findAccessors fill in the accessors and stores the component under its Java class.
 * Characteristic flags from the annotations are OR-ed into wrapper-wide fields, while
 * cardinalities and totality stay per component. getInconsistencies must run after components are
 * added, because it copies the functional, data-property and mapper flags from one reference
 * component into the wrapper, and the axiom builders read those copies.
 */
package GalreFen;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDataRange;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLProperty;

/**
 * 
 *   Instances of this class represent the setters and getters belonging to
 *   the same object property in a class hierarchy. Getters and setters are combined
 *   into a property wrapper on the basis of their property name.
 * 
 */

public abstract class PropertyWrapper {

    /**
     * Supplies the logger and the class manager; only the three-argument constructor sets it, so a
     * wrapper made with the name-only constructor has no manager or logger for join, initialise or
     * axiom creation.
     */
    protected J2OManager manager;
    protected Logging logger = null;
    /**
     * Overwritten by initialise with getPropertyName of each getter it processes, so after several
     * joins it holds the name derived from the last one.
     */
    protected String name;
    
    String getName() {
        return name;
    }
    
    protected OWLProperty property = null;
   
    /**
     * When true, createOWLAxioms returns an empty list for this property.
     */
    private boolean fromBackground = false;
    OWLProperty getProperty() {
        return property;
    }
    void setProperty(OWLProperty property, boolean fromBackground) {
        this.property = property;
        this.fromBackground = fromBackground;
    }
    
    /*
     *  There can be multiple (sets of) accessors, for instance one for each subclass
     */
    protected Map<Class,PropertyWrapperComponent> pwComponents = new HashMap<Class,PropertyWrapperComponent>();
    /**
     * The component that initialise is building. getInconsistencies later points it at the
     * reference component.
     */
    protected PropertyWrapperComponent currentPWC;
    /**
     * The Java class whose getter initialise is processing; the constructor and join set it first
     * because initialise, findAccessor and checkAccessor all read it.
     */
    protected Class currentClass;
    
    PropertyWrapperComponent getPropertyWrapperComponent(Class jcl) {
        return pwComponents.get(jcl);
    }
      
    Map<Class,PropertyWrapperComponent> getPropertyWrapperComponents() {
        return pwComponents;
    }
    
    /**
     * The wrapper-level isFunctional, isMapper and isDataProperty stay false until
     * getInconsistencies copies them from the reference component.
     */
    protected boolean isFunctional = false;
    boolean isMapper;
    
    /* functional getters are all functional (have no adders, etc.),
     * non-functional getters cannot be functional.
     */
    boolean isFunctional() {
        return isFunctional;
    }
    boolean isDataProperty;
    boolean isDataProperty() {
        return isDataProperty;
    }
    /*
     * mapper getters (inducing collections in Java) have no adders, clearers, etc
     */
    boolean isMapper() {
        return isMapper;
    }

    /**
     * These characteristic flags are OR-ed over every processed annotation, so once any getter
     * sets one it stays set for the whole property.
     */
    protected boolean symmetric = false;
    protected boolean asymmetric = false;
    protected boolean reflexive = false;
    protected boolean irreflexive = false;
    protected boolean transitive = false;
    protected boolean addRangeAxiom = false;
    
    protected Map<Object, OWLProperty> key2Property = new HashMap<Object, OWLProperty>();

    
    PropertyWrapper(String name) {
    	this.name = name;
    }
      
    /**
     * Builds the first component; any initialise error text becomes the exception message, and
     * getInconsistencies is not run here.
     */
    PropertyWrapper (Class jcl, Method getter, J2OManager manager) throws J2OException {
         
        this.manager = manager;
        logger = manager.getLogger();
        currentClass = jcl;
        logger.entering(jcl, getter);
        String errors = initialise(getter);
        logger.exiting(jcl,getter);
        if (errors != null) {
            throw new J2OException(errors);
        }
    }

    /**
     * Adds the getter of another class to an existing wrapper; a second getter for a class that
     * already has a component is rejected before anything is changed.
     */
    void join(Class jcl, Method getter) throws J2OException {
        logger.entering(jcl, getter);
        PropertyWrapperComponent prwc = getPropertyWrapperComponent(jcl);
        if (prwc != null) {
            String message = "Method " + getter.getName() + " is already mapped to " + name + " in class " + jcl.getName();
            logger.error(message, Logging.Origin.USAGE);
            logger.exiting(jcl,getter);
            throw new J2OException(message);
        }


        // Must precede initialise, which creates the new component for this class and searches its
        // methods for accessors.
        currentClass = jcl;
        String errors = initialise(getter);
        logger.exiting(jcl,getter);
        if (errors != null) {
            errors = "Errors in property " + getName() + " in class " + jcl.getName() + "\n" + errors;
            throw new J2OException(errors);
        }
        // Runs over all components, including the one just stored, and refreshes the wrapper-level
        // flags as a side effect.
        errors = getInconsistencies();
        if (errors == null)
            return;
        errors = "Inconsistencies in property " + getName() + " in class " + jcl.getName() + "\n" + errors;  
        logger.error(errors, Logging.Origin.USAGE);
        throw new J2OException(errors);
    }
    
    /**
     * Returns null on success or a message naming the class and getter followed by the collected
     * errors; the component is stored only on success, though flags OR-ed in by addProperties
     * before a failure remain set.
     */
    private String initialise(Method getter) {

        currentPWC = new PropertyWrapperComponent(currentClass,getter);
        StringBuffer errors = new StringBuffer();
        StringBuffer warnings = new StringBuffer();
        
        // When determineClasses returns false, the annotation, name and accessors are not read,
        // and only what is already in the error buffer decides the result.
        if (determineClasses(errors)) {
            J2OWLProperty annotation = getter.getAnnotation(J2OWLProperty.class);
            name = getPropertyName(getter);
            addProperties(annotation, errors);
            findAccessors(annotation, errors,warnings);
        }
      
        if (errors.length() != 0) {
            String message = "Class " + currentClass.getCanonicalName()
                + ", Method " + getter.getName() + "\n";
            errors.insert(0, "\n");
            logger.error(message, Logging.Origin.USAGE, errors);
            return message + errors.toString();
        }

        if (warnings.length() != 0) {
            String message = "Class " + currentClass.getCanonicalName()
                + ", Method " + getter.getName() + "\n";
            warnings.insert(0, "\n");
            logger.warning(message, Logging.Origin.USAGE, warnings);
        }
        // Computed after the error check, so only components that will be stored get this flag,
        // which getInconsistencies later compares across classes.
        currentPWC.isDataProperty = Utilities.isOWLDatatype(currentPWC.rangeClass);
        pwComponents.put(currentClass,currentPWC);
        return null;  
    }
     
    /**
     * The annotation value is a comma-separated list such as "setAge, updateAge"; each name is
     * trimmed and every public method of currentClass with that name, inherited ones included,
     * goes through checkAccessor, and a later accepted match replaces an earlier one. An empty
     * value returns null without a warning, even when required is true.
     */
    protected Method findAccessor(String accessorType, String annotation, boolean required, StringBuffer errors, StringBuffer warnings) {
        
        if (annotation.isEmpty()) {
            return null;
        }
        
        Method accessorMethod = null;
     
        for (String name : annotation.split(",")) {
            name = name.trim();           
            for (Method accessor : currentClass.getMethods()) {
                if (name.equals(accessor.getName())){
                    accessor = checkAccessor(accessor, accessorType,errors, warnings);
                    if (accessor != null){
                        accessorMethod = accessor;
                    }
                }
            }
        }
        if (required && accessorMethod == null) {
            // A missing required accessor is only a warning; name here is the property name field,
            // because the loop variable is out of scope.
            warnings.append("No suitable " + accessorType + " found for " + name + "\n");
        }
        return accessorMethod;
    }
    
    /* this method should be invoked after the getter has been set.
     * It examines the type of the getter, and determines the number and kind of
     * remaining PropertyWrapper components (accessors).
     */
    protected abstract boolean determineClasses(StringBuffer errors);
  
    protected abstract void findAccessors(J2OWLProperty annotation, StringBuffer errors, StringBuffer warnings);
    
    /**
     * Returns the accessor when one option in currentPWC.types for this accessor kind fits its
     * parameters, otherwise null. An unknown kind only adds a warning, while a kind whose options
     * all fail adds an error listing the actual and accepted types.
     */
    private Method checkAccessor(Method accessor,String accessorType, StringBuffer errors, StringBuffer warnings) {
              
        Class[][] types = currentPWC.types.get(accessorType);
        if (types == null) {
            warnings.append("Method " + accessor.getName() + " of type " + accessorType + " is ignored.\n");
            return null;
        }
        Class [] argumentClasses = accessor.getParameterTypes();
        int arguments = argumentClasses.length;
        // When false, an option only has to cover a prefix of the parameters: option {String} fits
        // a method taking (String, int), since only the first parameter is checked.
        boolean exactLength = currentPWC.exactLength.get(accessorType);
        boolean correct = true;
        boolean found = false;
        for (int t = 0; t < types.length; t++) {
            Class[] option = types[t];
            if (exactLength ? (option.length == arguments) : (option.length <= arguments)) {
                int length = option.length;
                for (int i = 0; i < length; i++) {                   
                    // A parameter accepts an option type if it is a supertype of it or the two are
                    // boxable either way, e.g. option Integer fits parameter int and option int
                    // fits parameter Integer.
                    if (!(argumentClasses[i].isAssignableFrom(option[i]) || 
                            Utilities.isBoxable(option[i], argumentClasses[i]) ||
                            Utilities.isBoxable(argumentClasses[i], option[i]))) {
                        correct = false;
                        break;    
                    }          
                }
                if (correct) {
                    // The first option that fits decides.
                    found = true;
                    break;
                } else {
                    // A type mismatch resets correct so the next option is tried.
                    correct = true;
                }
            }
        }
        // An error is reported when no option fits, by argument count or by types.
        if (!found) {
            errors.append("The " + accessorType + " " + accessor.getName() + " has incompatible types: ");
            for (Class c : argumentClasses) {
                errors.append(c.getName()+",");
            }
            errors.append("\nIt should have one of the following argument types: \n");
            for (Class[] option : types) {
                for (Class c : option) {
                    errors.append(c.getName() + ",");
                }
            }
            errors.append("\n");
            return null;
        }
        
        return accessor;
    }
    
    /**
     * Merges this annotation's characteristics into the wrapper and records atleast, atmost and
     * total on the current component only.
     */
    final boolean addProperties(J2OWLProperty annotation, StringBuffer errors) {
        symmetric |= annotation.symmetric();
        asymmetric |= annotation.asymmetric();
        transitive |= annotation.transitive();
        reflexive |= annotation.reflexive();
        irreflexive |= annotation.irreflexive();
        addRangeAxiom |= annotation.addRangeAxiom();
        
        currentPWC.atleast = annotation.atleast(); 
        currentPWC.atmost = annotation.atmost(); 
        currentPWC.isTotal = annotation.total();
        // Example: atleast 3 with atmost 2 is rejected. initialise learns of the failure through
        // the error buffer.
        if (currentPWC.atmost < currentPWC.atleast) {
            errors.append("atmost < atleast: " + currentPWC.atmost + " < "  + currentPWC.atleast);
            return false;
        }
  
        return true;
    }

    /**
     * Example: a method getAge declared in Person with an empty annotation name and local set
     * gives "Person_getAge"; the prefix comes from the declaring class, which can be a superclass
     * of the class being processed.
     */
    static String getPropertyName (Method method) {
        J2OWLProperty annotation = method.getAnnotation(J2OWLProperty.class);
        String name = annotation.name();
        if (name.isEmpty()) {
            name = method.getName();
        }
        if (annotation.local()) {
            name = method.getDeclaringClass().getSimpleName() + "_" + name;
        }
        return name;
    }

    /**
     * Returns null when consistent, otherwise the prefixed list of conflicts. The first component
     * in HashMap iteration order becomes the reference; every other class is named in a message
     * when its functional, data-property or mapper flag, or its key class (compared by identity),
     * differs. With no components, currentPWC ends null and the wrapper flags keep their values.
     */
    String getInconsistencies() {
        
        String message = "";
        
        // Example: one getter annotated symmetric and another asymmetric give this message,
        // because the flags are OR-ed across all getters.
        if (symmetric && asymmetric) {
           message = "cannot be symmetric and asymmetric.\n";
        } 
        if (reflexive && irreflexive) {
            message += "cannot be reflexive and irreflexive.\n"; 
        } 
    
        Class keyClass = null;
        currentPWC = null;
        for (Map.Entry<Class,PropertyWrapperComponent> pwc : pwComponents.entrySet()){
            if (currentPWC == null) {
                currentPWC = pwc.getValue();
                isFunctional = currentPWC.isFunctional;
                isDataProperty = currentPWC.isDataProperty;
                isMapper = currentPWC.isMapper;
                keyClass = currentPWC.keyClass;
            } else {
                String jcl = pwc.getKey().getName();
                PropertyWrapperComponent pr = pwc.getValue();
                if (isFunctional != pr.isFunctional) {
                    message +="can not be functional and relational in " + jcl + ".\n";
                }
                if (isDataProperty != pr.isDataProperty) {
                    message += "can not be data property and object property in " + jcl + ".\n";               
                }
                if (isMapper != pr.isMapper) {
                    message += "can not be a mapper an no mapper in " + jcl + ".\n";
                }
                if (keyClass != pr.keyClass) {
                    message += "has different key classes in " + jcl + ".\n";
                }
            }
        }
     
        if (message.isEmpty()) {
            return null;
        } else {
            return "Inconsistencies in property " + name + "\n" + message;
        }
    }
    
    /**
     * Remembers the properties whose general axioms createOWLAxiomsForMappers has already emitted.
     * The axioms list is shared: each axiom method clears and returns this same instance, so a
     * caller must use the result before the next call.
     */
    Map<OWLProperty,Boolean> axiomsAdded = new HashMap<OWLProperty,Boolean>();
    ArrayList<OWLAxiom> axioms = new ArrayList<OWLAxiom>();
        
    /**
     * Emits declaration and characteristic axioms only on the first call per OWL property, then
     * adds the restrictions of the component for jcl, which must have a component in pwComponents.
     */
    ArrayList<OWLAxiom> createOWLAxiomsForMappers(Class jcl, OWLProperty property) {
        J2OClassManager classManager = manager.getClassManager();  
        axioms.clear();
        if (axiomsAdded.get(property) == null) {
            addGeneralOWLAxioms(axioms, property);
            axiomsAdded.put(property, true);
        }
        pwComponents.get(jcl).addOWLAxioms(axioms, property, classManager);
        return axioms;  
    }
  
    /*
     *  Returns an empty list if the property is from the background ontology or
     *  is a mapper. For mappers, use createOWLAxiomsForMappers.
     */
    ArrayList<OWLAxiom> createOWLAxioms() {
        
        J2OClassManager classManager = manager.getClassManager();  
        axioms.clear();
        if (fromBackground || isMapper) {
            return axioms;
        }
           
        assert property != null : "The OWLProperty must be set.";
       
        // General axioms are added once, then every component adds its class-level restrictions
        // for the same property.
        addGeneralOWLAxioms(axioms, property);
        
        for (Map.Entry<Class,PropertyWrapperComponent> entry : pwComponents.entrySet()) {
            entry.getValue().addOWLAxioms(axioms, property,classManager);
        }
         
        return axioms;
    }

    /**
     * Adds the declaration, an optional range axiom and the characteristic axioms, choosing data
     * or object forms from the wrapper-level isDataProperty copied by getInconsistencies.
     */
    private ArrayList<OWLAxiom> addGeneralOWLAxioms(ArrayList<OWLAxiom> axioms, OWLProperty property) {
        
        J2OClassManager classManager = manager.getClassManager();
        OWLDataFactory dataFactory = J2OOntologyManager.dataFactory;
        
        if (isDataProperty) {
            // The cast needs the property kind to match isDataProperty; an object property here
            // would throw ClassCastException.
            OWLDataProperty pr = (OWLDataProperty) property;
            
            axioms.add(dataFactory.getOWLDeclarationAxiom(pr));
            if (addRangeAxiom) {
                Set<OWLDataRange> odranges = new HashSet<OWLDataRange>();
                for (PropertyWrapperComponent pwrc : pwComponents.values()) {
                    odranges.add(J2OOntologyManager.toOWLDatatype.get(pwrc.rangeClass));
                }
                // Example: two components whose range classes map to different datatypes give a
                // range that is their union; if both map to the same datatype the set holds one
                // entry, and it is used directly.
                if (!odranges.isEmpty()) {
                    axioms.add(dataFactory.getOWLDataPropertyRangeAxiom(pr,
                        odranges.size() == 1 ? odranges.iterator().next() : dataFactory.getOWLDataUnionOf(odranges)));
                }
            }
            if (isFunctional)
                axioms.add(dataFactory.getOWLFunctionalDataPropertyAxiom(pr));
        } else {
            OWLObjectProperty pr = (OWLObjectProperty) property;
            
            axioms.add(dataFactory.getOWLDeclarationAxiom(pr));
            if (addRangeAxiom) {
                OWLClass ocl;
                Set<OWLClassExpression> ocranges = new HashSet<OWLClassExpression>();
                for (PropertyWrapperComponent pwrc : pwComponents.values()) {
                    // Range classes with no OWL class from the class manager are skipped; if none
                    // remain, no range axiom is added.
                    ocl = classManager.getOWLClass(pwrc.rangeClass,false,false);
                    if (ocl != null) {
                        ocranges.add(ocl);
                    }
                }
                if (!ocranges.isEmpty()) {
                    axioms.add(dataFactory.getOWLObjectPropertyRangeAxiom(pr,
                        ocranges.size() == 1 ? ocranges.iterator().next() : dataFactory.getOWLObjectUnionOf(ocranges)));
                }
            }
            // Reflexive, irreflexive, symmetric, asymmetric and transitive are emitted only for
            // object properties; a data property gets only the functional axiom.
            if (reflexive)
                axioms.add(dataFactory.getOWLReflexiveObjectPropertyAxiom(pr));
            if (irreflexive)
                axioms.add(dataFactory.getOWLIrreflexiveObjectPropertyAxiom(pr));
            if (symmetric)
                axioms.add(dataFactory.getOWLSymmetricObjectPropertyAxiom(pr));
            if (asymmetric)
                axioms.add(dataFactory.getOWLAsymmetricObjectPropertyAxiom(pr));
            if (transitive)
                axioms.add(dataFactory.getOWLTransitiveObjectPropertyAxiom(pr));
            if (isFunctional)
                axioms.add(dataFactory.getOWLFunctionalObjectPropertyAxiom(pr));
        }
        return axioms;
    }
    
    /**
     * These lookups use the exact Java class as key and return null when that class has no
     * component; superclasses are not consulted.
     */
    Method getGetter(Class jcl) {
        PropertyWrapperComponent pwc = pwComponents.get(jcl);
        return pwc == null ? null : pwc.getter;
    }
    Method getSetter(Class jcl) {
        PropertyWrapperComponent pwc = pwComponents.get(jcl);
        return pwc == null ? null : pwc.setter;
    }
    Method getAdder(Class jcl) {
        PropertyWrapperComponent pwc = pwComponents.get(jcl);
        return pwc == null ? null : pwc.adder;
    }
    Method getClearer(Class jcl) {
        PropertyWrapperComponent pwc = pwComponents.get(jcl);
        return pwc == null ? null : pwc.clearer;
    }
    Method getGetKey(Class jcl) {
        PropertyWrapperComponent pwc = pwComponents.get(jcl);
        return pwc == null ? null : pwc.getKey;
    }
    Class getRangeClass(Class jcl) {
        PropertyWrapperComponent pwc = pwComponents.get(jcl);
        return pwc == null ? null : pwc.rangeClass;
    }
    
    boolean isAsymmetric() {
        return asymmetric;
    }

    boolean isIrreflexive() {
        return irreflexive;
    }

    boolean isReflexive() {
        return reflexive;
    }

    boolean isSymmetric() {
        return symmetric;
    }

    boolean isTransitive() {
        return transitive;
    }
    
    /**
     * Lists the class name, OWL IRI when set, the set characteristic flags and each component's
     * own description.
     */
    @Override
    public String toString() {
        
        String s = this.getClass().getSimpleName() + " " + name;
        if (property != null) {
            s += " OWL: " + property.getIRI().toString();
        }
        s += "\nProperties:\n";
                        
        if (symmetric) s+= "symmetric, ";
        if (asymmetric) s+= "asymmetric, ";
        if (reflexive) s+= "reflexive, ";
        if (irreflexive) s+= "irreflexive, ";
        if (transitive) s+= "transitive, ";       
        if (addRangeAxiom) s+= "add_range_axiom";       
        s+= "\n";
        
        for (PropertyWrapperComponent pwc : pwComponents.values()) {
            s += pwc.toString() + "\n";
        }

        return s;
    }
 
}
