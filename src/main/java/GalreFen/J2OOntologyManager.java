package GalreFen;

import com.clarkparsia.pellet.owlapiv3.PelletReasonerFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.coode.owlapi.manchesterowlsyntax.ManchesterOWLSyntaxEditorParser;
import org.semanticweb.HermiT.Reasoner;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.expression.OWLEntityChecker;
import org.semanticweb.owlapi.expression.ParserException;
import org.semanticweb.owlapi.expression.ShortFormEntityChecker;
import org.semanticweb.owlapi.model.AddAxiom;
import org.semanticweb.owlapi.model.AddImport;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotationAssertionAxiom;
import org.semanticweb.owlapi.model.OWLAnnotationProperty;
import org.semanticweb.owlapi.model.OWLAnnotationSubject;
import org.semanticweb.owlapi.model.OWLAnnotationValue;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDatatype;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyChange;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.semanticweb.owlapi.model.OWLProperty;
import org.semanticweb.owlapi.model.OWLRuntimeException;
import org.semanticweb.owlapi.model.RemoveAxiom;
import org.semanticweb.owlapi.reasoner.ConsoleProgressMonitor;
import org.semanticweb.owlapi.reasoner.NodeSet;
import org.semanticweb.owlapi.reasoner.NullReasonerProgressMonitor;
import org.semanticweb.owlapi.reasoner.OWLReasoner;
import org.semanticweb.owlapi.reasoner.OWLReasonerConfiguration;
import org.semanticweb.owlapi.reasoner.OWLReasonerFactory;
import org.semanticweb.owlapi.reasoner.ReasonerProgressMonitor;
import org.semanticweb.owlapi.reasoner.SimpleConfiguration;
import org.semanticweb.owlapi.util.AutoIRIMapper;
import org.semanticweb.owlapi.util.BidirectionalShortFormProvider;
import org.semanticweb.owlapi.util.BidirectionalShortFormProviderAdapter;
import org.semanticweb.owlapi.util.OWLEntityRemover;
import org.semanticweb.owlapi.util.ShortFormProvider;
import org.semanticweb.owlapi.util.SimpleShortFormProvider;
import org.semanticweb.owlapi.vocab.OWL2Datatype;

import uk.ac.manchester.cs.factplusplus.owlapiv3.FaCTPlusPlusReasonerFactory;

/**
 * Manages Ontologies and Reasoners using the OWLAPI.
 * The JavaObject2OWL library makes use of one background ontology 
 * used only for reading and an extension ontology for read/write purposes.
 * Note that while reasoners operate on the entire ontology plus its import closure,
 * GalreFen uses only a single ontology file as extension of the background ontology.
 */
public class J2OOntologyManager {
    
    // The properties and access methods regarding the J2OManager.

    private J2OManager manager;
    private J2OClassManager classManager;

    /**
     * Must be called before synchroniseWithOWL, which reads this field. class2OWL fetches its
     * class manager from the J2OManager instead.
     */
    void setClassManager(J2OClassManager clm){
        classManager = clm;
    }
    
    /** 
     * Determines whether changes are applied immediately and the ontology
     * is checked to be consistent after each change.
     */
    private boolean debugMode = false;
    
     /**
     * Returns  manager.getName() + "_OntologyManager"
     * @return 
     */
    public String getName() {
        return manager.getName() + "_OntologyManager";
    }
    
    // ==== Ontology, reasoner, and related things ======
    
    /**
     * This is the OWLOntologyManager to manage the ontologies.
     * To facilitate use, its also available via getOWLOntologyManager().
     */
    final OWLOntologyManager ontologyManager = OWLManager.createOWLOntologyManager();
    
    /**
     * Get the OWLOntologyManager used in this J2OOntologyManager.
     * @return The OWLOntologyManager.
     */
    public OWLOntologyManager getOWLOntologyManager(){
         return ontologyManager;
    }

    /**
     * Factory for creating OWL entities (e.g., classes, properties).
     */
    static final OWLDataFactory dataFactory = OWLManager.getOWLDataFactory();
    
    /**
     * Maps Java datatypes to OWL datatypes.
     */
    static final Map<Class, OWLDatatype> toOWLDatatype = new HashMap<>();
    static {
        // Boxed and primitive classes share one datatype, so lookups by int.class and
        // Integer.class agree. char maps to xsd:unsignedShort, whose range 0 to 65535 matches Java
        // char. int maps to the unbounded xsd:integer.
        OWLDatatype dt;
        dt = dataFactory.getOWLDatatype(IRI.create("http://www.w3.org/2001/XMLSchema#byte"));
        toOWLDatatype.put(Byte.class, dt);
        toOWLDatatype.put(byte.class, dt);
        dt = dataFactory.getOWLDatatype(IRI.create("http://www.w3.org/2001/XMLSchema#short"));
        toOWLDatatype.put(Short.class, dt);
        toOWLDatatype.put(short.class, dt);
        dt = dataFactory.getOWLDatatype(IRI.create("http://www.w3.org/2001/XMLSchema#unsignedShort"));
        toOWLDatatype.put(Character.class, dt);
        toOWLDatatype.put(char.class, dt);
        dt = dataFactory.getIntegerOWLDatatype();
        toOWLDatatype.put(Integer.class, dt);
        toOWLDatatype.put(int.class, dt);
        dt = dataFactory.getOWLDatatype(IRI.create("http://www.w3.org/2001/XMLSchema#long"));
        toOWLDatatype.put(Long.class, dt);
        toOWLDatatype.put(long.class, dt);
        dt = dataFactory.getFloatOWLDatatype();
        toOWLDatatype.put(Float.class, dt);
        toOWLDatatype.put(float.class, dt);
        dt = dataFactory.getDoubleOWLDatatype();
        toOWLDatatype.put(Double.class, dt);
        toOWLDatatype.put(double.class, dt);
        dt = dataFactory.getBooleanOWLDatatype();
        toOWLDatatype.put(Boolean.class, dt);
        toOWLDatatype.put(boolean.class, dt);
        dt = dataFactory.getOWLDatatype(IRI.create("http://www.w3.org/2001/XMLSchema#string"));
        toOWLDatatype.put(String.class, dt);
    }
    
    private static String datatypeMappingString(String prefix){
            String s = "";
            // HashMap iteration order is unspecified, so the order of the lines can vary.
            for(Map.Entry entry : toOWLDatatype.entrySet())
                    s += prefix + ((Class)entry.getKey()).getSimpleName() + 
                                 " -> " + entry.getValue().toString() + "\n";
            return Utilities.adjustPairs(s,"->");
    }

    /**
     *  Property to link from an owl-class name to its java-class name.
     */
    private OWLAnnotationProperty classAnnotationProperty = null;

    /**
     *  Property to link from an owl-property name to its 
     *  java-method (property) name.
     */
    private OWLAnnotationProperty
                         methodAnnotationProperty = null;
    
    /**
     * Annotation property to link java-classes and java-enums to an ontology.
     */
    private OWLAnnotationProperty
                         classesAnnotationProperty = null;
    
    /**
     * To handle log entries.
     */
    private Logging logger;
    
    String changeAxiomsString(){
        String s = "";
        for (OWLOntologyChange changeAxiom : changeAxioms) {
            s += changeAxiom.toString() +"\n";
        }
        return s;
    }

    /**
     * Constructor
     * Takes the debug mode and the Logging object from the J2OManager.
     * Logging is installed afterwards.
     * @param manager
     */
    J2OOntologyManager(J2OManager manager){
        // The installation is logged last, so getName(), which reads manager, already works.
        this.manager = manager;
        debugMode = manager.isInDebugMode();
        logger = manager.getLogger();
        logger.installation(this);
    }
    
    /**
     * The background ontology, read from file, plays the role of a background knowledge.
     * It is used only for reading.
     */
    private OWLOntology backgroundOntology = null;
    
    /**
     * The ontology to which the generated OWL items are added.
     */
    private OWLOntology extensionOntology = null;
    
    /**
     * The ontology-IRI of the extension ontology. Used to construct item IRIs. 
     * An item IRI is this string plus '#' plus the item name. 
     */
    private String extensionOntologyIRI = "";
    
    /**
     * To remove individuals including references to them.
     */
    private OWLEntityRemover remover = null;
    
    /**
     * To map OWL entities to their short names and back.
     */
    private BidirectionalShortFormProvider bidiShortFormProvider = null;
    
    /**
     * To parse OWL class expressions.
     */
    private OWLEntityChecker entityChecker = null;
 
    /**
     * Access to the background ontology.
     * @return the background ontology.
     */
    public OWLOntology getBackgroundOntology(){
            return backgroundOntology;
    }
    
    /**
     * Access to the extension ontology.
     * @return the extension ontology
     */
    public OWLOntology getExtensionOntology(){
            return extensionOntology;
    }

    /**
     * Gets the OWL document IRI of the extension ontology.
     * @return   extensionOntology.getOntologyID().getDefaultDocumentIRI()
     * or null (if undefined).
     */
    IRI getExtensionOntologyIRI(){ 
        if(extensionOntology != null)
            return extensionOntology.getOntologyID().getDefaultDocumentIRI();
        else
            return null;
    }
    
    /**
     * Gets the OWL document IRI of the background ontology.
     * @return   backgroundOntology.getOntologyID().getDefaultDocumentIRI()
     * or null (if undefined).
     */

    IRI getBackgroundOntologyIRI(){ 
        if(backgroundOntology != null)
            return backgroundOntology.getOntologyID().getDefaultDocumentIRI();
        else
            return null;
    }
    
    
    /**
     * Adds an IRI mapper to the ontology manager.
     * This mapper selects localized versions of ontology files, 
     * for example for importing an ontology. 
     * @param iriMapper AutoIRIMapper to be added
     */
    public void addIRIMapper(AutoIRIMapper iriMapper){
        ontologyManager.addIRIMapper(iriMapper);
        logger.installation(iriMapper);
     }
    
    /**
     * Loads an OWL file into the ontology manager for either the extension 
     * or the background.
     * Installs Reasoner for the extension ontology, setting default values.
     * @param iri
     * @param background true if the ontology becomes the background ontology
     * @return the loaded ontology or null
     */
    public OWLOntology loadOntology(IRI iri, boolean background)
    {
        // The old ontology of this role is removed before loading. If the load then fails, the
        // role is left empty. Pending changes target the old extension ontology, so they are
        // discarded with it, as in createExtensionOntology.
        if (!background) changeAxioms.clear();
        unloadOntology(background);
        // Let the owlapi load an ontology and all its imports from the iri.
        OWLOntology ontology = null;
        try{
            ontology = ontologyManager.loadOntologyFromOntologyDocument(iri);
        }
        catch (OWLOntologyCreationException ex) {
             logger.error("OntologyCreationException",Logging.Origin.USAGE, iri, ex);
             return null;
        }
        
        if(background){
            backgroundOntology = ontology;
        }
        else{
            // Set up the extension ontology to add Java objects to and all that follows from this.
            extensionOntology = ontology;
            // The remover, the annotation properties and the reasoner are rebuilt only for the
            // extension ontology; loading a background ontology keeps them.
            remover = new OWLEntityRemover(ontologyManager, 
                            extensionOntology.getImportsClosure());
            // Item IRIs and the three annotation properties derive from this string. For example,
            // document IRI "<base>" gives "<base>#Java-Class".
            extensionOntologyIRI = ontology.getOntologyID().getDefaultDocumentIRI().toString();

            classAnnotationProperty = dataFactory.getOWLAnnotationProperty(
                    IRI.create(extensionOntologyIRI +"#Java-Class"));
            methodAnnotationProperty = dataFactory.getOWLAnnotationProperty(
                    IRI.create(extensionOntologyIRI +"#Java-Method"));
            classesAnnotationProperty = dataFactory.getOWLAnnotationProperty(
                    IRI.create(extensionOntologyIRI +"#Java-Classes"));
            
            // Load the default reasoner for this ontology.
            loadReasoner(); 
       }

        // Install a ShortFormProvider with a short form dictionary,
        // used for getting names of OWL-Entities.
        // This short form dictionary is updated when the underlying ontology
        // is changed
        if (bidiShortFormProvider != null)
            bidiShortFormProvider.dispose();
        // This is the set of ontologies the Entity dictionary should get
        // its data from: the extension ontology's, once there is one.
        Set<OWLOntology> importsClosure = (extensionOntology != null ? extensionOntology : ontology).getImportsClosure();
        // We use a simple short form provider to specify how to generate
        // short names for entities.
        ShortFormProvider shortFormProvider = new SimpleShortFormProvider();
        // The provider and entity checker follow the extension ontology, or the background ontology
        // while there is no extension. Disposing the old provider above detaches it from the
        // manager's change events.
        bidiShortFormProvider = new BidirectionalShortFormProviderAdapter(ontologyManager, 
                importsClosure, shortFormProvider);
        // Now create the entity checker which performs the lookup on
        // entity names when parsing class expressions.
        entityChecker = new ShortFormEntityChecker(bidiShortFormProvider);

        // Log the installation.
        logger.info("Ontology installed", ontology);
        return ontology;
    }
    
