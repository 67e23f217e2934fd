/*
 * Holds what one Java class contributes to a property: its accessor methods, range and key
 * classes, functional, mapper and data-property flags, totality and cardinality bounds. It also
 * keeps, per accessor kind, the parameter-type options that PropertyWrapper.checkAccessor tests
 * candidate methods against. PropertyWrapper fills these fields while initialising and later asks
 * each component for the class-level restriction axioms that addOWLAxioms builds with the owner
 * class as domain.
 */
package GalreFen;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDataRange;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLProperty;

/**
 *
 * 	Each getter and setter with the same property name belong to a single
 *     PropertyWrapperComponent. The class belongs to the class where the getter
 * 	   and setter are defined, that is, the subclass specialising the methods in computer
 * 	   science parlance.
 *
 */

class PropertyWrapperComponent  {
            
    Class ownerClass;
    Method getter;
    Method setter = null;
    Method adder = null;
    Method remover = null;
    Method clearer = null;
    Method getKey = null;
    Class rangeClass = null;
    Class keyClass = null;
    boolean isFunctional = false;
    boolean isMapper = false;
    boolean isDataProperty = false;
    boolean isTotal = false;
    /**
     * -1 means no bound; only values above zero produce cardinality restrictions.
     */
    int atleast = -1;
    int atmost = -1;
    
    /**
     * Maps each accessor kind to its accepted parameter-type options; exactLength tells whether a
     * method's argument count must equal an option's length or only be at least as long.
     */
    Map<String,Class[][]> types = new HashMap<String,Class[][]>();
    Map<String,Boolean> exactLength = new HashMap<String,Boolean>();
    
    PropertyWrapperComponent (Class ownerClass, Method getter) {
        this.ownerClass = ownerClass;
        this.getter = getter;
    }
    
    /**
     * Used only for mappers, so their restrictions are added once per OWL property however often
     * they are requested.
     */
    Map<OWLProperty,Boolean> axiomsAdded = new HashMap<OWLProperty, Boolean>();

    /**
     * Appends restrictions on the owner class to axioms: a functional component yields only a
     * some-values-from axiom when total, and otherwise atleast and atmost become exact, minimum or
     * maximum cardinality axioms.
     */
    void addOWLAxioms(ArrayList<OWLAxiom> axioms, OWLProperty property, J2OClassManager classManager) {
        
        if (isMapper) {
            if (axiomsAdded.get(property) != null)
                return;
            else 
                axiomsAdded.put(property, true);
        }

        OWLDataFactory dataFactory = J2OOntologyManager.dataFactory;
       
        OWLClass domain = classManager.getOWLClass(ownerClass, false, false);
            
        if (isDataProperty) {
                OWLDataProperty pr = (OWLDataProperty) property;
                OWLDataRange drange = J2OOntologyManager.toOWLDatatype.get(rangeClass);
                if (isFunctional) {
                    if (isTotal)
                        axioms.add(dataFactory.getOWLSubClassOfAxiom(domain, dataFactory.getOWLDataSomeValuesFrom(pr, drange)));
                } else if (atleast == atmost && atleast > 0) {
                    axioms.add(dataFactory.getOWLSubClassOfAxiom(domain, dataFactory.getOWLDataExactCardinality(atleast,pr)));
                } else {
                    if (atleast > 0)
                        axioms.add(dataFactory.getOWLSubClassOfAxiom(domain, dataFactory.getOWLDataMinCardinality(atleast,pr)));
                    if (atmost > 0)
                         axioms.add(dataFactory.getOWLSubClassOfAxiom(domain, dataFactory.getOWLDataMaxCardinality(atmost,pr)));
                }
            } else {
                OWLObjectProperty pr = (OWLObjectProperty) property;
                OWLClass range = classManager.getOWLClass(rangeClass, false, false);
                if (isFunctional) {
                    if (isTotal)
                        axioms.add(dataFactory.getOWLSubClassOfAxiom(domain,
                            dataFactory.getOWLObjectSomeValuesFrom(pr, range)));
                } else if (atleast == atmost && atleast > 0) {
                    // The exact cardinality here is unqualified, whereas the minimum and maximum
                    // below are qualified by the range class.
                    axioms.add(dataFactory.getOWLSubClassOfAxiom(domain, dataFactory.getOWLObjectExactCardinality(atleast,pr)));
                } else {
                    if (atleast > 0)
                        axioms.add(dataFactory.getOWLSubClassOfAxiom(domain, dataFactory.getOWLObjectMinCardinality(atleast,pr,range)));
                    if (atmost > 0)
                         axioms.add(dataFactory.getOWLSubClassOfAxiom(domain, dataFactory.getOWLObjectMaxCardinality(atmost,pr,range)));
                }
            }
    }
    
    
    /**
     * Describes the accessors, flags, bounds and accepted parameter types; bounds of zero or less
     * are left out.
     */
    @Override
    public String toString() {
       
       String s = "";
       
       if (setter != null) s += "Setter: " + setter.getName() + "\n";
       if (adder != null) s += "Adder: " + adder.getName() + "\n";
       if (remover != null) s += "Remover: " + remover.getName() + "\n";
       if (clearer != null)  s += "Clearer: " + clearer.getName() + "\n";
       if (getKey != null) s += "getKey: " + getKey.getName() + "\n";
       if (keyClass != null) s += "Key Class: " + keyClass.getName() + "\n";
       if (rangeClass != null) s += "Range Class: " + rangeClass.getName() + "\n";
         
       String p = "\nProperties:  " +  (isFunctional ? "functional, " : "relational, ");
       if (isMapper) p += "mapper, ";
       p += (isDataProperty ? "data property, " : "object property, ");
       if (isTotal) p += "total, ";
       if (atleast > 0) p+= "atleast " + atleast + ", ";
       if (atmost > 0) p+= "atmost " + atmost;
     
       String t = "\nTypes:\n";
       for (String accessor : types.keySet()) {
           t+=accessor + ": exact length = " + exactLength.get(accessor) + "\n";
           for (Class[] jcls : types.get(accessor)) {
               t+="        ";
               for (Class jcl : jcls) {
                   t+=jcl.getSimpleName() + ", ";
               }
               t+="\n";
           }
       }
       
       return "PropertyWrapperComponent for class: " + ownerClass.getName()
               + " and getter " + getter.getName() + ":\n" + 
               Utilities.adjustPairs(s, ":") + p + t;
    }
    
}
