package GalreFen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;

/**
 * IndividualWrapper objects represent a mapping of an OWL individual to the Java objects of its mapped OWL classes.<br>
 * Individual wrappers get registered and removed with help of the J2OIndividualManager class.<br>
 * <p/>
 * A wrapper contains references to the mapped java-objects, its OWL individual and the J2OManager.
 * When an OWL individual has several java-objects instead of one,
 * all references are stored in an array called objects inside the wrapper.<br>
 * <p/>
 */
public class IndividualWrapper {

	private J2OManager manager;
	private Object[] objects;
	private OWLNamedIndividual individual;

	//java flag update (synchronisation)
	static final int synchronisationFlag = 1; //set while synchronisation from java to owl is deactivated
	private static final int changedSinceSynchronisationFlag = 2; //java-object field changed
	private static final int changedSinceReclassificationFlag = 4; //reclassification required
	
	IndividualWrapper(Object[] objects, OWLNamedIndividual individual, J2OManager manager) {
		this.objects = objects;
		this.individual = individual;
		this.manager = manager;
	}
	
        /**
	* Creates the Java objects for the OWL individual
	* and fills them with its data.<br>
	* @param individual OWL individual to create Java objects for
	* @throws J2OException if reasoner error, instantiaton error, or tranfer error occur
	*/
    IndividualWrapper(OWLNamedIndividual individual, J2OManager man) throws J2OException {
        this.manager = man;
        this.individual = individual;
        
		J2OOntologyManager omg = man.getOntologyManager();
        //which java classes are associated with the individual
        Set<OWLClass> ocls = omg.getOWLClasses(individual);
        // A null class set is treated as a reasoner failure.
        if (ocls == null)
	        throw new J2OException("Reasoner Error");
        J2OClassManager classManager = man.getClassManager();
        Set<ClassWrapper> clwrps = classManager.getCLWs(ocls);
        if (clwrps.isEmpty()){
			String s = "";
			for (OWLClass ocl : ocls)
				s += ocl.toStringID() + ", " ;
	        throw new J2OException("OWL classes containing to the OWL individual " + individual.toStringID() + " are not mapped to Java: " + s);
        }
        //Instantiate and fill classes with parameters
        objects = new Object[clwrps.size()];
        // The constructor always creates at least one object, because clwrps was checked to be
        // non-empty.
        if (!ClassWrapper.instantiate(clwrps, objects, 0, man.getLogger()))
		    throw new J2OException("Instantiation Error");
        J2OIndividualManager individualManager = man.getIndvidualManager();
	    // The wrapper is registered before any properties are transferred and is unregistered if a
	    // transfer fails, so a failed construction leaves no registration behind.
	    individualManager.insertIWR(this);
        // Objects are filled in index order because object i also takes values from the objects
        // before it.
        for (int i = 0; i < objects.length; i++){
            if (!this.transferProperties(individual, objects, i, false)){
			    individualManager.removeIWR(this);
                throw new J2OException("Transfer Error");
		    }
        }
    }

	/**
	* transfer properties from owl individual to the java objects[i]<br>
	 * and from the preceding objects to objects[i]
	* @param objects the java objects
	 * @param i specified which parameter of objects should be updated
	 * @param forceReclassification passed on to the property transfer of the individual manager
	*/
		private boolean transferProperties(OWLNamedIndividual individual, Object[] objects, int i, boolean forceReclassification) {
			// Object 0 takes values only from OWL; each later object first copies common fields
			// from the preceding objects, and then OWL values are applied.
			Object object = objects[i];
	        Class jcl = object.getClass();
	        //if not the first object of this individual get values of the preceding objects
			if(i > 0)
		        Utilities.transferCommonFields(objects, i, object, jcl);
			return this.manager.getIndvidualManager().transferOWLProperties(individual, object, jcl, forceReclassification);
		}

	/**
	 * @return the OWL individual associated with this wrapper
	 */
	public OWLNamedIndividual getIndividual() {
		return this.individual;
	}

	/**
	 * Returns the java objects that this individual-wrapper wraps around.
	 * The array is replaced on reclassification.
	 * @return the array of java objects that are associated with this individual
	 */
	public synchronized Object[] getObjects() {
		return this.objects;
	}

    /**
     * Returns the java object that is an instance of class jcl
     * return null if no such object
     */
    public synchronized Object getObject(Class jcl){
        for (Object o : this.objects){
            if (jcl.isInstance(o))
                return o;
        }
        return null;
    }

    /**
     * Return the first java object that this wrapper wraps around.
     * @return first object in the objects array.
     */
    public synchronized Object getFirstObject() {
        // Throws if the array is empty.
        return this.objects[0];
    }
	
	/**
	 * Set the data property value of a data property of the owl-individual.
	 * 
	 * @param property
	 * @param value
	 * @return true if successful
	 */
	public synchronized boolean setDataPropertyValue(OWLDataProperty property, Object value) {
		return this.manager.getOntologyManager().setDataProperty(this.individual, property, value); 
	}
	