    /**
     * Loads an OWL file into the ontology manager as background ontology.
     * @param name   String representing either an IRI or a filename
     * @return the loaded ontology or null
     */
    public OWLOntology loadBackgroundOntology(String name){
        if(name == null || name.isEmpty()) return null;
        // Only the prefixes "http:", "https:" and "file:" are read as IRIs. Any other name is
        // taken as a file path and turned into an absolute file IRI.
        IRI iri = (name.startsWith("http:") || name.startsWith("https:") || name.startsWith("file:")) ? 
                IRI.create(name) : IRI.create(new File(name));
        return loadOntology(iri, true);
    }

    /**
     * Loads an OWL file into the ontology manager. and sets it as the extension ontology.
     * Installs Reasoner for the extension ontology, setting default values.
     * @param name   String representing either an IRI or a filename
     * @return the loaded ontology or null
     */
    public OWLOntology loadExtensionOntology(String name){
        if(name == null || name.isEmpty()) return null;
        IRI iri = (name.startsWith("http:") || name.startsWith("https:") || name.startsWith("file:")) ? 
                IRI.create(name) : IRI.create(new File(name)) ;
        return loadOntology(iri,false);
    }
    

   void unloadOntology(boolean background){
       // Only the ontology of the requested role is removed. The reasoner, remover and short form
       // provider are left as they are.
       if(background && backgroundOntology != null){
            ontologyManager.removeOntology(backgroundOntology);
            logger.info("Ontology removed", backgroundOntology);
            backgroundOntology = null;
        }
        if (!background && extensionOntology != null){
            ontologyManager.removeOntology(extensionOntology);
            logger.info("Ontology removed", extensionOntology);
            extensionOntology = null;
        }
   } 
    
    /**
     * Creates a new extension ontology and adjusts the GalreFen
     * managers.
     * @param importBO boolean, true if the background ontology is to be
     * imported by an import declaration; otherwise the new ontology
     * is initialised with the axioms of the background ontology, if there is one.
     * @param iri IRI, The IRI for the new extension ontology.
     * @return the new extension ontology or null
     */
    OWLOntology createExtensionOntology(boolean importBO, IRI iri)
    {
        // If there is a current extension ontology, close it before making
        // the new ontology.
        if (extensionOntology != null) unloadOntology(false);
        // Pending changes target the old extension ontology, so they are discarded rather than
        // applied.
        changeAxioms.clear();
        extensionOntology = null;
        // Now build the ontology
        try {
            if(importBO) {
                // If there is a background ontology, import it into the
                // new extension ontology.
                extensionOntology = ontologyManager.createOntology(iri);
                if(backgroundOntology != null){
                    // The import is applied at once, so the imports closure read below already
                    // includes the background ontology.
                    changeAxioms.add(new AddImport(
                            extensionOntology, 
                            dataFactory.getOWLImportsDeclaration(
                                    getBackgroundOntologyIRI())));
                    ontologyManager.applyChanges(changeAxioms);
                    changeAxioms.clear();
                }
            }
            else{
                // Make a new ontology initialised with the axioms
                // of the background ontology.
                Set<OWLOntology> imported = new HashSet<>();
                if(backgroundOntology != null) imported.add(backgroundOntology);
                // This createOntology variant copies the axioms of the given ontologies into the
                // new one. No import is created, so the background ontology is not in the closure.
                extensionOntology = ontologyManager.createOntology(iri, imported);

            }
        }
        catch (OWLOntologyCreationException ex) {
             logger.error("OntologyCreationException",Logging.Origin.USAGE, iri);
             return null;
        }

        // Get the entity short form dictionaries for the new ontology.
        Set<OWLOntology> importsClosure = extensionOntology.getImportsClosure();
        // We use a simple short form provider to specify how to generate
        // short names for entities.

        ShortFormProvider shortFormProvider = new SimpleShortFormProvider();
        if (bidiShortFormProvider != null) bidiShortFormProvider.dispose();
        // Set up bidiShortFormProvider and the new entity checker:
        bidiShortFormProvider = new BidirectionalShortFormProviderAdapter(ontologyManager, 
                importsClosure, shortFormProvider);
        entityChecker = new ShortFormEntityChecker(bidiShortFormProvider);
        extensionOntologyIRI = extensionOntology.getOntologyID().getDefaultDocumentIRI().toString();

        // Now we can determine the item IRIs.
        classAnnotationProperty = dataFactory.getOWLAnnotationProperty(
                IRI.create(extensionOntologyIRI + "#Java-Class"));
        methodAnnotationProperty = dataFactory.getOWLAnnotationProperty(
                IRI.create(extensionOntologyIRI + "#Java-Method"));
        classesAnnotationProperty = dataFactory.getOWLAnnotationProperty(
                IRI.create(extensionOntologyIRI + "#Java-Classes"));
        
        // The entity remover works on the extension ontology
        // plus all the ontologies it imports.
        remover = new OWLEntityRemover(ontologyManager, 
                extensionOntology.getImportsClosure());
        
        // Load the default reasoner for this ontology.
        loadReasoner();
        
        // Log the installation.
        logger.info("Ontology installed", extensionOntology);
        return extensionOntology;
    }
    
    /**
     * Saves the extension ontology after applying any changes.
     * Saving occurs in the format of the loaded ontology
     * under the given ontology document IRI.
     * @param  ontologyIRI IRI under which the ontology is to be saved
     * @return true if the operation is successful
     */
    public boolean saveExtensionOntology(IRI ontologyIRI){
        if(extensionOntology == null){
            logger.error("Extension Ontology undefined.", Logging.Origin.USAGE);
            return false;
        }
        // Queued changes are applied first so that they are part of the saved file.
        applyChanges(true);
        try{
            ontologyManager.saveOntology(extensionOntology, ontologyIRI);
            logger.info("Ontology saved",extensionOntology.toString() +
                " to file " + ontologyIRI.toString());
            return true;
        }
        catch (OWLOntologyStorageException ex){
            logger.error("OntologyStorageException", Logging.Origin.USAGE, ex);
            return false;
        }
    }    
    
    /**
     * Saves the extension ontology after applying any changes.
     * @param filename String to be converted into the IRI under which the 
     * ontology is to be saved. If null or empty, the ontology is saved
     * under its existing document IRI.
     * @return true if it is being saved
     */
    public boolean saveExtensionOntology(String filename){
        if(extensionOntology == null){
            logger.error("Extension Ontology undefined.", Logging.Origin.USAGE);
            return false;
        }
        applyChanges(true);
        try{
            // A null or empty name saves under the ontology's current document IRI.
            if(filename != null && !filename.isEmpty()){
                ontologyManager.saveOntology(extensionOntology,
                            IRI.create(new File(filename)));
                logger.info("Ontology saved", 
                        extensionOntology.toString() + 
                        "into file " +
                        filename);
            }
            else{
                ontologyManager.saveOntology(extensionOntology);
                logger.info(Level.INFO, "Ontology saved", extensionOntology);
            }
            return true;
        }
        catch (OWLOntologyStorageException ex){
            logger.error("OntologyStorageException", Logging.Origin.USAGE, ex);
            return false;
        }
    }
    
    
    /**
     * Saves the extension ontology after applying any changes.
     * @return true if it is being saved
    */
    public boolean saveExtensionOntology(){
        if(extensionOntology == null){
            logger.error("Extension Ontology undefined.", Logging.Origin.USAGE);
            return false;
        }
        applyChanges(true);
        try{
            ontologyManager.saveOntology(extensionOntology);
            logger.info("Ontology saved", extensionOntology);
            return true;
        }
        catch (OWLOntologyStorageException ex){
            logger.error("OntologyStorageException", Logging.Origin.USAGE, ex);
            return false;
        }
    }    
    
    /**
     * Make an IRI for an item in the extension ontology.
     * @param name String
     * @return IRI
     */
    IRI createItemIRI(String name){
        // For example, name "Person" gives "<extension IRI>#Person".
        assert extensionOntology != null :
                "The extension ontology must be defined";
        // The ontologyIRI plus # plus the string.
        return IRI.create(extensionOntologyIRI+"#"+name);
    }
    

    /**
     * Removes an individual from the extension ontology and from 
     * all the ontologies it imports,
     * by removing all uses in property assertions and declarations.
     * @param individual OWLIndividual to be removed.
     */
    public void removeIndividual(OWLNamedIndividual individual) {
        synchronized(changeAxioms){
            logger.info("OWLIndividual removed", individual);
            // Pending changes are applied first, so that axioms still queued for this individual
            // are in the ontology and get found by the remover.
            applyChanges(true);
            // The remover collects RemoveAxiom changes for every ontology in the closure it was
            // built on. When the background ontology is imported, this includes background axioms
            // that mention the individual.
            individual.accept(remover);
            // The removals are only queued here. They take effect at the next applyChanges.
            changeAxioms.addAll(remover.getChanges());
            // Resetting clears the collected changes, so the next removal does not repeat them.
            remover.reset();
        }
    }
    
    /**
     * Removes all individuals that belong to an OWLClass.
     * @param ocl OWLClass for which all individuals are to be removed
     */
    public void removeAllIndividuals(OWLClass ocl){
        synchronized(changeAxioms){
            logger.info("OWLIndividuals removed from class", ocl);
            applyChanges(true);
            reasoner.flush();
            NodeSet<OWLNamedIndividual> individuals = null;
            try{
                // false asks for all instances, not just direct ones, so individuals of subclasses
                // are removed as well.
                individuals = reasoner.getInstances(ocl, false);
            } catch (OWLRuntimeException ex){
                logger.error("Reasoner error", Logging.Origin.REASONER, ocl, ex);
                // On a reasoner error nothing is queued for removal.
                return;
            }
            for (OWLNamedIndividual ind : individuals.getFlattened()) {
                ind.accept(remover);
            }
            changeAxioms.addAll(remover.getChanges());
            remover.reset();
        }
    }


    
    /**
     * Finds an OWLDataProperty in the extension ontology by
     * fragment of its IRI, regardless its domain.
     * @param name String, the fragment of the IRI of the property
     * @return the first matching OWLDataProperty or null if there is none
     */
    public OWLDataProperty getFirstOWLDataProperty(String name){
        // true includes the imports closure. When several properties share the fragment, the one
        // returned depends on set iteration order.
        for( OWLDataProperty property  : 
                extensionOntology.getDataPropertiesInSignature(true))
            if(property.getIRI().getFragment().equals(name)) return property;
            return null;
    }
    
    /**
     * Finds an OWLObjectProperty in the extension ontology by
     * fragment of its IRI, regardless its domain.
     * @param name String, the fragment of the IRI of the property
     * @return the first matching OWLObjectProperty or null if there is none
     */
    public OWLObjectProperty getFirstOWLObjectProperty(String name){
        // true includes the imports closure. Among several matches, set iteration order decides
        // which is returned.
        for( OWLObjectProperty property  : 
                extensionOntology.getObjectPropertiesInSignature(true))
            if(property.getIRI().getFragment().equals(name)) 
                return property;
        return null;
    }
    
    /**
     * Finds all OWLDataProperties with given fragment of the IRI in
     * extension ontology or imported background ontology.
     * @param name String
     * @param background boolean, true if the preferred source is the background ontology.
     * @return the set of OWLDataProperties
     */
    Set<OWLDataProperty> getOWLDataProperties(String name, boolean background) {
        synchronized(changeAxioms){
            // applyChanges(false) makes queued declarations visible without a consistency check.
            applyChanges(false);
            OWLOntology ontology = null;
            if(background && backgroundOntology != null)
                ontology = backgroundOntology;
            if(!background && extensionOntology != null)
                ontology = extensionOntology;
            // With background true but no background ontology, ontology stays null and the
            // assertion fires even if an extension ontology exists.
            assert ontology != null : "No ontology is defined yet";
            Set<OWLDataProperty> properties = new HashSet<>();
            // Each ontology in the closure is probed in its own namespace. For example, name "age"
            // in ontology "<O>" is looked up as "<O>#age", so the same fragment under another
            // namespace is not found.
            for (OWLOntology ont : 
                    ontology.getImportsClosure()){
                IRI iri = IRI.create(
                        ont.getOntologyID().getDefaultDocumentIRI().toString()+
                        "#" + name);
                for (OWLEntity entity : ont.getEntitiesInSignature(iri, false))
                    if(entity.isOWLDataProperty())
                        properties.add(entity.asOWLDataProperty());
            }
            return properties;
        }
    }
    
