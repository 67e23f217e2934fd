/*
 * Wraps a java.util.logging Logger so that one program component can write typed log records to
 * standard output, standard error, an in-memory buffer or a file, and can read back, clear and
 * check that output for errors. Each logging method packs an array of parameters whose first entry
 * is a Semantics value. A filter drops records whose Semantics is switched off in the activation
 * map, and the inner formatter picks a line layout from the record's message constant. Handler,
 * buffer, file name and close flag are shared state that every handler switch resets together, and
 * public methods that touch them are synchronized.
 */
package GalreFen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

public class Logging {
    
    /**
     * Null when the logger was built without a manager; it is only read in the constructor.
     */
    private J2OManager manager;
    /**
     * Shown as the number after "J2OLOG_" at the start of every formatted line, so output from
     * several instances can be told apart.
     */
    private int counter;
    
    private Logger logger;
    /**
     * Gates the info-like methods before they log at all; error and warning ignore it.
     */
    private boolean infoActivated;
   
    /**
     * Non-null only while the BUFFER destination is in use, which is the only case where
     * getContents returns text.
     */
    private ByteArrayOutputStream byteArray = null;
    private Handler handler = null;
    /**
     * Non-null only while the FILE destination is in use; clear uses it to open the file again.
     */
    private String filename = null;
    private boolean errorsLogged = false;
    /**
     * True when the current handler is closed on replacement or in finalize: FILE handlers, or
     * caller handlers passed as closable.
     */
    private boolean handlerMustClose = false;
    private boolean debugMode = false;
    
    String name = "";

    void setDebugMode(boolean flag) {
        debugMode = flag;
    }

    /**
     * ERR uses a ConsoleHandler, which writes to System.err.
     */
    enum Destination { OUT, ERR, BUFFER, FILE }
    /**
     * The display names are printed by info, event and correlation lines, for example "OWL-Class
     * creation: a, b".
     */
    enum Semantics { INFO("Info"), CONTROLFLOW("Controlflow"), OCC("OWL-Class creation"),
        OPC("OWL-Property creation"),  OIC("OWL-Indiviudual creation"), 
        JOC("Java-Object creation"), DC("Data Change"), ERROR("Error"); 
        private String name;
        public String getName() {return name;}
        Semantics(String name) { this.name = name; } 
    };
    /**
     * Filled for every Semantics value by the constructor, so isActive finds an entry for each
     * value.
     */
    private Map<Semantics, Boolean> activation = new HashMap<>();
    enum Origin { USAGE, JAVA, ONTOLOGY, INDIVIDUAL, REASONER, UNCLEAR  }

    
    //constructor
    public Logging(J2OManager manager) {
        // Without a manager, counter 0 gives the prefix "J2OLOG_0: " and debug mode starts off.
        if(manager == null) {
            this.manager = null;
            debugMode = false;
            counter = 0;
            name = "Logger";
        } else {
            this.manager = manager;
            this.debugMode = manager.isInDebugMode();
            this.counter = manager.getNumber();
            name = manager.getName() + "_Logger";
        }
                
        // Each instance has a logger of its own, so two managers with the same name do not write
        // each other's records through their handlers.
        logger = Logger.getAnonymousLogger();
        // Keeps records from also reaching the root logger's console handler, so each record is
        // printed once, in this class's format.
        logger.setUseParentHandlers(false);
        // The Logger itself passes every level; the only selection is the Semantics filter and the
        // infoActivated flag.
        logger.setLevel(Level.ALL);

        handler = new StreamHandler(System.out, new J2OFormatter());

        // The filter field is set by its initializer before the constructor body runs, so it is
        // not null here.
        handler.setFilter(filter);
        logger.addHandler(handler);
        infoActivated = true;
        this.activate(true);
        // Logs this object as installed, giving a first line such as "Logging <name> installed
        // (date)".
        this.installation(this);
    }
    
    public String getName() {
        return name;
    }

