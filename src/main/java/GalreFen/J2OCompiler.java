package GalreFen;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLProperty;

/**
 * The compiler-class of the program. It works in collaboration with the other classes of J2O.
 * Its tasks are to inspect the argument parameters when the program is invoked from the command
 * line and to translate the annotated Java classes into OWL. Furthermore, the J2OCompiler can be used as an API.
 * For this purpose, the method {@link #class2OWL(Class[]) class2OWL} can be used to translate a whole set of
 * classes to OWL. After all classes have been translated, the methods {@link #finishTranslation()} or
 * finishTranslation({@link IRI}) have to be used to turn the annotated methods into properties in the ontology.
 */
public class J2OCompiler {
	/**
	 * Owns the class manager, ontology manager and logger that the constructor copies from it.
	 */
	private J2OManager manager;
	private static final String backgroundOntologyKey = "bgo";
	private static final String extensionOntologyFileKey = "exof";
	private static final String extensionOntologyIRIKey = "exoi";
	private static final String synchronizeKey = "sync";
	private static final String logKey = "log";
	private static final String debugKey = "debug";
	private static final String reasonerKey = "reasoner";
	static final String defaultReasoner = "HermiT";
	
	J2OCompiler() {}
	
	J2OManager getJ2OManager() {return manager;}
	
	/** Returns the name of the compiler. */
	public String getName() {return manager.getName();}
    
    /**
     * Built from the LOGNAME environment variable; if it is unset, string concatenation inserts
     * "null" as the host part.
     */
    private static final String defaultExtensionOntologyIRI = "http://"+System.getenv("LOGNAME")+"/ExtensionOntology.owl";
    
    private static final boolean buffering = true;
    private static final boolean monitorProgress = false;
    /**
     * Passed to setReasoner as its last argument in compile.
     */
    private static final int timeout = 10000;
    private static final boolean importBackgroundOntology = true;
    
    /**
     * File endings that mark class-file arguments. parseParameters reads the ".class" entry, so
     * this key and that lookup must match.
     */
    static final Set<String> postfixes;
    /**
     * The only key-value names Utilities.parseParameters is given to recognise on the command
     * line.
     */
    static final Set<String> keys;
    
    private J2OOntologyManager j2oOntologyManager;
    private J2OClassManager j2oClassManager;
    private boolean insertIntoOntology;
    private Logging logger;
    
    static {
    	postfixes = new HashSet<String> ();
    	postfixes.add(".class");
    	
    	keys = new HashSet<String>();
    	keys.add(backgroundOntologyKey);
    	keys.add(extensionOntologyFileKey);
    	keys.add(extensionOntologyIRIKey);
    	keys.add(synchronizeKey);
    	keys.add(logKey);
    	keys.add(reasonerKey);
    	keys.add(debugKey);
    }
    
    /**
     * Returns the J2OClassManager which provides access to the catalog of the Java classes.
     */
    J2OClassManager getJ2oClassManager() {return j2oClassManager;}
    
    /**
     * Provides access to the internals of the ontology manager.
     */
    J2OOntologyManager getJ2oOntologyManager() {return j2oOntologyManager;}

	/**
	 * The manager must already hold its logger, class manager and ontology manager. New OWL
	 * classes and axioms are inserted only in COMPILE status. Otherwise classes are matched to OWL
	 * classes that already exist.
	 */
	J2OCompiler(J2OManager m) {
		manager=m;
		j2oClassManager = m.getClassManager();
		j2oOntologyManager = m.getOntologyManager();
		logger = m.getLogger();
		logger.activate(true);
		if (m.statusCompile()) insertIntoOntology = true;
		logger.installation(this);
	}