   /**
     * Finds all OWLObjectProperties with given fragment of the IRI in
     * extension ontology or imported background ontology.
     * @param name String
     * @param background boolean, true if the preferred source is the background ontology.
     * @return the set of OWLObjectProperties
     */
    Set<OWLObjectProperty> getOWLObjectProperties(String name, boolean background) {
        synchronized(changeAxioms){
            applyChanges(false);
            OWLOntology ontology = null;
            if(background && backgroundOntology != null)
                ontology = backgroundOntology;
            if(!background && extensionOntology != null)
                ontology = extensionOntology;
            assert ontology != null : "No ontology is defined yet";
            Set<OWLObjectProperty> properties = new HashSet<>();
            for (OWLOntology ont : 
                    ontology.getImportsClosure()){
                IRI iri = IRI.create(
                        ont.getOntologyID().getDefaultDocumentIRI().toString()+
                        "#" + name);
                for (OWLEntity entity : ont.getEntitiesInSignature(iri, false))
                    if(entity.isOWLObjectProperty())
                        properties.add(entity.asOWLObjectProperty());
            }
            return properties;
        }
    }
       
 
    /**
     * Retrieves an OWLObjectProperty or OWLDataProperty with given name from
     * the first non-null ontology in the list (extension first).
     * If name not encountered, 
     * then a new property of the requested kind is generated.
     * A new property is not checked whether it is defined properly w.r.t. domain etc.
     * @param name String, the fragment of the property
     * @param isDataProperty true if the property it supposed to be a data property
     * @return the adequate OWLProperty
     */
    OWLProperty makeOWLProperty(String name, boolean isDataProperty){
        // Search the extension
        OWLOntology ontology = extensionOntology;
        // The extension ontology is preferred. The background ontology is searched only when there
        // is no extension ontology, yet createItemIRI below still requires one.
        if(ontology == null) ontology = backgroundOntology;
        assert ontology != null : "No ontology defined yet.";
        for (OWLProperty property :
                isDataProperty ? ontology.getDataPropertiesInSignature(true) :
                        ontology.getObjectPropertiesInSignature(true))
            if(property.getIRI().getFragment().equals(name))
                return property;
        // Make the proptery if not found.
        IRI iri = createItemIRI(name);
        // A newly made property is neither declared nor added here; it enters the ontology only
        // through axioms that use it. Its IRI is always in the extension namespace, e.g.
        // "<extension IRI>#age".
        return isDataProperty ? (OWLProperty)dataFactory.getOWLDataProperty(iri) : 
                                (OWLProperty)dataFactory.getOWLObjectProperty(iri);
    }    


    /**
     * makeOWLProperty for the property derived for a map key. A property the ontology does not
     * hold yet is declared, so that a reasoner that has already loaded the ontology accepts
     * assertions with it.
     * @param name String, the fragment of the IRI of the property
     * @param isDataProperty boolean
     * @return OWLProperty
     */
    OWLProperty makeOWLKeyProperty(String name, boolean isDataProperty){
        OWLProperty property = makeOWLProperty(name, isDataProperty);
        if(!extensionOntology.containsEntityInSignature(property, true))
            addOWLAxiom(dataFactory.getOWLDeclarationAxiom(property));
        return property;
    }

    /**
     * Retrieves all the OWLDataProperties in the extension ontology
     * that start with a given prefix.
     * @param prefix String, the prefix of the property
     * @return ArrayList<OWLDataProperty>
     */
    ArrayList<OWLDataProperty> findOWLDataProperties(String prefix){
        ArrayList<OWLDataProperty> properties = new ArrayList<>();
        for( OWLDataProperty property  : 
                extensionOntology.getDataPropertiesInSignature(true))
            if(property.getIRI().getFragment().startsWith(prefix))
                properties.add(property);
        return properties;        
    }
   
    /**
     * Retrieves all the OWLObjectProperties in the extension ontology
     * that start with a given prefix.
     * @param prefix String, the prefix of the property
     * @return ArrayList<OWLObjectProperty>
     */
    ArrayList<OWLObjectProperty> findOWLObjectProperties(String prefix){
        ArrayList<OWLObjectProperty> properties = new ArrayList<>();
        for( OWLObjectProperty property  : 
                extensionOntology.getObjectPropertiesInSignature(true))
            if(property.getIRI().getFragment().startsWith(prefix))
                properties.add(property);
        return properties;        
    }
   
    /**
     * Determines whether a property originates from the background ontology.
     * The result is false if the background ontology is undefined.
     * @param property OWLProperty to be tested
     * @return  true, if it comes from the background ontology, else false
     */
    boolean propertyIsFromBackground(OWLProperty property){
        if(backgroundOntology == null) return false;
        assert extensionOntology != null: "No extension ntology defined yet.";
        // Any property outside the extension namespace counts as coming from the background,
        // including properties from other imported ontologies.
        return !property.getIRI().getStart().equals(
                extensionOntology.getOntologyID().getDefaultDocumentIRI()+"#");
    }
    
    /**
     * Gets the OWLClasses for a given name in the imports
     * closure of the extension ontology.
     * @param name String 
     * @return ArrayList<OWLClass>
     */
    public ArrayList<OWLClass> getOWLClasses(String name){
        synchronized(changeAxioms){
            applyChanges(false);
            // Unlike getOWLIndividuals, this prefers the extension ontology and falls back to the
            // background ontology.
            OWLOntology ontology = extensionOntology != null ? 
                    extensionOntology :backgroundOntology;
            assert ontology != null : "No ontology is defined yet";
            ArrayList<OWLClass> classes = new ArrayList<>();
            for (OWLOntology ont : 
                    ontology.getImportsClosure()){
                IRI iri = IRI.create(
                        ont.getOntologyID().getDefaultDocumentIRI().toString()+
                        "#" + name);
                for (OWLEntity entity : ont.getEntitiesInSignature(iri, false))
                    if(entity.isOWLClass())
                        classes.add(entity.asOWLClass());
            }
            return classes;
        }
    }    
    
   /**
     * Finds all OWLNamedIndividuals with given fragment of the IRI in
     * extension ontology or imported background ontology.
     * @param name String
     * @param background boolean, true if the preferred source is the background ontology.
     * @return the set of OWLNamedIndividuals
     */
    Set<OWLNamedIndividual> getOWLIndividuals(String name, boolean background) {
        synchronized(changeAxioms){
            applyChanges(false);
            OWLOntology ontology = null;
            if(background && backgroundOntology != null)
                ontology = backgroundOntology;
            if(!background && extensionOntology != null)
                ontology = extensionOntology;
            assert ontology != null : "No ontology is defined yet";
            Set<OWLNamedIndividual> individuals = new HashSet<>();
            for (OWLOntology ont : 
                    ontology.getImportsClosure()){
                IRI iri = IRI.create(
                        ont.getOntologyID().getDefaultDocumentIRI().toString()+
                        "#" + name);
                for (OWLEntity entity : ont.getEntitiesInSignature(iri, false))
                    if(entity.isOWLNamedIndividual())
                        individuals.add(entity.asOWLNamedIndividual());
            }
            return individuals;
        }
    }
    
    /**
     * The reasoner for questions with respect to the extension ontology.
     */
    private OWLReasoner reasoner = null;

    /**
     * Name of the selected reasoner.
     */
    private String reasonerName = "HermiT"; // Default 
    
    /**
     * Reasoner options.
     */
    private boolean buffering = true;
    private boolean monitorProgress = false;
    /**
     * In milliseconds: 10000 is 10 seconds.
     */
    private int timeout = 10000;

    /**
     * Get supported reasoners.
     * @return set of reasoner names 
     */
    public static Set<String> getReasoners(){
        Set<String> reasoners = new HashSet<>();
        // These must match the exact, case-sensitive names that loadReasoner compares.
        reasoners.add("HermiT");
        reasoners.add("Pellet");
        reasoners.add("FaCT++");
        return reasoners;
    }
    
    /**
     * Sets the reasoner as well as its options.  
     * The reasoner is loaded only if there is an extension ontology.
     * If reasonerName is not recognized a null pointer is returned.
     * @param reasonerName, default HermiT
     * @param buffering boolean, default true
     * @param monitorProgress boolean, default false
     * @param timeout in milliseconds, default 10000
     * @return the selected reasoner or null.
     */
    public OWLReasoner setReasoner(
                    String reasonerName,
                    boolean buffering, 
                    boolean monitorProgress,
                    int timeout){
        // The options are kept and reused each time a reasoner is loaded for a new extension
        // ontology.
        this.reasonerName = reasonerName;
        this.buffering = buffering;
        this.monitorProgress = monitorProgress;
        this.timeout = timeout;
        return extensionOntology != null ? loadReasoner() : null;
    }
    
    /**
     * Loads the reasoner with the currently installed extensionOntology,
     * disposing of any previous reasoner.
     * The configuration is built from the current reasoner options.
     * @return The reasoner or a null pointer if the reasoner name is
     * undefined or not recognized.
     */
    private OWLReasoner loadReasoner(){
        if(reasonerName == null) return null;
        // The old reasoner is disposed first, so its resources are released before a new one is
        // built.
        if (reasoner != null){
            logger.info("Reasoner unloaded", reasoner);
            reasoner.dispose();
            reasoner = null;
        }

        ReasonerProgressMonitor monitor = monitorProgress ? 
                new ConsoleProgressMonitor() : new NullReasonerProgressMonitor();
        OWLReasonerConfiguration config =new 
                            SimpleConfiguration(monitor, timeout);

        // An unrecognised name leaves reasoner null. The query methods call the reasoner without a
        // null check.
        if(reasonerName.equals("HermiT")){
            OWLReasonerFactory reasonerFactory = new Reasoner.ReasonerFactory();
            // A buffering reasoner sees ontology changes only after flush(). This is why every
            // query method flushes after applying the queued changes.
            reasoner = 
                    buffering ? reasonerFactory.createReasoner(extensionOntology, config) :
                     reasonerFactory.createNonBufferingReasoner(extensionOntology, config);
        }
        if(reasonerName.equals("Pellet")){
            OWLReasonerFactory reasonerFactory = new PelletReasonerFactory();
            reasoner = 
                    buffering ? reasonerFactory.createReasoner(extensionOntology, config) :
                     reasonerFactory.createNonBufferingReasoner(extensionOntology, config);
        }
        if(reasonerName.equals("FaCT++")){
            OWLReasonerFactory reasonerFactory = new FaCTPlusPlusReasonerFactory();
            reasoner = 
                    buffering ? reasonerFactory.createReasoner(extensionOntology, config) :
                     reasonerFactory.createNonBufferingReasoner(extensionOntology, config);
        }
        if(reasoner != null)
            logger.info("Reasoner loaded", reasoner);
        return reasoner;
    }

    /**
     * Returns the set of all named superclasses of an OWLClass.
     * @param ocl OWLClass
     * @param direct boolean
     * @return Set<OWLClass>
     */
    Set<OWLClass> getSuperclasses(OWLClass ocl, boolean direct){
        synchronized(changeAxioms){
            applyChanges(true);
            // The reasoner may be buffering. flush() makes it see the changes just applied;
            // without it the answer would reflect the ontology as of the last flush.
            reasoner.flush();
            Set<OWLClass> superclasses = null;
            try{
                superclasses = reasoner.getSuperClasses(ocl, direct).getFlattened();
            } catch (OWLRuntimeException ex){
                logger.error("Reasoner error", Logging.Origin.REASONER, ocl, ex);
            }
            return superclasses;
        }
    }
    

    
    /**
     * Returns the set of all named OWLClasses of an OWLNamedIndividual.
     * @param individual OWLNamedIndividual
     * @return Set<OWLClass>
     */
    public Set<OWLClass> getOWLClasses(OWLNamedIndividual individual){
        synchronized(changeAxioms){
            applyChanges(true);
            reasoner.flush();
            Set<OWLClass> owlclasses = null;
            try{
                // true restricts the result to the most specific named classes.
                owlclasses = reasoner.getTypes(individual, true).getFlattened();
            } catch (OWLRuntimeException ex){
                logger.error("Reasoner error", Logging.Origin.REASONER, individual, ex);
            }
            return owlclasses;
        }
    }

    /**
     * Returns the set of all individuals of an OWLClassExpression.
     * @param cle OWLClassExpression
     * @return Set<OWLIdividual>
     */
    public Set<OWLNamedIndividual>  getInstances (OWLClassExpression cle){
        synchronized(changeAxioms){
            applyChanges(true);
            reasoner.flush();
            Set<OWLNamedIndividual> individuals = null;
            try{
                individuals = reasoner.getInstances(cle, false).getFlattened();
            } catch (OWLRuntimeException ex){
                logger.error("Reasoner error", Logging.Origin.REASONER, cle, ex);
            }
            return individuals;
        }
    }