	/**
	 * Set the object property value of the given property of the individual.
	 * @param property
	 * @param value
	 * @return true if successful
	 */
	public synchronized boolean setObjectPropertyValue(OWLObjectProperty property, Object value) {
		return this.manager.getIndvidualManager().setObjectPropertyValue(this.individual, property, value);
	}

	/**
	 * Return the data property values
	 * @param property
	 * @return values
	 */
	public synchronized Set<Object> getDataPropertyValues(OWLDataProperty property) {
		return this.manager.getOntologyManager().getDataPropertyValues(this.individual, property);
	}

	/**
	 * Return the object property values
	 * @param property
	 * @return values
	 */
	public synchronized IndividualWrapper[] getObjectPropertyValues(OWLObjectProperty property) {
		return this.manager.getIndvidualManager().getObjectPropertyValues(this.individual, property);
	}

	/**
	* Set the field value of each wrapped java object.<br>
	* Objects whose field cannot be set are skipped.
	* 
	* @param field - name of the Java-Field<br>  
	* @param value - value to be set<br>
	*/
	public synchronized void setFieldValue(String field, Object value){
        for (Object o : this.objects){
            // A failure on one object is ignored, and the other objects are still set.
            try{ Utilities.setObjectField(o, field, value); }
            catch (Exception ex) {}
        }
	}

	/**
	 * Method for debugging purposes
	 */
	public synchronized String getObjectsString() {
		String s = "";
		// Joins with " | " without a trailing separator; an empty array gives "".
		for (int i = 0; i < this.objects.length - 1; i++)
			s += this.objects[i].toString() + " | ";
		if (this.objects.length > 0)
			s += this.objects[this.objects.length - 1].toString();
		return s;
	}

	/**
	* Synchronises with OWL and resets the synchronisation flag.
	* Afterwards changes to the java-object will be reported/synchronized to the owl-individual.
	* 
	* @param reportAction true if the action should be logged by the reporter   
	*/
	public synchronized void activateSynchronisation(boolean reportAction) {
		// Changes flagged while synchronisation was off are pushed to OWL before the flag is
		// cleared.
		synchroniseWithOWL();
		for (Object object : this.objects) {
			if (reportAction)
				this.manager.getLogger().info("synchronisation activated for object", object.getClass(), object.hashCode());
			try{ Utilities.resetObjectFlag(object, "Java2OWLFlags", synchronisationFlag);
			} catch (Exception ex) {
				this.manager.getLogger().error("Field access error", Logging.Origin.JAVA, object.getClass(), "Java2OWLFlags", ex);
			}
		}
	}
	
	/**
	* Sets the synchronisation flag.
	* Afterwards changes to the java-object will be ignored in the owl-ontology.
	* 
	* @param reportAction true if the action should be logged by the reporter   
	*/
	public synchronized void deactivateSynchronisation(boolean reportAction) {
		for (Object object : this.objects) {
			if (reportAction)
				this.manager.getLogger().info("synchronisation deactivated for object", object.getClass(), object.hashCode());
			try{ Utilities.setObjectFlag(object, "Java2OWLFlags", synchronisationFlag);
			} catch (Exception ex) {
				this.manager.getLogger().error("Field access error", Logging.Origin.JAVA, object.getClass(), "Java2OWLFlags", ex);
			}
		}
	}
		
	/**
	 * Synchronizes the Java-data-properties with the OWL-data-properties.
	 * The OWL data-properties are mapped to the java parameters of the java-objects that 
	 * are associated with individual.
	 * Synchronization will only do something if the java-object has changed,
	 * i.e., its changed-since-synchronisation flag is set.
	 * The flags will be reset in this method-call. 
	 */
	public synchronized void synchroniseWithOWL() {
        J2OOntologyManager omg = this.manager.getOntologyManager();
	    for (Object object : this.objects){
			try{
				// Reads and clears bit 2 in one call; if the flag field cannot be read, the object
				// is synchronised anyway.
				if (Utilities.getAndResetObjectFlag(object, "Java2OWLFlags", changedSinceSynchronisationFlag))
					omg.synchroniseWithOWL(object, this.individual);
			} catch (Exception ex) {
                //if flag does not exist assume it has changed
                omg.synchroniseWithOWL(object, this.individual);
			}
	    }
	}
	