	/**
	 * Translate a single class to OWL.
	 * 
	 * @param jcl is the class to be translated
	 */
	void class2OWL(Class jcl, J2OSynchroniser synchronizer) {
		if (jcl==null) return;
		if (jcl.isPrimitive()) return;
		if (j2oClassManager.isMapped(jcl)) return;
		
		if (jcl.isInterface()) return;
		if ((jcl.getDeclaringClass() != null) &&
		    ((jcl.getModifiers() & Modifier.STATIC) != Modifier.STATIC)) 
		  return;

		// Prefix test on the package name, so every package beginning with "java" or "org" is
		// skipped, not only the standard ones.
		Package pkg = jcl.getPackage();
		if (pkg != null && (pkg.getName().startsWith("java") || 
				pkg.getName().startsWith("org"))) return;

		if (j2oClassManager.isMapped(jcl)) return;
		
		// Runs before the annotation check, so annotated superclasses of an unannotated class are
		// still mapped. Recursion ends at Object (package java) or at null.
		class2OWL(jcl.getSuperclass(), synchronizer);
        
		// a class must be annotated with J2OWLClass annotation
		J2OWLClass j2owlannotation = (J2OWLClass) jcl.getAnnotation(J2OWLClass.class);
		if (j2owlannotation == null) return;
		
		// the class must have a constructor without arguments
		try {
		    // getConstructor() finds only a public constructor, so a non-public no-argument
		    // constructor also fails here.
		    jcl.getConstructor();
		} catch (Exception ex) { // there is no constructor without arguments
		   logger.error("The class has no constructor without arguments", Logging.Origin.JAVA, jcl);
		   return;
		}

		if ((jcl.getDeclaringClass() != null) &&
				((jcl.getModifiers() & Modifier.STATIC) != Modifier.STATIC)) {
			logger.error("Only static inner classes can be translated", Logging.Origin.JAVA, jcl);
		    return;
		}

		logger.entering(jcl);
		// In COMPILE status the OWL class is created. Otherwise it is looked up by the annotation
		// name, or by the simple class name when that is empty. The first match is used, with a
		// warning if there are several.
		if (insertIntoOntology) 
			j2oOntologyManager.class2OWL(jcl);
		else {
			j2owlannotation = (J2OWLClass) jcl.getAnnotation(J2OWLClass.class);
			String oclName = j2owlannotation.name();
			if (oclName.isEmpty()) oclName = jcl.getSimpleName();
			ArrayList<OWLClass> ocls = j2oOntologyManager.getOWLClasses(oclName);
			if (ocls != null && ocls.size() != 0) {
				if (ocls.size() > 1) logger.warning("More than one matching OWL-class", Logging.Origin.JAVA, oclName,
						ocls);
				j2oClassManager.addClassCorrespondence(jcl, ocls.get(0));
			} else 
				logger.error("Unknown OWL-Class", Logging.Origin.USAGE, oclName);
		}

		// getDeclaredMethods covers only methods declared here, not inherited ones. Their return
		// classes are mapped so the properties built later have mapped ranges.
		for (Method method: jcl.getDeclaredMethods()) {
			if (method.getAnnotation(J2OWLProperty.class)!=null) {
				class2OWL(Utilities.getReturnClass(method), synchronizer);
			}
		}

		for (Class innerClass : jcl.getDeclaredClasses()) class2OWL(innerClass, synchronizer);
		// Injection happens after the class and its dependencies are mapped. A failure is logged
		// and does not stop the translation.
		if (synchronizer != null) {
			try {synchronizer.injectSynchronizer(jcl.getName());}
			catch (Exception ex) {
				logger.error("Error when synchronizing class", Logging.Origin.USAGE, ex);
			}
		}
		logger.exiting(jcl);
	}
	
	/**
	 * Entry point for API use. No synchronizer, so no code is injected. finishTranslation must be
	 * called afterwards.
	 */
	public void class2OWL(Collection<Class> classes) {
		for (Class jcl : classes) class2OWL(jcl, null);
	}
	
	public void class2OWL(Class ... classes) {
		for (Class jcl : classes) class2OWL(jcl, null);
	}
	
	
	/**
	 * Turns the annotated methods of all mapped classes into properties.
	 * @return false if the generated ontology has inconsistencies
	 */
	private boolean methods2OWL() {
		for (Class jcl : j2oClassManager.getClasses()) {
			for (Method method : jcl.getMethods()) {
				if (method.getAnnotation(J2OWLProperty.class)!=null) {
					try {
						j2oClassManager.addMethod(jcl, method);
					} catch (J2OException ex) {
					}
				}
			}
		}
		// check for inconsistencies
		String errors = "";
		// Every wrapper is checked before any property is created. A single inconsistency anywhere
		// stops the whole property step, and the messages are concatenated into one error.
		for (PropertyWrapper prw : j2oClassManager.getPRWs()) {
			String error = prw.getInconsistencies();
			if (error != null && !error.isEmpty()) {
				errors += prw.getInconsistencies();
			}
		}
		if (!errors.isEmpty()) {
			logger.error("Inconsistencies in the generated ontology", Logging.Origin.JAVA, errors);
			return false;
		}
		for (PropertyWrapper prw : j2oClassManager.getPRWs()) {
			// Whether the property comes from the background ontology is recorded with it. Axioms
			// and method attributes are added only in COMPILE status.
			OWLProperty property = j2oOntologyManager.makeOWLProperty(prw.getName(), prw.isDataProperty());
			prw.setProperty(property, j2oOntologyManager.propertyIsFromBackground(property));
			if (insertIntoOntology) {
				j2oOntologyManager.addOWLAxioms(prw.createOWLAxioms());
				for (Map.Entry<Class,PropertyWrapperComponent> entry : prw.getPropertyWrapperComponents().entrySet()) {
					j2oOntologyManager.addMethodAttribute(prw.getProperty(), entry.getKey(), entry.getValue().getter);
				}
			}
		}
        // Runs only after all properties exist.
        j2oOntologyManager.addEquivalences();
        return true;
	}