    /**
     * Returns the set of all individuals of a class expression given
     * as string in the Manchester OWL syntax.
     * @param cles class expression as string
     * @return Set<OWLNamedIndividual> or null
     * @throws ParserException
     */
    public Set<OWLNamedIndividual>  getInstances (
            String cles) throws ParserException{
        // Parsed before taking the lock. A ParserException propagates to the caller and leaves the
        // queue untouched.
        OWLClassExpression cle = parseClassExpression(cles);
        synchronized(changeAxioms){
            applyChanges(true);
            reasoner.flush();
            NodeSet<OWLNamedIndividual> indnode = null;
            try{
                // Any Throwable from the reasoner is logged, and the method then returns null.
                indnode = reasoner.getInstances(cle, false);
            } catch (Throwable ex){
                logger.error("Reasoner error", Logging.Origin.REASONER, cle, ex);
            }
            return indnode != null ? indnode.getFlattened() : null;
        }
    }

    /**
     * Parses a string to an OWLClassExpression using the ManchesterOWLSyntaxEditorParser.
     * It hard-codes the settings of the parser, though.
     * @param classExpressionString A string containing a class expression in the Manchester OWL syntax
     * @return an OWLClassExpression object
     * @throws ParserException
     */
    public OWLClassExpression parseClassExpression(
                String classExpressionString) throws ParserException {
		// A new parser per call, because the expression is passed to its constructor.
		ManchesterOWLSyntaxEditorParser parser = 
                        new ManchesterOWLSyntaxEditorParser(dataFactory, 
                                                            classExpressionString);
		parser.setDefaultOntology(extensionOntology);
		// Names resolve by short form over the imports closure of the ontology loaded last, e.g.
		// "Person and hasPet some Dog".
		parser.setOWLEntityChecker(entityChecker);
		return parser.parseClassExpression();
    }

    /**
     * Returns true if the ontology is consistent.
     * @return true/false
     */
    public boolean isConsistent(){
        synchronized(changeAxioms){
            // No check inside applyChanges, since this method checks consistency itself right
            // after.
            applyChanges(false);
            reasoner.flush();
            boolean consistent = false;
            try{
                // A reasoner error also yields false, so it cannot be told apart from an
                // inconsistent ontology.
                consistent = reasoner.isConsistent();
            } catch (OWLRuntimeException ex){
                logger.error("Reasoner error", Logging.Origin.REASONER, ex);
            }
            return consistent;
        }
    }
    
    // ==== Maps Java objects to OWL literals and vice versa.
    
    /**
     * Maps an object with Java type Boolean, Byte, Short, Int, 
     * Long, Float, Double, or String 
     * to an OWL data literal.
     * @param object An object containing one of these data types
     * @return An OWLLiteral with the value for the object and
     * the appropriate OWL datatype, or null if the object does not match
     * one of the above data types.
     */
    static OWLLiteral object2Literal(Object object){
        // Integer goes through the int overload and becomes xsd:integer. Byte, Short and Long are
        // built from their lexical form with an explicit datatype, e.g. Long 42 gives
        // "42"^^xsd:long. Character and every other type give null.
        if(object instanceof String)
            return dataFactory.getOWLLiteral((String)object);
        if(object instanceof Number){
            if(object instanceof Byte)
                return dataFactory.getOWLLiteral(object.toString(),OWL2Datatype.XSD_BYTE);
            if(object instanceof Short)
                return dataFactory.getOWLLiteral(object.toString(),OWL2Datatype.XSD_SHORT);
            if(object instanceof Integer)
                return dataFactory.getOWLLiteral(((Integer)object).intValue());
            if(object instanceof Long)
                return dataFactory.getOWLLiteral(object.toString(),OWL2Datatype.XSD_LONG);
            if(object instanceof Float)
                 return dataFactory.getOWLLiteral(((Float)object).floatValue());
            if(object instanceof Double)
                return dataFactory.getOWLLiteral(((Double)object).doubleValue());
        }
       if (object instanceof Boolean)
            return dataFactory.getOWLLiteral(((Boolean)object).booleanValue());
       return null;
    }
     
    /**
     * Gets all OWLLiterals that follow from an input that can be an OWL-Datatype or a Collection or an Array.
     * @param object Object input
     * @param literals Collection<OWLLiteral> to be filled with the literals
     * @return true is it all works out, false if there is an unmappable item.
     */
    boolean objects2Literals(
            Object object, 
            final Collection<OWLLiteral> literals){
        return Utilities.map(object, new Function (){
            public boolean apply(Object o){
                OWLLiteral literal = object2Literal(o);
                if(literal == null) {
                    logger.error("Unmappable data", Logging.Origin.JAVA, o);
                    return false;
                }
                else
                    literals.add(literal);
                return true;
            }
        });
    }
    
    /**
     * Maps an OWLLiteral to a Java Object.
     * The following transformations are made:
     *    owl:rational, owl:real, xsd:double to Double;
     *    xsd:float to Float; xsd:boolean to Boolean;
     *    xsd:byte to Byte;
     *    xsd:short, xsd:unsignedByte to Short;
     *    xsd:long, xsd:unsignedLong to Long;
     *    xsd:base64Binary, xsd:decimal, xsd:hexBinary, xsd:int, xsd:integer,
     *                  xsd:negativeInteger, xsd:nonNegativeInteger, 
     *                  xsd:nonPositiveInteger, xsd:positiveInteger,
     *                  xsd:unsignedInt, xsd:unsignedShort to Integer;
     *    xsd:string, xsd:normalizedString, rdf:plainLiteral, rdf:XMLLiteral,
     *    xsd:anyURI, xsd:language, xsd:name, xsd:token, 
     *    xsd:NCName, xsd:NMTOKEN, xsd:dateTime, xsd:dateTimeStamp to String.
     * Literals that cannot be parsed to the target type are logged and give null.
     * @param literal An OWLLiteral of any data type.
     * @return Object representing one of Boolean, Byte, Short, Integer, Long, Float, Double, or String, or null
     */
    Object literal2Object(OWLLiteral literal){
        // A parse failure in any branch ends in the catch below, which logs the literal and
        // returns null.
        try{
            OWL2Datatype type = literal.getDatatype().getBuiltInDatatype();
            switch (type){
                case OWL_RATIONAL:
                    // OWL rationals have the form "n/m". For example, "3/4" gives 0.75, and "5"
                    // (no slash) gives 5.0. A non-numeric part throws NumberFormatException, which
                    // the catch below turns into a logged null.
                    String[] s = literal.getLiteral().split("/");
                    int n = Integer.parseInt(s[0]);
                    int m = 1;
                    if(s.length > 1) m = Integer.parseInt(s[1]);
                    return new Double((double)n/(double)m);
                case OWL_REAL: return literal.parseDouble();
                case RDF_PLAIN_LITERAL: return literal.getLiteral();
                case RDF_XML_LITERAL: return literal.getLiteral(); 
                case XSD_ANY_URI: return literal.getLiteral(); 
                case XSD_BASE_64_BINARY: return literal.parseInteger();
                case XSD_BOOLEAN: return literal.parseBoolean();
                case XSD_BYTE: return Byte.parseByte(literal.getLiteral());
                case XSD_DATE_TIME: return literal.getLiteral();
                case XSD_DATE_TIME_STAMP: return literal.getLiteral(); 
                case XSD_DECIMAL: return literal.parseInteger(); 
                case XSD_DOUBLE: return literal.parseDouble();
                case XSD_FLOAT: return literal.parseFloat();
                case XSD_HEX_BINARY: return literal.parseInteger(); 
                case XSD_INT: return literal.parseInteger(); 
                case XSD_INTEGER: return literal.parseInteger();
                case XSD_LANGUAGE: return literal.getLiteral();
                case XSD_LONG: return Long.parseLong(literal.getLiteral());
                case XSD_NAME: return literal.getLiteral(); 
                case XSD_NCNAME: return literal.getLiteral(); 
                case XSD_NEGATIVE_INTEGER: return literal.parseInteger();
                case XSD_NMTOKEN: return literal.getLiteral();
                case XSD_NON_NEGATIVE_INTEGER: return literal.parseInteger();
                case XSD_NON_POSITIVE_INTEGER: return literal.parseInteger();
                case XSD_NORMALIZED_STRING: return literal.getLiteral();
                case XSD_POSITIVE_INTEGER: return literal.parseInteger();
                case XSD_SHORT: return (short)literal.parseInteger();
                case XSD_STRING: return literal.getLiteral();
                case XSD_TOKEN: return literal.getLiteral();
                case XSD_UNSIGNED_BYTE: return (short)literal.parseInteger();
                case XSD_UNSIGNED_INT: return literal.parseInteger(); 
                case XSD_UNSIGNED_LONG: return Long.parseLong(literal.getLiteral(),10);
                case XSD_UNSIGNED_SHORT: return literal.parseInteger();
            }
            // Reached for built-in types that the switch does not list; the caller gets null.
            logger.error("Unknown OWL-literal type", Logging.Origin.REASONER, type, literal);
            return null;
        }catch(NumberFormatException ex){
            logger.error("Literal can not be parsed to OWL", Logging.Origin.REASONER,literal);
            return null;
        }
    }    

    // ==== Making OWL items =============
    
    /**
     * Keeps the change axioms waiting to be applied to the extension ontology.
     * Also serves as the lock for changes to the ontology.
     */
    private final ArrayList<OWLOntologyChange> 
            changeAxioms = new ArrayList<>();
    
    /**
     * Keeps pairs of class and its equivalence expression to be
     * processed later.
     */
    private final ArrayList<Equivalence> 
            equivalences = new ArrayList<>();
    
    /**
     * Add a bunch of OWL-axioms
     * @param axioms List of OWLAxioms
     */
    void addOWLAxioms(List<OWLAxiom> axioms) {
        synchronized(changeAxioms){
            for(OWLAxiom axiom : axioms){
                // Axioms are queued against the extension ontology current at call time.
                changeAxioms.add(new AddAxiom(extensionOntology, axiom));
                logger.info("OWL-axiom added", axiom);
            }
            // In debug mode the whole batch is applied and checked once, after all axioms are
            // queued.
            if(debugMode) applyChanges(true);
        }
    }

    /**
     * Add an OWL-axiom
     * @param axiom OWLAxiom
     */
    void addOWLAxiom(OWLAxiom axiom) {
        synchronized(changeAxioms){
            changeAxioms.add(new AddAxiom(extensionOntology, axiom));
            logger.info("OWL-axiom added", axiom);
            // In debug mode each change is applied and checked at once.
            if(debugMode) applyChanges(true);
        }
    }
    
    /**
     * Remove an OWL-axiom
     * @param axiom OWLAxiom
     */
    void removeOWLAxiom(OWLAxiom axiom) {
        synchronized(changeAxioms){
            changeAxioms.add(new RemoveAxiom(extensionOntology, axiom));
            logger.info("OWL-axiom removed", axiom);
            if(debugMode) applyChanges(true);
            
        }
    }

    /**
     * Get the the property axiom involviing an individual 
     * with a given 2-argument property with another individual.
     * For example, a person with the property isMarriedTo another person.
     * @param individual OWLIndividual
     * @param property OWLObjectProperty that connects individual to the other individual
     * @param otherIndividual OWLIndividual the individual this one is connected to
     * @return OWLAxiom an OWLObjectPropertyAssertionAxiom
     */
    static OWLAxiom getObjectPropertyAxiom(
               OWLIndividual individual, 
               OWLObjectProperty property, 
               OWLIndividual otherIndividual){
        return dataFactory.getOWLObjectPropertyAssertionAxiom(
                    property, individual, otherIndividual);
    }
    
    /**
     * Applies all the changes described in the changeAxioms list
     * to the extension ontology and empties the list.
     * In debug mode, and if requested, the reasoner then checks
     * the ontology for consistency; reasoner errors are logged.
     * @param checkConsistency if the ontology should be checked 
     * for consistency
     * @return true if there were no changes to apply or the checked
     * ontology is consistent, false otherwise
     */
    public boolean applyChanges(boolean checkConsistency) {
        // Returns early when nothing is queued, so reads stay cheap. The method takes the
        // changeAxioms lock to apply the queue; most callers already hold it. The
        // reasoner is flushed here only in debug mode, and only when a check is requested. Query
        // methods flush it themselves.
        if (changeAxioms.isEmpty()) return true;
        logger.entering(changeAxioms);
        // The lock is taken here too, for callers such as the save methods that do not hold it.
        synchronized(changeAxioms){
            if (!changeAxioms.isEmpty()){
                // Changes are applied in list order. A RemoveAxiom queued before an AddAxiom of the
                // same axiom therefore leaves that axiom in place.
                ontologyManager.applyChanges(changeAxioms);
                changeAxioms.clear();
            }
        }
        boolean consistent = false;
        if(debugMode && checkConsistency && reasoner != null){
            try{
                reasoner.flush();
                consistent = reasoner.isConsistent();
            } catch (OWLRuntimeException ex){
                logger.error("Reasoner error", Logging.Origin.REASONER);
            }
        }
        logger.exiting();
        return consistent;
    }
    
