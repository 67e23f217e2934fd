package GalreFen;

import java.util.ArrayList;
import java.util.Collection;

import org.semanticweb.owlapi.model.OWLClass;

/**
 * Wrapper class to combine Java classes with their corresponding OWL classes.<br>
 * Used in the context of automatic class and property transformation between Java and OWL.<br>
 *
 */
public class ClassWrapper {

    J2OManager manager;

	//set when object is constructed
    private Class jClass;
    private OWLClass oClass;

    private ArrayList<PropertyWrapper> properties = new ArrayList<PropertyWrapper>();

	/**
	 * @param jClass the java class
	 * @param oClass the corresponding OWL class
	 * @param manager the corresponding J2O manager
	 */
	ClassWrapper(Class jClass, OWLClass oClass, J2OManager manager) {
            this.jClass = jClass;
            this.oClass = oClass;
            this.manager = manager;
        }

    void addProperty(PropertyWrapper property)
	{
		properties.add(property);
	}
	
	/**
	 * @return the java class
	 */
	public Class getJavaClass() { return this.jClass; }

	/**
	 * @return the OWL class
	 */
	public OWLClass getOWLClass() { return this.oClass; }

	ArrayList<PropertyWrapper> getProperties(){ return this.properties; }

	String oClassShortName() {return this.oClass.getIRI().getFragment(); }
	String jClassShortName() {return this.jClass.getSimpleName(); }

	/**
	 * @return details of the java class and the OWL class
	 */
	public String getName() {return this.jClass.getSimpleName() + " <-> " + this.oClass.getIRI().getFragment(); }

	/**
	 * Creates one object per wrapper with its no-argument constructor and stores them from index i
	 * onward, in the collection's iteration order, so the array must hold i + clwrps.size()
	 * entries. The first failure is logged and returns false, and slots already filled stay
	 * filled.
	 */
	static boolean instantiate(Collection<ClassWrapper> clwrps, Object[] objects, int i, Logging logger ) {
		for (ClassWrapper clw: clwrps){
			Object object = null;
			try {object = clw.jClass.newInstance();}
			catch (Exception ex) {
				logger.error("Class instantiation error", Logging.Origin.USAGE, clw.jClass, ex);
				return false;
			}
			objects[i] = object;
			logger.event(Logging.Semantics.JOC, object.getClass(), object.hashCode());
			i++;
		}
		return true;
	}

	@Override
	public String toString() {
		String s = this.jClass.getSimpleName() + " <-> ";
		// oClass may be null here, unlike in getName and oClassShortName.
		s += this.oClass == null ? "null" : this.oClass.getIRI().getFragment();
		if(!this.properties.isEmpty()) {
			s += "\nProperty Wrapper: ";
			for(PropertyWrapper prw : this.properties)
				s += prw.getName() + ", ";
			// Drops the trailing ", " after the last property name.
			s = s.substring(0, s.length() - 2);
		}
		return s;
	}
}