	/**
	 * Finish the translation of all runtime Java classes by turning methods into properties in the ontology.
	 * This method has to be called if classes have been translated incrementally
	 * by single calls of the class2OWL method.<BR>
	 * The extension ontology is saved to the given IRI if it is not null.
	 * 
	 * @return false if the generated ontology has inconsistencies
	 */
	public boolean finishTranslation(IRI extensionOntologyIRI) {
		// On inconsistency nothing is annotated or saved.
		if (!methods2OWL()) return false;
		
		if (insertIntoOntology) {
			j2oOntologyManager.addJavaClassesAsAnnotation(j2oClassManager.getClasses());
			// A null IRI leaves the extension ontology unsaved. compile passes null when no exof
			// value was given.
			if (extensionOntologyIRI!=null) 
				j2oOntologyManager.saveExtensionOntology(extensionOntologyIRI);
		}
		return true;
	}

	/** 
	 * Finish the translation of all runtime Java classes by turning methods into properties in the ontology.
	 * This method has to be called if classes have been translated incrementally
	 * by single calls of the class2OWL method.<BR>
	 * The extension ontology is saved by the ontology manager.
	 * 
	 * @return false if the generated ontology has inconsistencies
	 */
	public boolean finishTranslation() {
		if (!methods2OWL()) return false;
		
		if (insertIntoOntology) {
			j2oOntologyManager.addJavaClassesAsAnnotation(j2oClassManager.getClasses());
			j2oOntologyManager.saveExtensionOntology();
		}
		
		return true;
	}
	