    /**
     * Adds the equivalence axioms of classes translated 
     * from Java classes from the equivalence buffer
     * and empties the equivalence buffer. 
     * This buffer allows to delay the construction
     * of the equivalence axioms.
     */
    void addEquivalences(){
        // Names in the expressions resolve through the entity checker, whose short-form map
        // follows only applied changes. Queued declarations should therefore be applied before
        // this runs.
        for(Equivalence equiv : equivalences)
            equiv.addEquivalentClassesAxiom();
        // Cleared after the loop, so each entry is processed once, including entries whose
        // expression failed to parse.
        equivalences.clear();
    }

    private final Map<OWLClass, Integer>
        nameCounter = new HashMap<>();
    

    /**
     * Returns the current nameCounter and increments it.
     * Needed to generate unique names 
     * when a translated object has no name or method to get its name.
     * @param ocl OWLClass
     * @return int the value before incrementing
     */
    private int getNameCounter(OWLClass ocl){
       // Locks on nameCounter itself, because createOWLIndividual calls this without holding the
       // changeAxioms lock.
       synchronized(nameCounter){
            Integer counter = nameCounter.get(ocl);
            // The first call for a class returns 0, so a class with fragment "Person" names its
            // individuals Person_0, Person_1 and so on. Counters live only in this instance, so a
            // new J2OOntologyManager starts again at 0.
            if(counter == null) counter = 0;
            nameCounter.put(ocl, counter+1);
            return counter;
        }
    }

    /**
     * Reads the Java Class and produces an OWL-class, with an
     * OWLSubclassOfAxiom linking
     * the OWL-class to the OWL-class derived from the superclass
     * and to the OWL superclasses named in the annotation.
     * The name of the OWL-class is the annotation name or else jcl.getSimpleName(). 
     * If the annotation specifies an equivalent class expression,
     * the superclasses are kept for a deferred equivalence axiom instead.
     * @param jcl Class Jave class to be translated to an OWL class.
     * @return the ClassWrapper linking jcl to the new OWLClass
     */
    ClassWrapper class2OWL(Class jcl) {
        assert extensionOntology != null
                    : "The extension ontology is not defined";
        logger.entering(jcl);
        // Precondition: jcl carries a J2OWLClass annotation. The result is used without a null
        // check.
        J2OWLClass j2owlannotation =(J2OWLClass)
                    jcl.getAnnotation(J2OWLClass.class);
        J2OClassManager classManager = manager.getClassManager(); 
        String oclName = j2owlannotation.name();
        // An empty annotation name falls back to the simple Java name, e.g. class a.b.Person gives
        // OWL class "Person".
        if(oclName.isEmpty()) oclName = jcl.getSimpleName();

        // Make the OWL class.
        OWLClass ocl = dataFactory.getOWLClass(
                        createItemIRI(oclName));
        logger.event(Logging.Semantics.OCC, "New OWL class created ", ocl);

        // Declare the classes along with proper axioms
        addOWLAxiom(dataFactory.getOWLDeclarationAxiom(ocl));
        addClassAttribute(ocl, jcl);
        // May be null; then only the OWL superclasses named in the annotation are linked.
        OWLClass superocl = 
                 classManager.getOWLClass(jcl.getSuperclass(), false, false);
        String equivExpression = j2owlannotation.EquivalentClass();
        if(equivExpression.isEmpty()){
            if(superocl != null)
                addSuperclassAxiom(ocl, superocl);
            // OWLSuperClasses is a comma-separated list of names. Each trimmed name may match
            // classes in several ontologies of the closure, and every match gets a SubClassOf
            // axiom. getOWLClasses applies pending changes before looking.
            for(String owlSC : j2owlannotation.OWLSuperClasses().split(",")){
                for(OWLClass socl : getOWLClasses(owlSC.trim()))
                    addSuperclassAxiom(ocl, socl);
            }
        }
        else{
             // Defer equivalence axiom
            Set<OWLClassExpression> superclasses = new HashSet<>();
            // With an equivalent-class expression, the superclasses get no SubClassOf axioms. They
            // are later intersected with the parsed expression. For example, superclass Animal and
            // expression "hasLegs some Leg" give EquivalentClasses(ocl, Animal and (hasLegs some
            // Leg)).
            if(superocl != null)
                superclasses.add(superocl);
             for(String owlSC : j2owlannotation.OWLSuperClasses().split(",")){
                for(OWLClass socl : getOWLClasses(owlSC.trim()))
                    superclasses.add(socl);
            }
            // Deferred because the expression may name classes that do not exist yet.
            // addEquivalences later empties this buffer.
            equivalences.add(
                    new Equivalence(jcl, ocl, equivExpression, superclasses));
        }
        logger.exiting(jcl, ocl);
        return classManager.addClassCorrespondence(jcl, ocl);
    }
    
    /**
     * Adds an SubclassOf axiom for a subclass and a specified superclass.
     * @param subclass OWLClass
     * @param superclass  OWLClass
     */
    void addSuperclassAxiom(OWLClass subclass, OWLClass superclass){
        addOWLAxiom(dataFactory.getOWLSubClassOfAxiom(subclass, superclass));
    }    
    
    /**
     * Adds an EquivalentClassesAxiom for a subclass and the intersection of superclasses.
     * @param subclass OWLClass
     * @param superclasses Set<OWLClassExpression>
     */
    void addEquivalentClassesAxiom(OWLClass subclass, Set<OWLClassExpression> superclasses){
         OWLClassExpression clex  = 
                 dataFactory.getOWLObjectIntersectionOf(superclasses);
         addOWLAxiom(dataFactory.getOWLEquivalentClassesAxiom(subclass, clex));
    }    

    
    /**
     * Links an OWLClass to the Java class it is derived from.
     * @param ocl OWLClass
     * @param jcl Corresponding Java class
     */
    void addClassAttribute(OWLClass ocl, Class jcl){
        // Add the annotation property to the OWLClass
        OWLAnnotationSubject subject = ocl.getIRI();
        // The literal holds the fully qualified Java name, e.g. "a.b.Person".
        OWLAnnotationValue value = dataFactory.getOWLLiteral(jcl.getName());
        addOWLAxiom(dataFactory.getOWLAnnotationAssertionAxiom(
                                    classAnnotationProperty, subject, value));
        
    }
    
    /**
     * Links an OWLProperty to the Java method it is derived from.
     * @param property OWLProperty of the class
     * @param jcl Corresponding Java class
     * @param method Method for proerty value
     */
    void addMethodAttribute(OWLProperty property, Class jcl, Method method){
        // Add the annotation property to the OWLProperty
        OWLAnnotationSubject subject = property.getIRI();
        // Class name and method name joined by a dot, e.g. "a.b.Person.getAge".
        OWLAnnotationValue value = dataFactory.getOWLLiteral(
                jcl.getName()+"."+method.getName());
        addOWLAxiom(dataFactory.getOWLAnnotationAssertionAxiom(
                                    methodAnnotationProperty, subject, value));
        
    }
    
    /**
     * Makes an annotation property with a comma-separated string of classnames. 
     * Used for java classes and enums that are to be included in the ontology.
     * The extension ontology is the annotation subject.
     * Classes that belong to enclosing classes are not included.
     * @param classes Set<Class>
     */
    void addJavaClassesAsAnnotation(Collection<Class> classes){
        if(classes.isEmpty())
            return;
        String classnames = "";
        // Nested classes are left out, and the trailing comma is cut below. For example, [a.A,
        // a.B] gives "a.A,a.B".
        for(Class jcl : classes){
            if(jcl.getEnclosingClass() == null)
                classnames += jcl.getName() + ",";
        }
        // Nested classes alone leave nothing to record.
        if(classnames.isEmpty())
            return;
        OWLAnnotationSubject subject = 
                extensionOntology.getOntologyID().getDefaultDocumentIRI();
        OWLAnnotationValue value = dataFactory.getOWLLiteral(classnames.substring(
                    0,classnames.length()-1));
        // Add the annotation property
        addOWLAxiom(dataFactory.getOWLAnnotationAssertionAxiom(
                        classesAnnotationProperty, subject, value));
    }
    
    /**
     * Gets the string of Java classes from the annotation property.
     * Empty array if there is none.
     */
    String [] getJavaClassesFromAnnotation(){
        // addJavaClassesAsAnnotation writes an annotation assertion on the ontology's IRI.
        for(OWLAnnotationAssertionAxiom annotation : extensionOntology.getAnnotationAssertionAxioms(
                extensionOntology.getOntologyID().getDefaultDocumentIRI())){
            if(annotation.getProperty().equals(classesAnnotationProperty))
                return ((OWLLiteral)annotation.getValue()).getLiteral().split(",");
        }
        return new String[0];
    }
     
    /**
     * Provides membership of an OWLIndividual
     * with an OWLClass.
     * @param individual OWLIndividual
     * @param ocl OWLClass
     * @return OWLAxiom an OWLClassAssertionAxiom
     */
    static OWLAxiom getMembershipAxiom(OWLIndividual individual, OWLClass ocl){
        return dataFactory.getOWLClassAssertionAxiom(ocl, individual);
    }
    
    /**
     * Generates a list of DataProperty axioms between a data property,
     * an individual, and a value of arbitrary number of elements.
     * The value can be a singular object, an array or a collection.
     * @param individual OWLIndividual
     * @param property OWLDataProperty
     * @param value Object or Collection or Array of such objects
     * @param axioms ArrayList<OWLAxiom> to receive the new axioms
     * @return true if the data is s all mappable data types, false otherwise
     */
    boolean makeDataPropertyAxioms(
                                final OWLNamedIndividual individual, 
                                final OWLDataProperty property, 
                                Object value, 
                                final ArrayList<OWLAxiom> axioms) {
        // Each mappable element adds one assertion to axioms. For an unmappable element, apply
        // logs it and returns false.
        return Utilities.map(value, new Function (){
            public boolean apply(Object  v){
                OWLLiteral literal = object2Literal(v);
                if(literal == null) {
                    logger.error("Unmappable data", Logging.Origin.JAVA, v);
                    return false;
                }
                else
                    axioms.add(
                        dataFactory.getOWLDataPropertyAssertionAxiom(
                            property, individual, literal));
               return true;
            }
        });
    }
    
    /**
     * Generates a list of ObjectProperty axioms between an object property,
     * an individual, and one or multiple individuals.
     * The value can be a singular object or a collection; 
     * the individual manager supplies the corresponding individuals.
     * @param individual OWLIndividual
     * @param property OWLObjectProperty
     * @param value Object or Collection of Object
     * @param axioms ArrayList<OWLAxiom> to recieve the axioms
     */
    void makeObjectPropertyAxioms(
                            OWLNamedIndividual individual, 
                            OWLObjectProperty property, 
                            Object value, 
                            ArrayList<OWLAxiom> axioms) {
        J2OIndividualManager img = manager.getIndvidualManager();
        for(OWLNamedIndividual otherIndividual : img.makeIndividuals(value))
            axioms.add(dataFactory.getOWLObjectPropertyAssertionAxiom(
                property, individual, otherIndividual));
    }
    
    /**
     * Creates a new OWLIndividual named after an object of the 
     * corresponding Java class for an OWLClass.
     * This implementation produces a name by making up 
     * a string "shortName_nameCounter"
     * where shortname is the name from the OWLClass name. If the class
     *  has a method named "getName" or whatever the annotation 'naming' 
     *  specifies, then the result of that is chosen.
     * @param object An instance of the Java class with the same name.
     * @param ocl OWLClass
     * @return OWLIndividual
     */
    OWLNamedIndividual createOWLIndividual(Object object, OWLClass ocl){
        assert extensionOntology != null : "The extension ontoloy must be defined";
        Class jcl = object.getClass();
        String indName = null;
        Method getName = null;
        String naming = "getName";
        // Check whether there is a more adequate naming method
        J2OWLClass j2owlannotation = object.getClass().getAnnotation(J2OWLClass.class);
        if(j2owlannotation != null && !j2owlannotation.naming().isEmpty())
            naming = j2owlannotation.naming();
        try{
            // A missing naming method is not an error here. getMethod finds only public methods,
            // inherited ones included.
            getName = jcl.getMethod(naming);
        } catch(Exception ex){
        }
        if(getName != null)
            try{
                // Spaces become underscores, because IRIs cannot contain spaces; e.g. "John Smith"
                // becomes "John_Smith". Any exception, including one from a null or non-String
                // result, leaves indName null, and the name then comes from the counter.
                indName = ((String)getName.invoke(object)).
                                                        replace(' ', '_');
            } catch(Exception ex){
            }
        if(indName == null){
            indName = 
                  ocl.getIRI().getFragment() +"_"+ getNameCounter(ocl);
        }
        // Only the entity is made. No declaration or class assertion is queued here, and two
        // objects with the same name map to the same individual.
        OWLNamedIndividual individual = 
                dataFactory.getOWLNamedIndividual(
                       IRI.create(extensionOntologyIRI + "#"+ indName));
        return individual;
     }