    //Handler selection
    public  synchronized void setHandler (Destination where, String filename) throws IOException {
        this.filename = null;
        // Closes the old handler only if it was a file or a closable caller handler; System.out
        // and System.err stay open.
        if (handlerMustClose) handler.close();
        handlerMustClose = false;
        errorsLogged = false;
        byteArray = null;
        logger.removeHandler(handler);
        // The old formatter is kept so a custom formatter survives a change of destination.
        java.util.logging.Formatter formatter = handler.getFormatter();
        switch (where) {
            case OUT:
                handler = new StreamHandler(System.out, formatter);
                break;
            case ERR:
                handler = new ConsoleHandler();
                break;
            case BUFFER:
                byteArray = new ByteArrayOutputStream();
                handler = new StreamHandler(byteArray, formatter);
                break;
            case FILE:
                // Opened without append, so an existing file at this pattern is written over.
                handler = new FileHandler(filename);
                this.filename = filename;
                handlerMustClose = true;
                break;
            default:
                break;
        }  
        // ConsoleHandler and FileHandler bring their own default formatters; this line replaces
        // them with the carried-over one.
        handler.setFormatter(formatter);
        handler.setFilter(filter);
        logger.addHandler(handler);
    }
    
    public synchronized void setHandler (Handler newHandler, boolean closable) {
        this.filename = null;
        if (handlerMustClose) handler.close();
        // The caller decides whether this handler is closed on the next switch or in finalize.
        handlerMustClose = closable;
        errorsLogged = false;
        byteArray = null;
        logger.removeHandler(handler);
        // The new handler takes the current formatter and filter, so output keeps the same layout
        // and Semantics selection.
        newHandler.setFormatter(handler.getFormatter());        
        handler = newHandler;
        newHandler.setFilter(filter);
        logger.addHandler(newHandler);
    }
    
    public synchronized String getContents() {
        // StreamHandler buffers its output, so it is flushed first or the latest records would be
        // missing from the text.
        handler.flush();
        return byteArray == null ? "" : byteArray.toString();
    }
    
    public synchronized boolean hasContents() {
        handler.flush();
        return byteArray != null && !byteArray.toString().isEmpty();
    }    
    