	/**
	 * This method evaluates the parameters given to the J2OCompiler.
	 * @param parameters
	 * @return an object-array with the following components:
	 * 0: ArrayList<Class> with the Java classes to be translated<BR>
	 * 1: IRI of the background ontology or null if it is omitted<BR>
	 * 2: IRI of the file for the extension ontology or null if it is omitted<BR>
	 * 3: IRI of the extension ontology<BR>
	 * 4: the reasoner to be used<BR>
	 * 5: sync: write extended files or not<BR>
	 */
	Object[] parseParameters(Object [] parameters) {
		HashMap<String, ArrayList<String> > classnames = 
				(HashMap<String, ArrayList<String>>) parameters[0];
		HashMap<String, String> keyValues = (HashMap<String, String>) parameters [1];
		ArrayList<String> directorynames = (ArrayList<String>) parameters[2];
		
		// Info logging stays on whenever the log key is present, whatever its value.
		if (keyValues.get(logKey)==null) logger.activateInfo(false);
		
		String debugValue = keyValues.get(debugKey);
		// Debug mode defaults to true when the key is absent. Any value other than "true" turns it
		// off.
		boolean debugMode = (debugValue==null || debugValue.equals("true"));
		manager.setDebugMode(debugMode);
		
		ArrayList<Class> classes = new ArrayList<Class>();
		
		for (String classname : classnames.get(".class")) {
    		Class jcl = null;
    		File file = null;
        	try {
        		file = new File(classname);
        		jcl = Utilities.classFromFile(file);
        		if (jcl != null) classes.add(jcl);
            } catch (Exception ex)  {  
               ex.printStackTrace();
               logger.error("Class Load Exception", Logging.Origin.USAGE, classname,ex.getMessage());
            } catch (Error er) {
               logger.error("Class Load Exception", Logging.Origin.USAGE, classname,er.getMessage());
            }
		}
		
		for (String directoryname : directorynames) {
			File directory = new File(directoryname);
			if (directory.isDirectory()) {
				// result[0] holds the loaded classes; result[1] holds error text, empty if none
				// occurred.
				Object [] result = Utilities.classesFromDirectory(directory);
				classes.addAll((ArrayList<Class>)result[0]);
				if (!((String)result[1]).isEmpty()) logger.error((String)result[1], Logging.Origin.USAGE);
			} else logger.error("The name is no directory", Logging.Origin.USAGE, directoryname);
		}
		
		// get background ontology IRI
		String backgroundOntologyName = keyValues.get(backgroundOntologyKey);
		IRI backgroundOntologyIRI = null;
		if (backgroundOntologyName != null && !backgroundOntologyName.isEmpty() ) {
			// Values starting with http:, https: or file: are taken as IRIs unchanged. Anything else
			// must be a readable local file, or the background IRI stays null.
			if (!backgroundOntologyName.startsWith("http:") && !backgroundOntologyName.startsWith("https:")
					&& !backgroundOntologyName.startsWith("file:")) {
				File file = new File(backgroundOntologyName);
				if (!file.isFile()) logger.error("Background ontology is not a file", Logging.Origin.USAGE, 
						backgroundOntologyName);
				else if (file.canRead()) backgroundOntologyIRI = IRI.create(file);
				else logger.error("The background ontology is not readable", Logging.Origin.USAGE, 
						backgroundOntologyName);
			}
			else backgroundOntologyIRI = IRI.create(backgroundOntologyName);
		}
		
		// get extension ontology File and IRI
		String extensionOntologyName = keyValues.get(extensionOntologyFileKey);
		File extensionOntologyFile = null;
		IRI extensionOntologyFileIRI = null;
		if (extensionOntologyName == null || extensionOntologyName.isEmpty() )
			logger.error("No extension ontology filename provided", Logging.Origin.USAGE);
		else {
			extensionOntologyFile = new File(extensionOntologyName);
			if (extensionOntologyFile.isDirectory())
				logger.error("The extension ontology file is a directory", Logging.Origin.USAGE, extensionOntologyName);
			// Reached even when the name is a directory; that case is only logged.
			extensionOntologyFileIRI = IRI.create(extensionOntologyFile);
			
		}
		extensionOntologyName = keyValues.get(extensionOntologyIRIKey);
		IRI extensionOntologyIRI = null;
		if (extensionOntologyName == null || extensionOntologyName.isEmpty() ) 
			if (backgroundOntologyIRI == null) extensionOntologyName = defaultExtensionOntologyIRI;
			else {
				String bgo = backgroundOntologyIRI.toString();
				if (bgo.endsWith(".owl")) 
					extensionOntologyName = bgo.substring(0, bgo.length()-4)+"Extension.owl";
				else extensionOntologyName = bgo + "extension.owl";
			}

		extensionOntologyIRI = IRI.create(extensionOntologyName);
		
		String reasonerName = keyValues.get(reasonerKey);
		// An unknown reasoner is only logged; its name is still returned.
		if (reasonerName == null || reasonerName.isEmpty() ) {
			reasonerName = defaultReasoner;
		} else if (!J2OOntologyManager.getReasoners().contains(reasonerName)) logger.error("Unknown reasoner ", Logging.Origin.USAGE,
				reasonerName);

		String synchronizeValue = keyValues.get(synchronizeKey);
		// Unlike debug, sync defaults to false and is on only for the exact value "true".
		boolean synchronizeFiles = (synchronizeValue != null && synchronizeValue.equals("true"));
		
		return new Object[]{classes, backgroundOntologyIRI, extensionOntologyFileIRI, extensionOntologyIRI, 
				reasonerName, synchronizeFiles};
	}
	
	/**
	 * Does the translation based on the parameters. This method is normally called from the {@link #main(String[])}
	 * method. It can also be used on the basis of the user's own parameter lists. To do this, the
	 * {@link #parseParameters(Object[]) parseParameters} method
	 * can be used first.
	 * @param parameters is an object array with the following components:<BR>
	 * 0: Arraylist<Class> with the Java classes to be translated<BR>
	 * 1: IRI of the background ontology or null if it is omitted<BR>
	 * 2: IRI of the file for the extension ontology or null if it is omitted<BR>
	 * 3: IRI of the extension ontology<BR>
	 * 4: the reasoner to be used<BR>
	 * 5: sync: write extended files or not<BR>
	 * @return false if the generated ontology has inconsistencies
	 */
	boolean compile(Object[] parameters) {
		ArrayList<Class> classes = (ArrayList<Class>)parameters[0];
		IRI backgroundOntologyIRI = (IRI)parameters[1];
		IRI extensionOntologyFileIRI = (IRI)parameters[2];
		IRI extensionOntologyIRI = (IRI) parameters[3];
		String reasonerName = (String)parameters[4];
		boolean synchronizeFiles = ((Boolean)parameters[5]).booleanValue();
		if (backgroundOntologyIRI != null)
			j2oOntologyManager.loadOntology(backgroundOntologyIRI, true);
		
		j2oOntologyManager.createExtensionOntology(importBackgroundOntology, extensionOntologyIRI);
		
		j2oOntologyManager.setReasoner(reasonerName, buffering, monitorProgress, timeout);
		
		J2OSynchroniser synchronizer = null;

		if (synchronizeFiles) synchronizer = new J2OSynchroniser();
		
		for (int i=0; i<classes.size(); i++) {
			class2OWL(classes.get(i), synchronizer);
		}
		return finishTranslation(extensionOntologyFileIRI);
	}
	