    /**
     * Inserts a new individual in an ontology, 
     * along with a class assertion axiom for the given class.
     * @param name String name of the new individual
     * @param ocl OWLClass
     * @return the new individual
     */
    OWLNamedIndividual insertOWLIndividual(String name, OWLClass ocl){
        // Insert a new OWLIndividual into the ontology
        OWLNamedIndividual individual = 
                dataFactory.getOWLNamedIndividual(
                    IRI.create(extensionOntologyIRI + "#"+name));
        synchronized(changeAxioms){
           // Both axioms are queued under one lock, so no other thread's change lands between the
           // declaration and the class assertion. addOWLAxiom re-enters the same monitor.
           addOWLAxiom(dataFactory.getOWLDeclarationAxiom(individual));  
           addOWLAxiom(getMembershipAxiom(individual, ocl));  
        }
        return individual;
     }
    
    /**
     * Adds or removes for a data property one value of an individual.
     * If the literal is null, nothing is done.
     * @param individual OWLIndividual
     * @param property OWLDataProperty to be changed
     * @param literal OWLLiteral to be added or removed from
     * the property's values.
     * @param insert boolean true if the value is to be added and
     * false if it is to be removed.
     */
    private void changeDataProperty(
            OWLIndividual individual, 
            OWLDataProperty property, 
            OWLLiteral literal,
            boolean insert){
        if(literal == null) 
            return;
        else{
            OWLAxiom axiom = dataFactory.getOWLDataPropertyAssertionAxiom(
                property, individual, literal);
            if(insert)
                 addOWLAxiom(axiom);
            else
                 removeOWLAxiom(axiom);
        }
    }
    
    /**
     * Changes for a data property value/s in a  individual's data property,
     * but only for the mappable data objects.
     * The method does not check the adequacy of the data
     * operation.
     * @param individual OWLIndividual
     * @param property OWLDataProperty to be changed
     * @param value Object = OWLDatatype or Array or Collection thereof
     * the property's values.
     * @param insert boolean true if the value is to be added and
     * false if it is to be removed.
     * @return true if the value is a data type or a collection/array thereof
     * and the datatypes in it are mappable, false otherwise.
     */
    boolean changeDataProperty(
            final OWLIndividual individual, 
            final OWLDataProperty property, 
            Object value,
            final boolean insert){
        synchronized(changeAxioms){
            return Utilities.map(value, new Function (){
                // Each mappable element queues an add or a remove. Unmappable ones are logged, and
                // apply returns false for them.
                public boolean apply(Object o){
                    OWLLiteral literal = object2Literal(o);
                    if(literal == null) {
                        logger.error("Unmappable data", Logging.Origin.JAVA, o);
                        return false;
                    }
                    else
                        changeDataProperty(individual, property, literal, insert);
                    return true;
                }
            });
        }
    }

    /**
     * Changes for a data property value/s in a  individual's data property,
     * as new value/s as new values/value pair, but only if the object/s are a 
     * mappable data objects.
     * Remove the old value/s before inserting the new one/s.
     * The method does not check the adequacy of the data
     * operation.
     * @param individual OWLIndividual
     * @param property OWLDataProperty to be changed
     * @param oldValue Object = OWLDatatype or Array or Collection thereof
     * to be removed
     * @param newValue Object = OWLDatatype or Array or Collection thereof
     * to be inserted.
     * @return true if the values are all data type or a collection/array thereof
     * and the datatypes in them are mappable, false otherwise.
     */
    boolean changeDataProperty(
            final OWLIndividual individual, 
            final OWLDataProperty property, 
            final Object  oldValue,
            final Object  newValue){
        synchronized(changeAxioms){
                // && short-circuits. If oldValue holds unmappable data, newValue is not inserted,
                // while the mappable parts of oldValue are already queued for removal.
                return changeDataProperty(individual, property, oldValue, false) && 
                       changeDataProperty(individual, property, newValue, true);
        }
    }
    
    /**
     * Changes for an object property value in an individual,
     * as a new value for a given individual.
     * The method does not check for correct domain or range.
     * @param individual OWLIndividual
     * @param property OWLObjectProperty to be changed
     * @param value OWLIndividual to be added or removed from the property's values.
     * @param insert boolean true if the value is to be added and
     * false if it is to be removed.
     */
    void changeObjectProperty(
            OWLIndividual individual, 
            OWLObjectProperty property, 
            OWLIndividual value,
            boolean insert){
        OWLAxiom axiom = dataFactory.getOWLObjectPropertyAssertionAxiom(
                property, individual,  value);
        if(insert) 
            addOWLAxiom(axiom);
        else
            removeOWLAxiom(axiom);
    }

    /**
     * Adjusts an object property old value to a new value for a given individual.
     * The method does not check for correct domain or range.
     * @param individual OWLNamedIndividual
     * @param property OWLObjectProperty to be changed
     * @param oldValue OWLIndividual to be removed from the property's values.
     * @param newValue OWLIndividual to be added as the property's value.
     */
    void changeObjectProperty(
            OWLNamedIndividual individual, 
            OWLObjectProperty property, 
            OWLIndividual oldValue,
            OWLIndividual newValue){
        synchronized(changeAxioms){
            // The removal is queued before the addition, so when oldValue equals newValue the
            // assertion survives.
            removeOWLAxiom( 
                    dataFactory.getOWLObjectPropertyAssertionAxiom(
                            property, individual,  oldValue));
            addOWLAxiom( 
                    dataFactory.getOWLObjectPropertyAssertionAxiom(
                            property, individual,  newValue));
        }
    }
    
    /**
     * Replaces all data property values in an individual by one new value
     * as new value for a given individual (similarly to set functions).
     * Checks for correct domain or range are done by OWL.
     * Removes all axioms with the given property from the original ontology 
     * that are not identical to the new axiom. If there is also
     * an axiom with the new value it correctly remains unchanged.
     * @param individual OWLNamedIndividual
     * @param property OWLDataProperty to be changed
     * @param value Object
     * @return true if the value is a data type and mappable, false otherwise
     */
    boolean setDataProperty(
            OWLNamedIndividual individual, 
            OWLDataProperty property, 
            Object value){
        // Only a single value is mapped here. Collections and arrays go to setDataProperties.
        OWLLiteral literal = object2Literal(value);
        if(literal == null) {
            logger.error("Unmappable data", Logging.Origin.JAVA, value);
            return false;
        }
        else{
            boolean found = false;
            synchronized(changeAxioms){
                 for(OWLLiteral oldLiteral : 
                        getDataPropertyLiterals(individual, property)){
                    // An existing literal equal to the new one is kept and not re-added; every
                    // other value is removed.
                    if(oldLiteral.equals(literal)) 
                        found = true;
                    else
                        removeOWLAxiom(dataFactory.getOWLDataPropertyAssertionAxiom(
                                            property, individual,  oldLiteral));
                 }
                 // If there is any, don't re-add the same value.
                 if(!found)
                    addOWLAxiom(dataFactory.getOWLDataPropertyAssertionAxiom(
                                        property, individual,  literal));
                }
            return true;
        }
    }

    /**
     * Replaces all data property values in an individual by new values
     * as new values for a given individual (similarly to set functions).
     * Checks for correct domain or range are done by OWL.
     * Removes all axioms with the given property from the original ontology 
     * that are not identical to a new axiom. If there are also
     * axioms with the new values they correctly remain unchanged.
     * @param individual OWLNamedIndividual
     * @param property OWLDataProperty the property to be modified
     * @param values Collection of values
     * @return true if all the values are data type and mappable, false otherwise
     */
    boolean setDataProperties(
            OWLNamedIndividual individual, 
            OWLDataProperty property, 
            Collection values){
        boolean success = true;
        // Process the values into a set of literals.
        Set<OWLLiteral>  newLiterals = new  HashSet<>();
        // Unmappable values are logged and skipped; the mappable ones are still applied, but the
        // result is false. Duplicate values collapse in the set.
        for (Object value : values){
            OWLLiteral literal = object2Literal(value);
            if(literal == null) {
                logger.error("Unmappable data", Logging.Origin.JAVA, value);
                success = false;
            }
            else
                newLiterals.add(literal);
        }
        ArrayList<OWLLiteral> oldLiterals = new ArrayList<>();
        // The current values are read and the changes queued under one lock, so no other change
        // slips in between.
        synchronized(changeAxioms){
            // Process the old values into a set of literals.
            // Remove common literals from both old and new lists.
            for(OWLLiteral oldLiteral : getDataPropertyLiterals(individual, property)){
                // Old literals equal to a new one stay untouched and drop out of the new set. For
                // example, old {1, 2} and new {2, 3} remove 1, keep 2 and add 3.
                if (newLiterals.contains(oldLiteral))
                    newLiterals.remove(oldLiteral);
                else
                    oldLiterals.add(oldLiteral);
            }
            // Remove the old values that differ from the new ones.
            for(OWLLiteral oldLiteral : oldLiterals)
                removeOWLAxiom(dataFactory.getOWLDataPropertyAssertionAxiom(
                                    property, individual,  oldLiteral));
            
            // Now add the remaining new values.
            for(OWLLiteral newLiteral : newLiterals)
                addOWLAxiom(dataFactory.getOWLDataPropertyAssertionAxiom(
                                    property, individual,  newLiteral));
        }
        return success;
    }

    /**
     * Replaces all data property values in an individual by new values
     * as new values for a given individual (similarly to set functions).
     * Checks for correct domain or range are done by OWL.
     * Removes all axioms with the given property from the original ontology 
     * that are not identical to a new axiom. If there are also
     * axioms with the new values they correctly remain unchanged.
     * @param individual OWLNamedIndividual
     * @param property OWLDataProperty the property to be modified
     * @param values Object[] 
     * @return true if all the values are data type and mappable, false otherwise
     */
    boolean setDataProperties(OWLNamedIndividual 
            individual, 
            OWLDataProperty property, 
            Object[] values){
        boolean success = true;
        // Process the values into a set of literals.
        Set<OWLLiteral>  newLiterals = new  HashSet<>();
        for (Object value : values){
            OWLLiteral literal = object2Literal(value);
            if(literal == null) {
                logger.error("Unmappable data", Logging.Origin.JAVA, value);
                success = false;
            }
            else
                newLiterals.add(literal);
        }
        ArrayList<OWLLiteral> oldLiterals = new ArrayList<>();
        synchronized(changeAxioms){
            // Process the old values into list of literals.
            // Remove common literals from both old and new lists.
            for(OWLLiteral oldLiteral : getDataPropertyLiterals(individual, property)){
                // Same rule as the Collection overload: common literals stay, e.g. old {1, 2} and
                // new {2, 3} remove 1 and add 3.
                if (newLiterals.contains(oldLiteral))
                    newLiterals.remove(oldLiteral);
                else
                    oldLiterals.add(oldLiteral);
            }
            // Remove the old values that differ from the new ones.
            for(OWLLiteral oldLiteral : oldLiterals)
                removeOWLAxiom(dataFactory.getOWLDataPropertyAssertionAxiom(
                                    property, individual,  oldLiteral));
            
            // Now add the remaining new values.
            for(OWLLiteral newLiteral : newLiterals)
                addOWLAxiom(dataFactory.getOWLDataPropertyAssertionAxiom(
                                    property, individual,  newLiteral));
        }
        return success;
    }
    