	/**
	 * Reclassifies the individual wrapper.<br>
	 * If the java-flag for reclassification is set
	 * or the flag <i>forceReclassification</i> is set to true
	 * the individual wrapper will be reclassified e.g., if 
	 * a new java object shall be created or if subclasses have to be removed.
	 * 
	 * The objects in the individual wrapper will be updated immediately.
	 * 
	 * @param forceReclassification reclassification will be forced
	 * @return true if the reclassification succeeded
	 */
	public synchronized boolean reclassify(boolean forceReclassification) {
		J2OIndividualManager individualManager = this.manager.getIndvidualManager();
		boolean doReclassification = forceReclassification;
	    for (Object object : this.objects){
			// The non-short-circuit |= evaluates the call for every object, so each object's
			// reclassification bit is cleared even when reclassification is forced.
			try{ doReclassification |= Utilities.getAndResetObjectFlag(object, "Java2OWLFlags", changedSinceReclassificationFlag);
			} catch (Exception ex) {
				doReclassification = true;
			}
	    }
		
	    
		if (doReclassification){
			J2OOntologyManager omg = this.manager.getOntologyManager();
			J2OClassManager classManager = this.manager.getClassManager();
			Logging reporter = this.manager.getLogger();

			//Get OWL-Classes of modified individual. Create J2O-Classes (JOCs) from them.
			Set<OWLClass> ocls = omg.getOWLClasses(this.individual);
			// On a reasoner failure the wrapper and its objects are left unchanged.
			if (ocls == null)
				return false;
			Set<ClassWrapper> newCLWs = classManager.getCLWs(ocls);
			
			if (newCLWs.isEmpty()){
				String errMsg = "Reclassification: OWL classes are not mapped to Java";
				reporter.error(errMsg, Logging.Origin.USAGE, this.individual, ocls);
				return false;
			}
			Object[] oldObjects = this.objects;
			//Keep or replace the old objects whose class matches one of the newCLWs;
			//matched newCLWs are removed from the set
			ArrayList<Object> newObjects = new ArrayList<Object>();
			Object newObject = null;
			// An old object is kept when a new class is the same class or a superclass of its own.
			// It is replaced by a fresh instance with its fields copied when a new class is a
			// subclass. Otherwise it is dropped.
			for (Object object : oldObjects){
				newObject = null;
				Class oldClass = object.getClass();
				Iterator<ClassWrapper> newCLWiterator = newCLWs.iterator();
				while (newCLWiterator.hasNext()){
					ClassWrapper newCLW = newCLWiterator.next();
					Class newClass = newCLW.getJavaClass();
					// A new class that an object kept before already stands for is done with, and the
					// next new class is tried for this object.
					Iterator existingIterator = newObjects.iterator(); 
					boolean covered = false;
					while (!covered && existingIterator.hasNext()){
						Object existingObject = existingIterator.next();
						covered = newClass.isAssignableFrom(existingObject.getClass());
					}
					if (covered){
						newCLWiterator.remove();
						continue;
					}
					if (newClass.isAssignableFrom(oldClass)){
						// The set is modified outside its iterator here, so every such removal is
						// followed by break before next() is called again.
						newCLWs.remove(newCLW);
						//assuming the old class is the same intended java-class (JOC)
						newObject = object;
						break;
					}else if (oldClass.isAssignableFrom(newClass)){
						//the new class is a subclass of the old one: create it and copy the fields
						newCLWs.remove(newCLW);
						try {
							newObject = newClass.newInstance();
							Utilities.transferFields(object, newObject, newClass);
						} catch (Exception ex) {
							reporter.error("Creating new object failed.", Logging.Origin.JAVA, object, ex);
							return false;
						}
						break;
					}
				}
				if (newObject != null){
					newObjects.add(newObject);
				}
			}
			
			//instantiate new objects and put the old objects at the front of the object list
			Object[] reclassifiedObjects = new Object[newObjects.size() + newCLWs.size()];
			int i = 0;
	        for (Object object : newObjects){
	        	reclassifiedObjects[i] = object;
	        	i++;
	        }
	        //instantiate remaining newCLWs(JOCs) (returns false in case of an error)
	        if (!ClassWrapper.instantiate(newCLWs, reclassifiedObjects, i, reporter))
	        	return false;
	        
			// Registration is removed before the array is swapped and inserted again afterwards,
			// so the manager holds the wrapper with its current objects.
			individualManager.removeIWR(this);
	        this.objects = reclassifiedObjects;
		    individualManager.insertIWR(this);

			//transfer properties from the owl individual to the objects,
	        //restore the old objects if this fails
		    for (i = 0; i < reclassifiedObjects.length; i++){
		        // Values cached by a forced transfer belong to the object that was transferred, and
		        // emptying the cache makes changes on object-ranged properties be used.
		        individualManager.clearPropertyValueCache();
		        // Any failed transfer puts back the old array and its registration; the
		        // reclassified objects, including fresh instances, are discarded.
		        if (!this.transferProperties(this.individual, reclassifiedObjects, i, forceReclassification)){
	        		individualManager.removeIWR(this);
					this.objects = oldObjects;
				    individualManager.insertIWR(this);
			        return false;
	        	}
		    }
		}
		return true;
	}
	
	public String getName() {
            String s = this.individual.getIRI().getFragment() + "<->";
            for(Object object : this.objects)
                s += Utilities.getName(object) + ", ";
            return s.substring(0, s.length()-2);
	}

	@Override
	public String toString() {
		String s = this.individual.toString() + " <-> ";
        for(Object obj : this.objects)
			s += "\n" + obj.toString();
		return s + "\n Manager: " + this.manager.getName();
	}

}