    public synchronized void clear(){
        handler.flush();
        // Only a log file is closed, as it is opened again below; a handler set by the caller
        // cannot be reopened and stays in use.
        if (handlerMustClose && filename != null) handler.close();
        errorsLogged = false;
        // Empties the buffer in place; the BUFFER handler keeps writing into the same stream.
        if (byteArray != null) byteArray.reset();
        if (filename != null) 
            try {
                // Opening the file again without append empties it, which is how clear removes
                // file contents.
                setHandler(Destination.FILE, filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
    }
    
    public synchronized boolean hasErrors() {
        return errorsLogged;
    }
        
    public synchronized void setFormatter(java.util.logging.Formatter formatter) {
        handler.setFormatter(formatter);
    }
    
    public synchronized void resetFormatter() {
        handler.setFormatter(new J2OFormatter());
    }

    
    //Semantics selection
    public boolean isActive(Semantics semantics){
        // Unboxes the map's Boolean; it works because the map holds an entry for every Semantics
        // value.
        return activation.get(semantics);
    }
    
    public synchronized void activate(Semantics... semantics) {
        // Every value is reset first, so the call replaces the previous selection; for example
        // activate(OCC) lets OCC and ERROR records through but drops CONTROLFLOW, so entering and
        // exiting print nothing.
        for (Semantics sem : Semantics.values()) activation.put(sem, false);
        for (Semantics sem : semantics) activation.put(sem, true);
        // Records with ERROR semantics, used by error and warning, pass after this call even if
        // not listed.
        activation.put(Semantics.ERROR, true);
    }
    
    /**
     * Final because the constructor calls it. Passing false also switches off ERROR, so error and
     * warning records are dropped too.
     */
    public final synchronized void activate(boolean b) {
        for (Semantics semantics : Semantics.values()) activation.put(semantics, b);
    }

    public void activateInfo(boolean active) {
        this.infoActivated = active;
    }
    
    //Elaborate filter
    private Semantics getSemantics(LogRecord record) {
        // Each logging method here puts the Semantics value at index 0 of the parameter array.
        return (Semantics) record.getParameters()[0];
    }
    private Filter filter = new Filter() {
        public boolean isLoggable(LogRecord record) {
            return isActive( getSemantics(record));
        }
    };
            
    
    /**
     * The formatter compares messages with == against these objects, and the logging methods pass
     * these same objects, so the comparison finds them. EXITING has a trailing space so it lines
     * up with ENTERING.
     */
    static final String ENTERING = "Entering";
    static final String EXITING = "Exiting ";
    static final String INSTALLATION = "installed ";
    static final String INFO = "info";
    static final String ERROR = "ERROR";
    static final String WARNING = "WARNING";
    static final String CORRELATION = "Correlation";
   
    
    //Formatter
    private class J2OFormatter extends java.util.logging.Formatter {
        
        /**
         * Joins the entries with ", ", for example {"a", 3, null} gives "a, 3, null". Throwables
         * are left out of the list, and only the last one is kept; its message and stack trace go
         * on new lines after the list. An empty array gives "".
         */
        private String formatObjects(Object[] objects) {
            String s = "";
            if(objects.length == 0) {
                return s;
            }
            Throwable exception = null;
            for(Object object : objects) {
                if(object instanceof Throwable) {
                    exception = (Throwable) object;
                    continue;
                }
                s += (object == null ? "null" : object.toString()) + ", "; 
            }
            if (exception != null) {
                s += "          \n";
                if(exception.getMessage() != null) {
                    s += exception.getMessage() + "\n";
                }
                s += (Utilities.stackTraceString(exception));
            } else {
                // Removes the final ", ". This branch only runs when there is no Throwable; with
                // one present, the trailing separator stays before the line break.
                s = s.substring(0, s.length()-2);
            }
            return s;
        }
      
        private String formatTrace(LogRecord record) {       
            // Passes this class's name to the helper. A null frame leaves the method text empty.
            StackTraceElement frame = Utilities.findStackFrame("GalreFen.Logging");
            String method = "";
            if (frame != null) {
                String classname = frame.getClassName();
                // Keeps the simple class name, e.g. "GalreFen.J2OManager" gives "J2OManager"; with
                // no dot, lastIndexOf gives -1 and the whole name is kept.
                classname = classname.substring(classname.lastIndexOf(".") + 1, classname.length());
                method =   classname + "." + frame.getMethodName();
            }
            String message = record.getMessage();
            String date = new Date(record.getMillis()).toString();
            // Index 1 holds the varargs array that entering or exiting received.
            String parameters = formatObjects((Object[])record.getParameters()[1]);
            return message + " " + method + " with " + parameters  + " (" + date + ")\n";   
        }
                
        private String formatInstallation(LogRecord record) {       
            String message = record.getMessage();
            // Index 1 holds the object given to installation, and its simple class name starts the
            // line.
            Object system = record.getParameters()[1];
            String name = Utilities.getName(system);
            String date = new Date(record.getMillis()).toString();
            return system.getClass().getSimpleName() + " " + name + " " + message + " (" + date + ")\n";
        }
         
        
        private String formatInfo(LogRecord record) {
            Semantics semantics = (Semantics) record.getParameters()[0];
            String date = new Date(record.getMillis()).toString();
            // event also uses the INFO message, so its caller-given Semantics name is the label
            // here instead of "Info".
            String s = semantics.getName() + ": " + formatObjects((Object[])record.getParameters()[1]);
            return s + " (" + date + ")\n";  
        }
                
        private String formatError(LogRecord record) {
            StackTraceElement frame = Utilities.findStackFrame("GalreFen.Logging");
            String method = "";
            if (frame != null) {
                method = ", in Method " + frame.getClassName() + "." + frame.getMethodName();
            }
            String message;
            // Index 1 is the caller's text and index 2 is the Origin, giving lines such as "ERROR
            // text, origin JAVA, in Method pkg.C.m: a, b (date)".
            message = (String)record.getParameters()[1];
            Origin origin = (Origin)record.getParameters()[2];
            String date = new Date(record.getMillis()).toString();
            String s = record.getMessage() + " " + message + ", origin " +  origin.name() + method + ": ";
            Object[] objects = (Object[])record.getParameters()[3];
            s += formatObjects(objects);
            return s + " (" + date + ")\n";
        }
        
        private String formatCorrelation(LogRecord record) {
            Semantics semantics = (Semantics) record.getParameters()[0];
            String date = new Date(record.getMillis()).toString();
            // Produces "Correlation: <semantics name>: objects", with two spaces before the date.
            String s = record.getMessage() + ": " +  semantics.getName() + ": ";
            s += formatObjects((Object[])record.getParameters()[1]);
            return s + "  (" + date + ")\n";
        }
        
        
        @Override
        public String format(LogRecord record) {
            // counter is read each time a record is formatted, with the value fixed in the
            // constructor.
            String prefix = "J2OLOG_" +(counter) + ": ";
            String message = record.getMessage();
            if(message == ENTERING || message == EXITING) {
                 return prefix + formatTrace(record);
            }
            if(message == INSTALLATION) {
                return prefix + formatInstallation(record);
            }
            if(message == INFO) {
                return prefix + formatInfo(record);
            }
            if(message == ERROR || message == WARNING) {
                return prefix + formatError(record);
            }
            if(message == CORRELATION) {
                return prefix + formatCorrelation(record);
            }
            // A message that matches none of the constants falls back to the standard Formatter
            // text.
            return prefix + formatMessage(record);
        }
        
        
    }
    
    public void flush() {
        handler.flush();
    }
    
    public synchronized void entering(Object... objects) {
        // Records dropped here are never built; records that pass still meet the Semantics filter.
        if(this.infoActivated) {
            logger.log(Level.INFO, Logging.ENTERING, new Object[] { Semantics.CONTROLFLOW, objects} );
            if(debugMode) {
                // In debug mode each record is flushed at once, so output appears even if the
                // program stops right after.
                handler.flush();
            }
        }
    }
    
    public synchronized void exiting(Object... objects) {
        if(this.infoActivated) {
            logger.log(Level.INFO, Logging.EXITING, new Object[] { Semantics.CONTROLFLOW, objects} );
            if(debugMode) {
                handler.flush();
            }
        }
    }
    
    public synchronized void installation(Object object) {
        if(this.infoActivated) {
            logger.log(Level.INFO, INSTALLATION, new Object[] { Semantics.CONTROLFLOW, object} );
            if(debugMode) {
                handler.flush();
            }
        }
    }
    
    public synchronized void info(Object... objects) {
        if(this.infoActivated) {
            logger.log(Level.INFO, Logging.INFO, new Object[] { Semantics.INFO, objects } );
            if(debugMode) {
                handler.flush();
            }
        }
    }
    
    public synchronized void error(String message, Origin origin, Object... objects) {
        // Set before the filter runs, so hasErrors reports true even when ERROR records are
        // switched off.
        errorsLogged = true;
        logger.log(Level.SEVERE, Logging.ERROR, new Object[] { Semantics.ERROR, message, origin, objects } );    
        handler.flush();
        if(debugMode) {
            // new Throwable() captures the current call stack, which the second record prints as
            // the place where the program stops.
            String trace = Utilities.stackTraceString(new Throwable());
            logger.log(Level.SEVERE, Logging.ERROR, new Object[] { Semantics.ERROR, "System terminates in debug mode", origin, new Object[]{trace} } ); 
            // Flushes, and closes a file handler, before the JVM exits, so the final records are
            // written out.
            finalize();
            System.exit(1);
        }
    }
    
    public synchronized void event(Semantics semantics, Object... objects) {
        if(this.infoActivated) {
            // Uses the INFO message constant, so formatInfo lays out these records, but the filter
            // tests the given Semantics.
            logger.log(Level.INFO, Logging.INFO, new Object[] { semantics, objects } );
            if(debugMode) {
                handler.flush();
            }
        }
    }
    
    public synchronized void warning(String message, Origin origin, Object... objects) {
        // Uses ERROR semantics and the error layout, but does not set errorsLogged and never stops
        // the program.
        logger.log(Level.WARNING, Logging.WARNING, new Object[] { Semantics.ERROR, message, origin, objects } );
        handler.flush();
        
    }
    
    public synchronized void correlation(Semantics semantics, Object... objects) {
        if(this.infoActivated) {
            logger.log(Level.INFO, Logging.CORRELATION, new Object[] {semantics, objects } );
            if(debugMode) {
                handler.flush();
            }
        }
    }
    
    
    @Override
    public void finalize() {
        // error calls this directly before System.exit.
        handler.flush();
        if (handlerMustClose) handler.close();
    }
           
}