   /**
    * This is a helper procedure to sort the properties
    * for mapped data or object properties into properties to be added,
    * properties to be kept (with their new values) and properties to be removed.
    * @param propertyPrefix String
    * @param values Map
    * @param isDataProperty boolean, true for data properties
    * @param addProperties Collection<Property> extends OWLProperty
    * @param addValues Collection<Object>
    * @param intersectProperties Collection<Property> extends OWLProperty
    * @param intersectValues Collection<Object>
    * @param removeProperties Collection<Property> extends OWLProperty
    */
    @SuppressWarnings("unchecked")
    private <Property extends OWLProperty> void getMapProperties(
            String propertyPrefix, 
            Map values, 
            boolean isDataProperty, 
            Collection<Property> addProperties, 
            Collection<Object> addValues, 
	    Collection<Property> intersectProperties, 
            Collection<Object> intersectValues,
            Collection<Property> removeProperties){
        
        // Keys are compared by toString() with whitespace replaced by '_', as in the property
        // names. Two map keys with equal string forms are therefore treated as the same property
        // name.
        Object[] newKeys = values.keySet().toArray();
        int kSize = newKeys.length;
        String[] newKeyStrings = new String[kSize];
        for (int i = 0; i < kSize; i++) 
            newKeyStrings[i] = Utilities.replaceWhitespace(newKeys[i].toString(), '_');

        // Process the old value names.        
        int pLength = propertyPrefix.length();
        // Old properties are those in the extension ontology whose fragment starts with the
        // prefix, and each key is the rest of the fragment. For example, prefix "scores_" with
        // fragment "scores_math" gives key "math". Fragment "scores_a_b" gives key "a_b".
        Set<String> oldKeyStrings = new HashSet<>();
        // 1. Process the old properties with the above prefix.
        for(OWLProperty property : 
                (isDataProperty ? 
                    findOWLDataProperties(propertyPrefix) :
                    findOWLObjectProperties(propertyPrefix))){
            // The key is the part of the fragment after the prefix.
            String key = property.getIRI().getFragment().substring(pLength);
            // Recorded so that step 2 creates properties only for keys that have none yet.
            oldKeyStrings.add(key);
            boolean common = false;
            // For each old property this scans the new keys linearly and stops at the first match.
            for(int i = 0; i < kSize; i++){
                if(newKeyStrings[i].equals(key)){
                    // Found a correspondence between a new key and
                    // this key, so keep the property and connect it
                    // with the new value.
                    common = true;
                    // intersectProperties and intersectValues are filled in step, so index i of
                    // one belongs to index i of the other. Callers rely on this pairing.
                    intersectProperties.add((Property)property);
                    intersectValues.add(values.get(newKeys[i]));
                    break;
                 }
           }
           // This old key did not correspond to any of the new keys,
           // so remove the corresponding property and its data.
           // Note that removal is stored, but not applied.
           if(!common) removeProperties.add((Property)property);
         }   // End old properties

         // 2. Now just get new properties for the remaining
         // keys that did not exist before.
         for(int i = 0; i < kSize; i++){
                String key = newKeyStrings[i];
                if(!oldKeyStrings.contains(key)){
                    // addProperties and addValues are also filled in step. makeOWLKeyProperty
                    // reuses an existing property with the fragment prefix+key before it makes a
                    // new IRI.
                    addProperties.add(
                            (Property)makeOWLKeyProperty(
                                propertyPrefix + key,
                                isDataProperty));
                    addValues.add(values.get(newKeys[i]));

                }
         }     

    }
    
    /**
     * Sets the complete mapper of data values in an individual by 
     * creating new key/value data properties as new values
     * associated with a given individual (similarly to set functions).
     * Converts the map to a set of properties and their values.
     * Checks for correct domain or range are done by OWL.
     * Removes all axioms with the given property from the original ontology 
     * that are not identical to a new axiom. If there are also
     * axioms with the new values they correctly remain unchanged.
     * @param individual OWLNamedIndividual
     * @param propertyPrefix the prefix name of the data properties 
     * without key, used to generate the property
     * @param values Map<Datatype,Datatype>
     * @return true if all values are OWL mappable data types, false otherwise
     */
    boolean setMapDataProperties(OWLNamedIndividual 
            individual, 
            String propertyPrefix,
            Map values){
        ArrayList<OWLDataProperty> addProperties   = new ArrayList<>();
        ArrayList<Object> addValues = new ArrayList<>();
        ArrayList<OWLDataProperty> intersectProperties  = new ArrayList<>();
        ArrayList<Object> intersectValues = new ArrayList<>();
        ArrayList<OWLDataProperty> removeProperties = new ArrayList<>();
        getMapProperties(
                propertyPrefix, 
                values, 
                true, 
                addProperties, 
                addValues, 
                intersectProperties, 
                intersectValues, 
                removeProperties);
        
        // 1. Remove all the values that have been deleted.
                 
        for(OWLDataProperty property : removeProperties)
            for(OWLLiteral oldLiteral : 
                            getDataPropertyLiterals(individual, property))
                 removeOWLAxiom(
                        dataFactory.getOWLDataPropertyAssertionAxiom(
                                property, 
                                individual,  
                                oldLiteral));
        Set<OWLLiteral>  newLiterals = new  HashSet<>();
        ArrayList<OWLLiteral> oldLiterals = new ArrayList<>();
        // 2. Perform the new adjustments one by one.
        int length = intersectProperties.size();
        for(int i = 0; i < length; i++){
            OWLDataProperty property = intersectProperties.get(i);
            // The two sets are reused for each property and must be emptied first.
            newLiterals.clear();
            oldLiterals.clear();
            // An unmappable value ends the method with false. Removals already queued for earlier
            // properties stay queued.
            if(!objects2Literals(
                    intersectValues.get(i), 
                    newLiterals))
                return false;
            // Process the old values into a set of literals.
 
            // Remove common literals from both old and new lists.
            for(OWLLiteral oldLiteral : getDataPropertyLiterals(individual, property)){
                if (newLiterals.contains(oldLiteral))
                    newLiterals.remove(oldLiteral);
                else
                    oldLiterals.add(oldLiteral);
            }
            // Remove the old values that differ from the new ones.
            for(OWLLiteral oldLiteral : oldLiterals)
                removeOWLAxiom(dataFactory.getOWLDataPropertyAssertionAxiom(
                                    property, individual,  oldLiteral));
            
            // Now add the remaining new values.
            for(OWLLiteral newLiteral : newLiterals)
                addOWLAxiom(dataFactory.getOWLDataPropertyAssertionAxiom(
                                    property, individual,  newLiteral));
        }
        // Now add the axioms for the new properties; unmappable values make the result false.
        ArrayList<OWLAxiom> axioms = new ArrayList<>();
        boolean success = true;
        length = addProperties.size();
        for(int i = 0; i < length; i++)
            if(!makeDataPropertyAxioms(individual, addProperties.get(i), 
                addValues.get(i), axioms))
                success = false;
        addOWLAxioms(axioms);
        return success;
    }
        
    /**
     * Sets the complete mapper of object values in an individual by 
     * creating new key/value object properties as new values
     * associated with a given individual (similarly to set functions).
     * Converts the map to a set of properties and their values.
     * Checks for correct domain or range are done by OWL.
     * Removes all axioms with the given property from the original ontology 
     * that are not identical to a new axiom. If there are also
     * axioms with the new values they correctly remain unchanged.
     * @param individual OWLNamedIndividual
     * @param propertyPrefix String 
     * @param values Map 
     * @return true, or false if the reasoner fails
     */
    @SuppressWarnings("unchecked")
    boolean setMapObjectProperties(OWLNamedIndividual individual, 
            String propertyPrefix, 
            Map values){
        J2OIndividualManager img = 
                manager.getIndvidualManager();
        ArrayList<OWLObjectProperty> addProperties   = new ArrayList<>();
        ArrayList<Object> addValues = new ArrayList<>();
        ArrayList<OWLObjectProperty> intersectProperties  = new ArrayList<>();
        ArrayList<Object> intersectValues = new ArrayList<>();
        ArrayList<OWLObjectProperty> removeProperties = new ArrayList<>();
        getMapProperties(
                propertyPrefix, 
                values, 
                false, 
                addProperties, 
                addValues, 
                intersectProperties, 
                intersectValues, 
                removeProperties);
        
        // 1. Remove all the values that have been deleted.
                 
        // A reasoner failure, already logged, gives null values and ends the method with false.
        for(OWLObjectProperty property : removeProperties){
            Set<OWLNamedIndividual> oldValues = getObjectPropertyValues(individual, property);
            if(oldValues == null)
                return false;
            for(OWLNamedIndividual oldIndividual : oldValues)
                 removeOWLAxiom(
                          dataFactory.getOWLObjectPropertyAssertionAxiom(
                              property, 
                              individual,  
                              oldIndividual));
        }
        Set<OWLNamedIndividual>  newIndividuals = new  HashSet<>();
        ArrayList<OWLNamedIndividual> oldIndividuals = new ArrayList<>();
        // 2. Perform the new adjustments one by one.
        int length = intersectProperties.size();
        for(int i = 0; i < length; i++){
            OWLObjectProperty property = intersectProperties.get(i);
            newIndividuals.clear();
            oldIndividuals.clear();
            // Process the objects into individuals.
            newIndividuals = img.makeIndividuals( 
                                intersectValues.get(i));

            // Remove common individuals from both old and new lists.
            Set<OWLNamedIndividual> oldValues = getObjectPropertyValues(individual, property);
            if(oldValues == null)
                return false;
            for(OWLNamedIndividual oldLiteral : oldValues){
                // Same rule as for data properties: individuals in both sets stay untouched, the
                // others are removed or added.
                if (newIndividuals.contains(oldLiteral))
                    newIndividuals.remove(oldLiteral);
                else
                    oldIndividuals.add(oldLiteral);
            }
            
            // Remove the old values that differ from the new ones.
            for(OWLNamedIndividual oldIndividual : oldIndividuals)
                removeOWLAxiom(
                        dataFactory.getOWLObjectPropertyAssertionAxiom(
                                 property, 
                                 individual,  
                                 oldIndividual));
            
            // Now add the remaining new values.
            for(OWLNamedIndividual newIndividual : newIndividuals)
                addOWLAxiom(
                        dataFactory.getOWLObjectPropertyAssertionAxiom(
                                property, 
                                individual,  
                                newIndividual));
        }
        // Now add the axioms for the new properties.
        ArrayList<OWLAxiom> axioms = new ArrayList<>();
        length = addProperties.size();
        for(int i = 0; i < length; i++)
            makeObjectPropertyAxioms(individual, addProperties.get(i), 
                addValues.get(i), axioms);
        addOWLAxioms(axioms);
        return true;
    }
    
    /**
     * Adds one OWLNamedIndividual 
     * to an individual's object property if the new individual is not null.
     * @param individual OWLNamedIndividual
     * @param property OWLObjectProperty
     * @param newIndividual OWLNamedIndividual
     */
    void addObjectPropertyValue(OWLNamedIndividual individual, 
            OWLObjectProperty property, 
            OWLNamedIndividual newIndividual){
        // null means there is no value; nothing is queued.
        if(newIndividual == null) return;
        addOWLAxiom( 
                dataFactory.getOWLObjectPropertyAssertionAxiom(
                        property, 
                        individual,  
                        newIndividual)); 
    }   

    /**
     * Removes one OWLNamedIndividual linked to the individual's property
     * if the old individual is not null.
     * Otherwise does nothing.
     * @param individual OWLNamedIndividual
     * @param property OWLObjectProperty
     * @param oldIndividual OWLNamedIndividual
     */
    void removeObjectPropertyValue(OWLNamedIndividual individual, 
            OWLObjectProperty property, 
            OWLNamedIndividual oldIndividual){
        if(oldIndividual == null) return;
        removeOWLAxiom( 
                dataFactory.getOWLObjectPropertyAssertionAxiom(
                        property, 
                        individual,  
                        oldIndividual)); 

    }   

    
    /**
     * Replaces an individual's object property value by one OWLNamedIndividual
     * as new value for a given individual (similarly to set functions)
     * if the current values can be retrieved, and otherwise does nothing.
     * Checks for correct domain or range are done by OWL.
     * @param individual OWLNamedIndividual
     * @param property OWLObjectProperty
     * @param newIndividual OWLNamedIndividual
     */
    void setObjectProperty(OWLNamedIndividual individual, 
            OWLObjectProperty property, 
            OWLNamedIndividual newIndividual){
        boolean found = false;
        synchronized(changeAxioms){
             Set<OWLNamedIndividual> individuals = 
                    getObjectPropertyValues(individual, property);
             // null means the reasoner failed; nothing is then changed.
             if(individuals == null) return;  // Reasoner error
             for(OWLNamedIndividual oldIndividual : individuals){
                if(newIndividual.equals(oldIndividual)) 
                    found = true;
                else
                    removeOWLAxiom(dataFactory.getOWLObjectPropertyAssertionAxiom(
                                        property, individual,  oldIndividual));
             }
             if(!found)
                addOWLAxiom(dataFactory.getOWLObjectPropertyAssertionAxiom(
                                    property, individual,  newIndividual));
        }
    }
    