	/**
	 * 
	 * @param parameters are to be expanded into a string in order to be logged
	 * @return the expanded string of parameters
	 */
	static String parametersToString(Object [] parameters) {
		ArrayList<Class> classes = (ArrayList<Class>)parameters[0];
		IRI backgroundOntologyIRI = (IRI)parameters[1];
		IRI extensionOntologyFileIRI = (IRI)parameters[2];
		IRI extensionOntologyIRI = (IRI) parameters[3];
		String reasonerName = (String)parameters[4];
		boolean synchronizeFiles = ((Boolean)parameters[5]).booleanValue();
		
		String s = "";
		if (!classes.isEmpty()) {
			s+="Classes = ";
			for (int i=0; i<classes.size(); i++) {
				s+=classes.get(i).getName()+", ";
			}
			s+="\n";
		}
		if (backgroundOntologyIRI!=null)
			s+="Background-Ontology IRI = "+backgroundOntologyIRI.toString()+"\n";
		if (extensionOntologyFileIRI!=null)
			s+="Extension-Ontology File IRI = "+extensionOntologyFileIRI.toString()+"\n";
		if (extensionOntologyIRI!=null)
			s+="Extension-Ontology IRI IRI = "+extensionOntologyIRI.toString()+"\n";
		if (reasonerName!=null) s+="Reasoner name = "+reasonerName+"\n";
		s+="SynchronizeFiles = "+synchronizeFiles+"\n";
		return Utilities.adjustPairs(s, "=");
	}
	
	static String getHelptext() {
		String text="The program can turn annotated compiled Java classes into an OWL ontology.\n";
		text+="The arguments to the program consist of filenames for Java .class-files,\n";
		text+="directorynames with Java .class-files and a number of key-value parameters.\n";
		text+="There can be any number of Java .class files and directories.\n";
		text+="The following key-value parameters should be provided:\n";
		
		text+="key = bgo\n";
		text+="The value is the filename for the background ontology.\n";
		text+="It can be omitted if there is no background ontology.\n";
		
		text+="key = exof (mandatory)\n";
		text+="The value is the filename where the newly created extension ontology is to be saved.\n";

		text+="key = exoi\n";
		text+="The value is the IRI for the newly created extension ontology.\n";
		text+="By default some reasonable name is created from the background ontology or from the user name.\n";

		text+="key = sync\n";
		text+="The value is true/false. If true, then synchronizer code is injected into the class files.\n";

		text+="key = debug\n";
		text+="The value is true/false. If true, then the system runs in debug mode. (default: true)\n";


		text+="key = reasoner\n";
		text+="The value is the name of the reasoner to be used.\n";
		text+="The following reasoners are available: "+J2OOntologyManager.getReasoners().toString()+".\n";
		text+="The default reasoner is "+defaultReasoner+"\n";

		text+="key = log\n";
		text+="The value 'all' causes all loggings to be printed, otherwise only error messages are printed.\n";

		return text;
	}
	
	/**
	 * The main-class is invoked to compile mapped Java classes to OWL.<BR>
	 * 
	 * @param args are the command line parameters.
	 * They are parsed and the specified translations are started by invoking
	 * {@link #compile(Object[])}.
	 * 
	 */
    public static void main(String[] args) {
    	// No arguments or a first argument of "help" prints the key descriptions instead of
    	// translating.
    	if (args.length == 0 || args[0].equals("help")) {
    		System.out.println(getHelptext());
    		return;
    	}
    	// COMPILE status, so translated classes are inserted into the ontology.
    	J2OManager m = new J2OManager("J2OManager", J2OManager.Status.COMPILE, true);
    	J2OCompiler compiler = m.getCompiler();

    	Object[] parameters = Utilities.parseParameters(args, postfixes, keys);
    	parameters = compiler.parseParameters(parameters);
    	if (!compiler.compile(parameters)) System.exit(1);
    	System.out.println("Translation succeeded");
	}
    
}
