/*
 * Builds one environment: a logger, an ontology manager, a class manager linked to it, a compiler,
 * and in RUN status an individual manager. Every instance registers itself in a static list and
 * takes a sequence number from a static counter, and finalize removes it from that list.
 */
package GalreFen;

import java.util.ArrayList;
import java.util.List;

/** The J2OManager manages a current GalreFen environment. Several environments can exist in parallel;
 * each of them is created and managed as a J2OManager.
 *
 */
public class J2OManager {
	
	/**
	 * Shared by all instances; each constructor adds to it and finalize removes from it.
	 */
	private static List<J2OManager> managers=new ArrayList<>();
	private String name;
	/**
	 * Only ever incremented, so numbers stay unique even after managers are removed.
	 */
	private static int globalCounter=0;
	private int localNumber;
	private J2OOntologyManager ontologyManager = null;
	private J2OClassManager classManager = null;
	private J2OIndividualManager indvidualManager = null;
	private J2OCompiler compiler = null;
	private Logging logger = null;
	
	public String getName() {return name;}
	public int getNumber() {return localNumber;}
	
	public J2OClassManager getClassManager() {return classManager;}
	void setClassManager(J2OClassManager clm) {classManager=clm;}
	public J2OCompiler getCompiler() {return compiler;}
	public J2OIndividualManager getIndvidualManager() {return indvidualManager;}
	public J2OOntologyManager getOntologyManager() {return ontologyManager;}
	public Logging getLogger() {return logger;}
	public static List<J2OManager> getManagers() {return managers;}
	
	public enum Status {COMPILE, RUN};
	private Status status;
	public Status getStatus() {return status;}
	public boolean statusCompile() {return status==Status.COMPILE;}
	public boolean statusRun() {return status==Status.RUN;}
	
	private boolean debugMode=false;
	// set debug mode, also for the logger
	public void setDebugMode(boolean flag) {
		debugMode=flag;
		logger.setDebugMode(flag);
	}
	// is the system in debug mode?
	public boolean isInDebugMode() {return debugMode;}
	
	public J2OManager(String name, Status status, boolean debugMode) {
		this.name = name;
		this.status = status;
		// Unlike setDebugMode, the constructor stores only this field and does not call
		// logger.setDebugMode.
		this.debugMode = debugMode;
		logger = new Logging(this);
		ontologyManager = new J2OOntologyManager(this);
		classManager = new J2OClassManager(this);
		ontologyManager.setClassManager(classManager);
		// Must come after status, logger and both managers are set, since the J2OCompiler
		// constructor reads them and sets it to insert into the ontology when status is COMPILE.
		compiler = new J2OCompiler(this);
		if (status == Status.RUN) indvidualManager = new J2OIndividualManager(this);
		localNumber=globalCounter;
		++globalCounter;
		managers.add(this);
	}
	
	/**
	 * Always uses RUN status, so an individual manager is always created here.
	 */
	public J2OManager(String name, boolean debugMode) {
		this.name = name;
		status = Status.RUN;
		this.debugMode = debugMode;
		logger = new Logging(this);
		ontologyManager = new J2OOntologyManager(this);
		classManager = new J2OClassManager(this);
		ontologyManager.setClassManager(classManager);
		compiler = new J2OCompiler(this);
		indvidualManager = new J2OIndividualManager(this);
		localNumber=globalCounter;
		++globalCounter;
		managers.add(this);
	}
	
	// remove manager on deconstruction
	@Override
	public void finalize () throws Throwable {
		super.finalize();
		managers.remove(this);
	}
	
}