    /**
     * Replaces an individual's object property values by a multiple OWLNamedIndividual
     * as new values for a given individual (similarly to set functions)
     * if the current values can be retrieved, and otherwise does nothing.
     * Checks for correct domain or range are done by OWL.
     * @param individual OWLNamedIndividual
     * @param property OWLObjectProperty
     * @param newIndividuals Collection<OWLNamedIndividual> new values for the property
     */
    void setObjectProperties(
            OWLNamedIndividual individual, 
            OWLObjectProperty property, 
            Collection<OWLNamedIndividual> newIndividuals){
        boolean found = false;
        Set<OWLNamedIndividual>  nIndividuals = new  HashSet<>();
        nIndividuals.addAll(newIndividuals);
        ArrayList<OWLNamedIndividual> oIndividuals = new ArrayList<>();
        synchronized(changeAxioms){
             Set<OWLNamedIndividual> individuals = 
                    getObjectPropertyValues(individual, property);
             if(individuals == null) 
                 return;  // Reasoner error
             // Membership is tested against the caller's collection, and nIndividuals keeps only
             // the new ones. For example, old {a, b} and new {b, c} remove a and add c.
             for(OWLNamedIndividual oldIndividual : individuals)
                if(newIndividuals.contains(oldIndividual)) 
                    nIndividuals.remove(oldIndividual);
                else
                    oIndividuals.add(oldIndividual);
             for(OWLNamedIndividual oldIndividual : oIndividuals)
                    removeOWLAxiom(dataFactory.getOWLObjectPropertyAssertionAxiom(
                                        property, individual,  oldIndividual));
             for(OWLNamedIndividual newIndividual : nIndividuals)
                addOWLAxiom(dataFactory.getOWLObjectPropertyAssertionAxiom(
                                    property, individual,  newIndividual));
        }
    }
    
    // ======  ACCESS TO PROPERTY VALUES VIA THE REASONER ================
    
    
    /**
     * Gets all property values of a data property.
     * @param individual OWLNamedIndividual
     * @param property OWLDataProperty
     * @return Set<Object> or null
     */
    public synchronized Set<Object> getDataPropertyValues(
            OWLNamedIndividual individual, 
            OWLDataProperty property){
        Set<OWLLiteral> literals = null;
        // The reasoner is queried under the changeAxioms lock. Converting the literals happens
        // after the lock is released.
        synchronized(changeAxioms){
                applyChanges(true);
                reasoner.flush();
            try{
                literals = 
                        reasoner.getDataPropertyValues(individual,property);
            } catch (OWLRuntimeException ex){
                logger.error("Reasoner error", Logging.Origin.REASONER,
                                    individual, property, ex);
                return null;
            }
        }
        Set<Object> objects = new HashSet<>();
        for(OWLLiteral literal : literals){
            Object value = literal2Object(literal);
            // Literals that literal2Object cannot convert are dropped. Distinct literals that
            // convert to equal objects collapse, e.g. "1"^^xsd:int and "1"^^xsd:integer both give
            // Integer 1.
            if(value != null)
                objects.add(value);
        }
        return objects;
    }
    
    /**
     * Gets all property values of a data property.
     * @param individual OWLNamedIndividual
     * @param property OWLDataProperty
     * @return Set of OWLLiteral, empty if the reasoner fails
     */
    Set<OWLLiteral> getDataPropertyLiterals(OWLNamedIndividual individual, OWLDataProperty property){
        synchronized(changeAxioms){
                applyChanges(true);
                reasoner.flush();
            // Stays empty if the reasoner fails; the failure is logged.
            Set<OWLLiteral> literals = new HashSet<>();
            try{
                literals = 
                        reasoner.getDataPropertyValues(individual,property);
            } catch (OWLRuntimeException ex){
                logger.error("Reasoner error", Logging.Origin.REASONER,
                                    individual, property, ex);
            }
            return literals;
        }
    }

    /**
     * Gets all property values of an object valued property.
     * @param individual OWLNamedIndividual
     * @param property OWLObjectProperty
     * @return Set<OWLIndividual> or null
     */
    public Set<OWLNamedIndividual>  getObjectPropertyValues(OWLNamedIndividual individual, 
                OWLObjectProperty property){
            synchronized(changeAxioms){
                applyChanges(true);
                reasoner.flush();
            // Stays null if the reasoner fails.
            Set<OWLNamedIndividual> individuals = null;
            try{
                individuals =  reasoner.getObjectPropertyValues(individual, property).getFlattened();
            } catch (OWLRuntimeException ex){
                logger.error("Reasoner error", Logging.Origin.REASONER,
                                    individual, property, ex);
            }
            return individuals;
        }
    }

    // ==== Synchronize Java object with its OWL individual =====

   /**
    * Synchronizes the individual's data and object properties in the ontology to those
    * of object. The procedure starts with the Java superclasses.
    * @param object Object, an instance of some java class
    * @param individual OWLNamedIndividual representing the object
    */
    synchronized void synchroniseWithOWL(Object object, OWLNamedIndividual individual){  
        // Synchronised on this instance. It reads the classManager field, so setClassManager must
        // have been called before.
        ClassWrapper clw = classManager.getCLW(object.getClass(),false, true);
        synchroniseWithOWLUpwards(object, clw, individual);
    }
    
    /**
     * Makes a recursive call, stopping at the top superclass,
     * to synchronize properties in the top-down direction in the class inheritance hierarchy.
     * @param object Object
     * @param clw ClassWrapper, the classWrapper for the object
     * @param individual OWLNamedIndividual to obtain the properties
     */
    private void synchroniseWithOWLUpwards(
            Object object, ClassWrapper clw, OWLNamedIndividual individual){  
        J2OIndividualManager img = 
                manager.getIndvidualManager();

        Class jcl = clw.getJavaClass();
        Class superclass = jcl.getSuperclass();
        // The recursion reaches the top superclass first, so inherited properties are set before
        // those declared lower down.
        if(superclass != null){
            ClassWrapper superclw = classManager.getCLW(superclass, false, true);
            // A superclass without a wrapper ends the climb, and its own ancestors are not
            // visited.
            if(superclw != null)
                synchroniseWithOWLUpwards(object,superclw,individual);
        }
        // Now treat the properties of this class.
        for(PropertyWrapper prw : clw.getProperties()) {
            Method getter = prw.getGetter(jcl);
            Object value = null;
            try {
                // A getter that throws is logged and its property skipped. The remaining
                // properties are still synchronised.
                value = getter.invoke(object);
            } catch (Exception ex) {
                logger.error("Getter error", Logging.Origin.JAVA,
                                object,
			        getter);
                continue;
            }
            // A null value has no values: those in the ontology are removed.
            if(value == null)
                value = prw.isMapper() ? new HashMap() : new Object[0];
            if(prw.isDataProperty()){
                // Now access the values of the data property from the ontology
                if(prw.isMapper()){
                    // A map is stored as one data property per key, named after the property name
                    // plus "_" plus the key. For example, "scores" with key "math" gives
                    // "scores_math".
                    setMapDataProperties(
                            individual, 
                            prw.getName()+"_",
                            (Map)value);
                }
                else{ 
                    OWLDataProperty property = (OWLDataProperty)prw.getProperty();
                    // Collections and arrays replace the whole set of values. A single value
                    // replaces all existing values with that one.
                    if(value instanceof Collection)
                        setDataProperties(individual, property, (Collection)value);
                    else if(value.getClass().isArray())
                        setDataProperties(individual, property, (Object[])value);
                    else{     
                        setDataProperty(individual, property, value);
                    } 
                }    // Done with the standard data property
            }
            else{      // Here for object properties
                if(prw.isMapper()){  // The value is a Map
                    setMapObjectProperties(
                            individual, 
                            prw.getName()+"_",
                            (Map)value);
                }
                else{
                    OWLObjectProperty property = 
                                        (OWLObjectProperty)prw.getProperty();
                    // Check for collections
                    if(value instanceof Collection || value.getClass().isArray()){ // update properties
                        // Make the individual items
                        Set<OWLNamedIndividual> individuals = 
                                                new HashSet<>();
                        // Element 0 is read as a set of IndividualWrappers. Element 1 is read as a
                        // set of plain objects, which are translated here via object2OWL.
                        Object[] mapping = img.getIWRs(value);
                        for(IndividualWrapper valueIwr : (Set<IndividualWrapper>)mapping[0])
                            individuals.add(valueIwr.getIndividual());
                        for(Object filler : (Set<Object>)mapping[1])
                            individuals.add(img.object2OWL(filler).getIndividual());
                        setObjectProperties(individual, property, individuals);
                    }
                    else{ // prop has just one item.
                        IndividualWrapper valueIwr = img.getIWR(value);
                        // Without an existing wrapper the value is translated on the spot.
                        OWLNamedIndividual filler = valueIwr == null ?
                                img.object2OWL(value).getIndividual() :
                                valueIwr.getIndividual();
                        setObjectProperty(individual, property, filler);
                    }
                }
            }
        }
    }

    /**
     * Returns the sorted IRI fragments of a collection of OWL entities.
     * @param entities Collection<? extends OWLEntity>
     * @return String[]
     */
    static String[] getEntityNames(
            Collection<? extends OWLEntity> entities){
        int length = entities.size();
        String[] names = new String[length];
        int i = 0;
        for(OWLEntity entity : entities){
            names[i] = entity.getIRI().getFragment();
            i++;
        }
        // Sorted alphabetically so that printouts have a stable order.
        Arrays.sort(names);
        return names;
   }

    /**
     * Provides printable information about the current status of the ontologies.
     * This method is not synchronized, and may produce erroneous results.
     * @return String
     */
    @Override
    public String toString(){
        String blanks = "   ";
        String s = "Ontology Manager " + getName() + "\n";
        if(backgroundOntology != null)
            s += blanks + "Background Ontology: "+getBackgroundOntologyIRI().toString()+"\n";
        if(extensionOntology != null)
            s += blanks + "Extension Ontology:  "+getExtensionOntologyIRI().toString()+"\n";
        if(reasoner != null)    
            s += blanks + "Reasoner:            "+reasoner.getReasonerName()+"\n";
        s += blanks + "Ontology Manager:    "+ontologyManager.toString()+"\n";
        s += blanks + "Data Factory:        "+dataFactory.toString()+"\n";
        // Read without locks, so a concurrent change can make this listing inconsistent.
        if(!changeAxioms.isEmpty())
            s += blanks + "Change Axioms:\n" + changeAxiomsString();
        if(!nameCounter.isEmpty()){
            s += blanks+"Name counters: ";
            for(Map.Entry<OWLClass,Integer> entry : nameCounter.entrySet())
                s += blanks+blanks 
                    + bidiShortFormProvider.getShortForm(entry.getKey()) + ": " 
                    + entry.getValue().toString()+ ", ";
            s += "\n";
        }
        s += blanks + "Datatype mapping:\n" + datatypeMappingString(blanks+blanks);
        return s;
    }
    
    /**
     * When the J2OOntologyManager is finalized, it disposes
     * of the reasoner.
     */
    @Override
    public void finalize(){
        // Runs only when the garbage collector finalises this object, with no guarantee of when or
        // whether.
        if(reasoner != null) reasoner.dispose();
    }
    
    // ======== Internal class for processing equivalence axioms ========
    
    /**
     * Internal class to keep equivalence expressions until 
     * all the classes are generated.
      */
    private class Equivalence{
        
        private Class jcl;
        private OWLClass ocl;
        private String classExpressionString;
        private Set<OWLClassExpression> superclasses;
        
        /**
         * 
         * @param jcl Java class 
         * @param ocl OWL class linked to jcl
         * @param classExpressionString String, the equivalence class expression
         * @param superclasses  Set of OWLClassExpressions, the equivalence superclasses
         */
        Equivalence(Class jcl, OWLClass ocl, String classExpressionString, Set<OWLClassExpression> superclasses){
            this.jcl = jcl;
            this.ocl = ocl;
            this.classExpressionString = classExpressionString;
            this.superclasses = superclasses;
        }
     
        /**
         * Parses a class expression and adds the resulting 
         * EquivalentClasses axiom 
         * to the changeAxioms list.
         * In case of syntax errors in the classExpressionString the axiom is not added,
         * but an error message is produced.
         */
        void addEquivalentClassesAxiom(){
            OWLClassExpression clex = null;
            try {
                // Parsing uses the current entity checker, so names in the expression are written
                // as short forms.
                clex = parseClassExpression(classExpressionString);
            } catch (ParserException ex) {
                logger.error("Syntax error in class expression ", Logging.Origin.USAGE,
                        clex, jcl.getName(), ex);
                return;
            }
            // Changes the stored set itself: the parsed expression becomes one more conjunct of
            // the intersection.
            superclasses.add(clex);
            clex = dataFactory.getOWLObjectIntersectionOf(superclasses);
            // Only queued; it takes effect at the next applyChanges.
            changeAxioms.add(new AddAxiom(extensionOntology, 
                    dataFactory.getOWLEquivalentClassesAxiom(ocl, clex)));
        }
    }  
        
}
