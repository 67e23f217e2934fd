/*
 * Static helpers built on Java reflection: they sort method return types into element classes,
 * load classes from .class files and directories, copy fields between objects by name and type,
 * treat public int fields as bit sets, test java.lang.reflect.Type values, and look up BCEL types.
 * There are also text helpers that align key/value lines and sort command-line arguments. The only
 * shared state is classLoader, which classFromFile uses after name lookups fail. getComponentClass
 * and isRelational run the same case analysis: one returns the element class, the other whether
 * there is one. transferFields and transferCommonFields walk from the topmost superclass down
 * through findField and transferField, and a failure inside transferField ends the process.
 */
package GalreFen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.bcel.Constants;
import org.apache.bcel.Repository;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.util.BCELifier;

public class Utilities {

  /**
   * Used by classFromFile only after every Class.forName attempt has failed; it is given the
   * file's absolute path.
   */
  static private FileClassLoader classLoader = new FileClassLoader ();

  /**
   * Examples: a method returning List<String> gives String, and one returning plain String also
   * gives String, because its generic type is that same Class.
   */
  static Class getReturnClass (Method mt) {

    // In some (many?) situations it is
    // not enough merely to retrieve the return type of a Method object
    // but also to get the generic return type in order to be able to get
    // e.g. the component types of a Collection

    return getComponentClass (mt.getReturnType (), mt.getGenericReturnType ());
  }

  /**
   * Gives the element class of a member type. A primitive gives itself, an array of primitives or
   * of plain classes gives its component, Collection<X> gives X, and a non-generic class or raw
   * collection gives itself. It gives null for void, nested arrays, generic arrays, other
   * generics, several type arguments, array arguments and wildcard arguments.
   */
  static Class getComponentClass (Class cl, Type ty) {

    /**
     * If this is a void method: return null
     */
    if (cl == void.class) return null;

    /**
     * If this class is a primitive: return the class
     */
    if (cl.isPrimitive ()) return cl;

    /**
     * Is this an array? If so, we require an array of primitives
     */
    if (cl.isArray ()) {
		Class acl = cl.getComponentType ();

      /**
       * Component type is an array
       */
      if (acl.isArray ()) return null;

      /**
       * Component type is a primitive: return that
       */
      if (acl.isPrimitive ()) return acl;

      Type aty;

      try {
	// String[] has a plain Class as its generic type, so this cast throws and the catch returns
	// String. List<String>[] gives a GenericArrayType whose parameterized component is not the raw
	// List class, so the result is null.
	aty = ((GenericArrayType)ty).getGenericComponentType ();
	/**
	 * If concrete types, require an array of primitives (checked above)
	 */
	if (acl == aty) return acl;
	else return null;
      }
      /**
       * A raw array, what to do?
       * Can't query the generic type, but still should be a *-valued association
       */
      catch (ClassCastException cce) {
	return acl;
      }
    }

    /**
     * If the generic type is equal to the class,
     * we have a single valued association: return the class
     */
    if (cl == ty) return cl;

    /**
     * If not a Collection - disallow
     */
    try {
		// asSubclass throws ClassCastException for a non-Collection, so a Map<K,V> return type
		// gives null here.
		cl.asSubclass (Collection.class);
    } catch (ClassCastException cce) {
      return null;
    }

    // Only a parameterized Collection such as Set<Foo> gets here, because a raw Set already
    // returned itself at the identity check above.
    Type[] types = ((ParameterizedType)ty).getActualTypeArguments ();

    /**
     * If more than one type argument, what to do?
     */
    if (types.length > 1) {
		return null;
    } else try {

      /**
       * Disallow if rcl is an array (we want Collection<Something> where Something is not an array
       */
	  Class rcl = (Class) types[0];
      if (!rcl.isArray ()) return rcl;
      else return null;
    } catch (ClassCastException cce) {
      return null;
    }
  }

  /**
   * Gives the key and value type arguments of a Map-returning method, e.g. Map<String,Integer>
   * gives [String, Integer], and null for a non-Map return. A raw Map return type is not a
   * ParameterizedType, so the cast throws ClassCastException to the caller.
   */
  public static Type[] returnsMap (Method mt) {
    if (!Map.class.isAssignableFrom (mt.getReturnType ())) return null;
    ParameterizedType pt = ((ParameterizedType)mt.getGenericReturnType ());
    return pt.getActualTypeArguments ();
  }

  /**
   * Mirrors getComponentClass but answers whether the return type is many-valued. It is true for
   * arrays of primitives or plain classes and for Collection<X> with one non-array class argument.
   * It is false for void and primitives, plain and raw-collection types, nested arrays and other
   * generics.
   */
  static boolean isRelational (Method mt) {

    /**
     * First get class and type from method
     */
    Class cl = mt.getReturnType ();
    Type ty = mt.getGenericReturnType ();

    /**
     * If this class is a primitive: return false
     */
    if (cl.isPrimitive ()) return false;

    /**
     * Is this an array? If so, we require an array of primitives
     */
    if (cl.isArray ()) {
		Class acl = cl.getComponentType ();

      /**
       * Component type is an array
       */
      if (acl.isArray ()) return false;

      /**
       * Component type is a primitive: return true
       */
      if (acl.isPrimitive ()) return true;

      Type aty;

      try {
	aty = ((GenericArrayType)ty).getGenericComponentType ();
	/**
	 * If concrete types, require an array of primitives (checked above)
	 */
	if (acl == aty) return true;
	else return false;
      }
      /**
       * A raw array? A *-valued association
       */
      catch (ClassCastException cce) {
	return true;
      }
    }

    /**
     * Disallow this if the generic type is equal to the class:
     * we should have a single valued association
     */
    if (cl == ty) return false;

    /**
     * If not a Collection - disallow
     */
    try {
		cl.asSubclass (Collection.class);
    } catch (ClassCastException cce) {
      return false;
    }

    Type[] types = ((ParameterizedType)ty).getActualTypeArguments ();

    /**
     * If more than one type argument, disallow
     */
    if (types.length > 1) return false;
    else try {

      /**
       * Disallow if rcl is an array (we want Collection<Something> where Something is not an array
       */
	  Class rcl = (Class) types[0];
      if (!rcl.isArray ()) return true;
      else return false;
    } catch (ClassCastException cce) {
      return false;
    }
  }

  /**
   * Accepts every primitive class (void included, since Class.isPrimitive reports it), String,
   * Boolean and any Number subclass such as Integer or BigDecimal. Character and all other classes
   * give false.
   */
  static boolean isOWLDatatype (Class jcl) {

    if (jcl.isPrimitive()) return true;

    if (jcl == String.class) return true;
    if (jcl == Boolean.class) return true;

    if (Number.class.isAssignableFrom (jcl)) return true;

    return false;
  }

  /**
   * A plain array Class, or a null jty, lands in the catch and yields its component unless that is
   * itself an array: String[] gives String, int[][] gives null. For a GenericArrayType, isClass
   * must accept the generic component, so a parameterized component gives null.
   */
  static Class isArrayType (Class jcl, Type jty) {

    if (!jcl.isArray ()) return null;

    Type jty_ = null;
    Class jcl_ = null;

    try {
      GenericArrayType ar = (GenericArrayType)jty;
      jty_ = ar.getGenericComponentType ();
    } catch (Exception ex) {
      jcl_ = jcl.getComponentType ();
      if (jcl_.isArray ()) return null;
      else return jcl_;
    }

    return (isClass (jty_) != null ? jcl.getComponentType () : null);
  }

  /**
   * Repeats s n times, e.g. ("ab", 3) gives "ababab"; for zero or negative n the loop never runs.
   */
  public static String concatenate (String s, int n) {
    String r = "";

    for (int i = 0; i < n; i++) r += s;
    return r;
  }

  /**
   * Pads each key to the longest key so the separators line up. With "=", the text
   * "a=1\nlong=2\nplain" gives l = 4 and the lines "a   =1", "long=2" and "     plain", the last
   * padded by l plus the separator length. separator is a regular expression. A line with several
   * separators puts each later piece on its own line, starting with the separator.
   */
  public static String adjustPairs (String text, String separator) {
    String[] lines;
    String[] pair;

    int l = 0;

    lines = text.split ("\n");

    for (String line : lines) {
      pair = line.split (separator);
      // Only lines that contain the separator count toward the key width l.
      if (pair.length > 1) l = (l < pair [0].length () ? pair [0].length () : l);
    }

    String result = "";

    for (String line : lines) {
      pair = line.split (separator);
      if (pair.length == 1) result += concatenate (" ", l + separator.length ()) + line + "\n";
      else {
		result += pair [0] + concatenate (" ", l - pair [0].length ());
		for (int i = 1; i < pair.length; i++) result += separator + pair [i] + "\n";
      }
    }

    // Drops the newline appended after the last line.
    return result.substring (0, result.length ()-1);
  }

  /**
   * Returns {postfix map, key map, rest list}. A parameter ending in a postfix joins that
   * postfix's list. Otherwise a pending key takes it as its value. Otherwise a key name becomes
   * pending and anything else goes to rest. With postfixes {".owl"}, keys {"-o"} and "a.owl -o out
   * x", this gives {".owl": [a.owl]}, {"-o": out}, [x].
   */
  public static Object[] parseParameters (String[] parameters, Set<String> postfixes, Set<String> keys) {

    HashMap<String, ArrayList<String>> postFixParameters = new HashMap<String, ArrayList<String>> ();
    HashMap<String, String> keyValues = new HashMap<String, String> ();
    ArrayList<String> rest = new ArrayList<String> ();
    Map<String, Boolean> keyFlags = new HashMap<String, Boolean> ();

    for (String key : keys) keyFlags.put (key, Boolean.FALSE);

    for (String postfix : postfixes) {
      ArrayList<String> list = new ArrayList<String> ();
      postFixParameters.put (postfix, list);
    }

    for (String parameter : parameters) {
      boolean found = false;
      for (String postfix : postfixes) {
		// Postfixes are checked first, so in "-o b.owl" the b.owl goes under its postfix and -o
		// stays pending for the next argument.
		if (parameter.endsWith (postfix)) {
		  postFixParameters.get (postfix).add (parameter);
		  found = true;
		  break;
		}
      }
      if (!found) {
		// A pending key takes this parameter as its value even when the parameter is itself a key
		// name. A repeated key overwrites its earlier value, and a key still pending at the end
		// gets no entry.
		for (Map.Entry<String,Boolean> keyFlag : keyFlags.entrySet ()) {
		  if (keyFlag.getValue () == Boolean.TRUE) {
			keyValues.put (keyFlag.getKey (),  parameter);
			keyFlags.put (keyFlag.getKey (), Boolean.FALSE);
			found = true;
			break;
		  }
		}
		if (!found) {
		  if (keys.contains (parameter)) keyFlags.put (parameter, Boolean.TRUE);
		  else rest.add (parameter);
		}
      }
    }

    return new Object[] {postFixParameters, keyValues, rest};
  }

  /**
   * Tries names built from the path through Class.forName. With ".class" stripped,
   * /w/bin/p/q/A.class tries A, then q.A, then p.q.A and so on, returning the first that loads.
   * Only then is the absolute path given to classLoader, and any Error it throws is rethrown as
   * ClassNotFoundException with the Error as cause.
   */
  public static Class classFromFile (File file) throws ClassNotFoundException {

    Class jcl;

    String classname = file.getAbsolutePath ();

    if (classname.endsWith (".class")) {
      classname = classname.substring (0,classname.length () - 6);
    }

    jcl = null;

    // Split this file name in order to find a location of this type in the class path

    String[] parts = classname.split (Pattern.quote (System.getProperties ().getProperty ("file.separator")));

    classname = parts [parts.length-1];

    for (int i = parts.length-2; i >= 0; i--) {

      try {

		jcl = Class.forName (classname);
      } catch (ClassNotFoundException cnf) {}

      if (jcl != null) {
		return jcl;
      }

      classname = parts [i] + "." + classname;
    }

    // If we are not unlucky, we should have found a class by now

    try { // Have to catch Errors, too.

      jcl = classLoader.loadClass (file.getAbsolutePath ());
    }

    catch (Error er) {
		throw new ClassNotFoundException (er.getMessage (), er);
    }

    return jcl;
  }

  /**
   * Loads each *.class file directly inside directory and returns {list of classes, error text}.
   * Each failure adds one indented line with the file and its message. The heading is added only
   * if something failed. directory must be a readable directory, since listFiles returns null
   * otherwise.
   */
  public static Object[] classesFromDirectory (File directory) {

    Class jcl;
	ArrayList<Class> classes = new ArrayList<Class> ();
	String errors = "";
    String blanks = "     ";

    jcl = null;

    for (File file : directory.listFiles (new FilenameFilter () {
		public boolean accept (File f, String s) {
		  return s.endsWith (".class");
		}
      })) {

      try {
		jcl = classFromFile (file);
      }

      catch (Exception ex) {
		errors += blanks + file + " " + ex.getMessage () + "\n";
		continue;
      }

      if (jcl != null) {
		classes.add (jcl);
      }
    }

    if (!errors.isEmpty ()) errors = "Errors when loading class files from directory " + directory + ":\n" + errors;

    return new Object[] {classes, errors};
  }

  /**
   * Applies function to each element of an array (primitive arrays are boxed by Array.get) or
   * Collection, or else to object itself. It stops at the first false and returns it, and null
   * counts as success. Nested arrays are passed whole, not flattened.
   */
  public static boolean map (Object object, Function function) {

    if (object == null) return true;

    if (object.getClass ().isArray ()) {
		int length = Array.getLength (object);
		for (int i = 0; i < length; i++) {
		  if (!function.apply (Array.get (object, i))) return false;
		}
		return true;
      } else if (object instanceof Collection) {
		for (Object element : (Collection<Object>)object) {
		  if (!function.apply (element)) return false;
		}
		return true;
      } else {
		return function.apply (object);
      }
  }

  /**
   * Walks outward from this method. Frames before the first class starting with prefix are
   * skipped, then further prefix frames and classes starting with java, sun. or org. The first
   * remaining frame is returned, or null. With prefix "GalreFen", this method's own frame starts
   * the prefix run, so the result is the nearest caller outside the package and those libraries.
   */
  public static StackTraceElement findStackFrame (String prefix) {

    boolean lookingForPrefix = true;
    boolean prefixFound;

    for (StackTraceElement frame : new Throwable ().getStackTrace ()) {
      String cname = frame.getClassName ();

      prefixFound = cname.startsWith (prefix);
	  
      if (lookingForPrefix) {

		if (prefixFound) lookingForPrefix = false;

      } else {
		if (prefixFound) continue;

		// Skip frames of library and runtime packages

		if (            cname.startsWith ("java")) continue;
		if (            cname.startsWith ("sun."))  continue;
		if (            cname.startsWith ("org."))  continue;

		return frame;

      }
    }

    return null;
  }

  /**
   * Captures, as a String, the same text printStackTrace would write, causes included.
   */
  public static String stackTraceString (Throwable ex) {
    StringWriter buffer = new StringWriter ();
    ex.printStackTrace (new PrintWriter (buffer));
    return buffer.toString ();
  }

  /**
   * Calls a public no-argument method, inherited ones included. Lookup failures, and exceptions
   * thrown by the method (wrapped in InvocationTargetException), reach the caller.
   */
  public static Object invoke0 (Object object, String methodname) throws Exception {
    return object.getClass ().getMethod (methodname).invoke (object);
  }

  /**
   * Uses a public getName() result and falls back to toString() when the lookup, the call or the
   * String cast fails.
   */
  public static String getName (Object object) {

    try {
      return (String)invoke0 (object, "getName");
    } catch (Exception ex) { return object.toString (); }
  }

  /**
   * Sets a public static primitive boolean field. getField also finds public fields inherited from
   * superclasses or interfaces.
   */
  public static void setStaticField (Class jcl, String name, boolean value) throws Exception {

    Field field = jcl.getField (name);

    field.setBoolean (null, value);
  }

  /**
   * Sets any public static field; a primitive field takes the matching wrapper value, unwrapped.
   */
  public static void setStaticField (Class jcl, String name, Object value) throws Exception {

    Field field = jcl.getField (name);

    field.set (null, value);
  }

  public static void setObjectField (Object object, String name, Object value) throws Exception {
    Field field = object.getClass ().getField (name);

    field.set (object, value);
  }

  /**
   * Treats a public int field as a bit set and ORs flag into it, e.g. 0b0001 with flag 0b0100
   * becomes 0b0101.
   */
  public static void setObjectFlag (Object object, String name, int flag) throws Exception {
    Field field = object.getClass ().getField (name);
    int value   = field.getInt (object);
    value      |= flag;
    field.setInt (object, value);
  }

  /**
   * True if any bit of flag is set, so a multi-bit flag needs only one of its bits.
   */
  public static boolean getObjectFlag (Object object, String name, int flag) throws Exception {
    Field field = object.getClass ().getField (name);
    int value   = field.getInt (object);
    return (value & flag) != 0;
  }

  /**
   * Clears only flag's bits and keeps the others.
   */
  public static void resetObjectFlag (Object object, String name, int flag) throws Exception {
    Field field = object.getClass ().getField (name);
    int value   = field.getInt (object);
    value      &= ~flag;
    field.setInt (object, value);
  }

  /**
   * Returns the state before clearing: 0b0101 with flag 0b0100 returns true and stores 0b0001, and
   * a second call then returns false.
   */
  public static boolean getAndResetObjectFlag (Object object, String name, int flag) throws Exception {
    Field field = object.getClass ().getField (name);
    int value   = field.getInt (object);
    field.setInt (object, value & ~flag);
    return (value & flag) != 0;
  }

  /**
   * Returns whether flag was already set, then stores the field with flag set.
   */
  public static boolean getAndSetObjectFlag (Object object, String name, int flag) throws Exception {
    Field field = object.getClass ().getField (name);
    int value   = field.getInt (object);
    field.setInt (object, value | flag);
    return (value & flag) != 0;
  }

  /**
   * The list has a fixed size and is backed by the varargs array. A single Object[] argument
   * becomes that array rather than one element.
   */
  public static List<Object> asList (final Object... args) {
    return Arrays.asList (args);
  }

  /**
   * Prints the environment variables, then the system properties, each aligned by adjustPairs on
   * "=".
   */
  public static void main (String[] args) {

    System.out.println ("Environment Variables");

    System.out.println (getEnvirentmentVariables ());

    System.out.println ("\nSystem Properties");

    System.out.println (getSystemProperties ());
  }

  /**
   * Prints the current call stack, starting at this method, to standard error without throwing.
   */
  public static void printStack () {
    Throwable t = new Throwable ();
    t.printStackTrace ();
  }

  /**
   * "int" becomes "java.lang.Integer", "char" becomes "java.lang.Character", "long" becomes
   * "java.lang.Long".
   */
  public static String getWrapperType (BasicType bet) {
    String name = bet.toString ();
    if (name.equals ("int")) name = "integer";
    if (name.equals ("char")) name = "character";
    // Only the first letter is capitalized, e.g. "double" gives "java.lang.Double". int and char
    // are renamed first because their wrapper names differ from their primitive names.
    return ("java.lang." + name.substring (0,1).toUpperCase () + name.substring (1));
  }

  /**
   * Matches by name, so a reference type gives null, as does any name outside the scanned range of
   * codes.
   */
  public static BasicType getBasicType (Class cl) {
    BasicType bt;
    String name = cl.getName ();

    // BCEL type codes of the basic types, boolean up to long
    for (byte b = Constants.T_BOOLEAN; b <= Constants.T_LONG; b++) {
      bt = BasicType.getType (b);
      if (bt.toString ().equals (name)) return bt;
    }

    return null;
  }

  /**
   * Writes the BCELifier output for the class found through BCEL's Repository. It goes to standard
   * output when filename is null, otherwise to that file, which is then closed; System.out is left
   * open.
   */
  public static void bcelify (Class jcl, String filename) throws ClassNotFoundException, FileNotFoundException {
    JavaClass jclb = Repository.lookupClass (jcl);
    PrintStream out;

    out = (filename == null ? System.out : new PrintStream (filename));

    BCELifier bclf = new BCELifier (jclb, out);

    bclf.start ();

    if (filename != null) out.close ();
  }

  /**
   * Searches from the topmost superclass down, so an ancestor's matching field wins over a
   * same-named one in a subclass. A field must have exactly this name and type. A same-named field
   * of another type gives null at that level, and the search goes back down to the subclasses.
   */
  private static Field findField (Class jcl, String name, Type type) {

    Class superclass = jcl.getSuperclass ();
    Field field = null;

    if (superclass != null) field = findField (superclass, name, type);

    if (field != null) return field;

    try {

      field = jcl.getDeclaredField (name);

    } catch (Exception ex) {
      return null;
    }

    return (field.getType ().equals (type) ? field : null);
  }

  /**
   * Copies into toObject every non-static field declared in toClass or its superclasses,
   * superclasses first, when findField finds a field of the same name and exact type in
   * fromObject's class hierarchy. Unmatched fields keep their value. Private fields are included,
   * since transferField opens access.
   */
  public static void transferFields (Object fromObject, Object toObject, Class toClass) {
    Class toSuperclass = toClass.getSuperclass ();

    if (toSuperclass != null) transferFields (fromObject, toObject, toSuperclass);

    for (Field toField : toClass.getDeclaredFields ()) {

      if ((toField.getModifiers () & Modifier.STATIC) == Modifier.STATIC) continue;

      Field fromField = findField (fromObject.getClass (), toField.getName (), toField.getType ());

      if (fromField != null) transferField (fromObject, fromField, toObject, toField);
    }
  }

  /**
   * Opens both fields, copies the value, and closes access again in finally. Any exception prints
   * its trace and exits the JVM with status 1.
   */
  private static void transferField (Object fromObject, Field fromField, Object toObject, Field toField) {
    try {
      toField.setAccessible (true);
      fromField.setAccessible (true);

      if (toField.isAccessible () && fromField.isAccessible ()) {
		toField.set (toObject, fromField.get (fromObject));
      }
    } catch (Exception ex) {
      ex.printStackTrace ();
      System.exit (1);
    } finally {
      toField.setAccessible (false);
      fromField.setAccessible (false);
    }
  }

  /**
   * Fills only the fields of toObject that isNull judges empty, each from the first of
   * fromObjects[0..w-1] that has a field of the same name and type. w must not exceed the array
   * length, and those entries must be non-null. The first match is copied even if its own value is
   * empty, and later sources are not consulted.
   */
  public static void transferCommonFields (Object[] fromObjects, int w, Object toObject, Class toClass) {
    Class toSuperclass = toClass.getSuperclass ();

    if (toSuperclass != null) transferCommonFields (fromObjects, w, toObject, toSuperclass);

    for (Field toField : toClass.getDeclaredFields ()) {

      if ((toField.getModifiers () & Modifier.STATIC) == Modifier.STATIC) continue;

      try {
		// Private fields are read too; if reading still fails, the field is treated as empty and
		// may be overwritten.
		toField.setAccessible (true);
		Object value = toField.get (toObject);
		if (!isNull (value)) continue;
      } catch (Exception ex) {}

      for (int j = 0; j < w; j++) {
		Object fromObject = fromObjects [j];
		Field fromField = findField (fromObject.getClass (), toField.getName (), toField.getType ());
		if (fromField != null) {
		  transferField (fromObject,  fromField, toObject, toField);
		  break;
		}
      }
    }
  }

  /**
   * Matches by simple name: Boolean with boolean, any Number subclass whose lower-cased simple
   * name equals the primitive (Double with double), and Integer with int. Character is not a
   * Number, so Character with char gives false.
   */
  static boolean isBoxable (Class wrapper, Class primitive) {

    if (!primitive.isPrimitive ()) return false;

    String  wName = wrapper.getSimpleName ();
    String pName  = primitive.getSimpleName ();

    if (wName.equals ("Boolean") && pName.equals ("boolean")) return true;
    if (!Number.class.isAssignableFrom (wrapper)) return false;

    if (wName.toLowerCase ().equals (pName)) return true;
    return (wName.equals ("Integer") && pName.equals ("int"));
  }

  /**
   * Splits on each single whitespace character, so "a  b" with '_' gives "a__b". A leading blank
   * gives a leading c, and trailing blanks are dropped, so blanks alone give "".
   */
  static String replaceWhitespace (String s, char c) {

    String[] parts = s.split ("\\s");

    String result = parts.length == 0 ? "" : parts [0];

    for (int i = 1; i < parts.length; i++) result += c + parts [i];
    return result;
  }

  /**
   * Counts as empty: null, a hashCode of 0 (Integer 0 and Long 0 among them), Boolean false,
   * zero-length arrays and empty Collections. The hash test runs early, so any other object whose
   * hash is 0 also counts as empty.
   */
  static Boolean isNull (Object object) {
    if (object == null) return true;

    if (object.hashCode () == 0) return true;

    if (object instanceof Boolean) if (!((boolean)object)) return true;

    Class jcl = object.getClass ();

    if (jcl.isArray ()) if (Array.getLength (object) == 0) return true;

    if (object instanceof Collection<?>) if (((Collection<?>)object).size () == 0) return true;

    return false;
  }

  /**
   * Maps primitive names, as Class.getName gives them, to their wrapper classes; void has no
   * entry.
   */
  private static final Map<String, Class> toWrapper;

  static {
    toWrapper = new HashMap<String, Class> ();
    toWrapper.put ("byte",    Byte.class);
    toWrapper.put ("short",   Short.class);
    toWrapper.put ("char",    Character.class);
    toWrapper.put ("int",     Integer.class);
    toWrapper.put ("long",    Long.class);
    toWrapper.put ("float",   Float.class);
    toWrapper.put ("double",  Double.class);
    toWrapper.put ("boolean", Boolean.class);
  }

  /**
   * Finds a declared constructor of any access whose single parameter is exactly argument. There
   * is no widening, boxing or supertype match, so an Integer argument does not find a constructor
   * taking Number or int.
   */
  public static Constructor findConstructor (Class jcl, Class argument) {

    for (Constructor constructor : jcl.getDeclaredConstructors ()) {
      Class[] parameters = constructor.getParameterTypes ();
      if (parameters.length == 1 && argument == parameters [0]) return constructor;
    }
    return null;
  }

  /**
   * Gives items unchanged if it already has exactly targetClass. For an array type it copies the
   * items, in iteration order, into a new array. Otherwise it adds them through a reflective
   * add(Object) on a new instance, which needs a public no-argument constructor and gives null on
   * any failure, interfaces such as List included.
   */
  public static Object transferSet (Set items, Class targetClass) {
    if (items.getClass () == targetClass) return items;

    if (targetClass.isArray ()) {
      Object arr = Array.newInstance (targetClass.getComponentType (), items.size ());
      int i = -1;
      for (Object ob : items) {
		i++;
		Array.set (arr, i, ob);
      }
      return arr;
    }

    Object collection = null;

    try {
      collection = targetClass.newInstance ();
      Method adder = targetClass.getMethod ("add", Object.class);
      for (Object item : items) adder.invoke (collection, item);
      return collection;
    } catch (Exception ex) { return null; }
  }

  /**
   * Returns t when it is an array Class; a non-array Class or any other Type kind gives null.
   */
  public static Class isArray (Type t) {
    try {
      return (((Class)t).isArray () ? (Class)t : null);
    } catch (Exception ex) { return null; }
  }

  /**
   * Returns t when it is a non-array Class; arrays and other Type kinds give null.
   */
  public static Class isClass (Type t) {
    try {
      return (((Class)t).isArray () ? null : (Class)t);
    } catch (Exception ex) { return null; }
  }

  /**
   * A null t casts without error and comes back as null.
   */
  public static ParameterizedType isParameterizedType (Type t) {
    try {
      return (ParameterizedType)t;
    } catch (Exception ex) { return null; }
  }

  /**
   * Returns the raw class of a parameterized Collection with one non-array Class argument, e.g.
   * List<String> gives List. Map<K,V>, List<int[]>, List<?> and raw types give null, the last two
   * through the caught cast failures.
   */
  public static Class isCollection (Type t) {
    try {
      ParameterizedType tp = (ParameterizedType)t;
      Class jcl = (Class)tp.getRawType ();
      if (!Collection.class.isAssignableFrom (jcl)) return null;
      Type[] arguments = tp.getActualTypeArguments ();
      if ((arguments.length == 1) && !((Class)arguments [0]).isArray ()) return jcl;
    } catch (Exception ex) {}

    return null;
  }

  /**
   * The component is erased: a parameterized type to its raw class, a type variable to its first
   * bound. Any component that does not resolve to a class gives null.
   */
  public static Class getArrayClass (GenericArrayType type) {
    Type componentType = type.getGenericComponentType ();
    try {
        // Only the first bound is used, so T extends Number & Comparable gives Number[], and an
        // unbounded T gives Object[].
        if (componentType instanceof TypeVariable) componentType = ((TypeVariable) componentType).getBounds () [0];
        if (componentType instanceof ParameterizedType) componentType = ((ParameterizedType) componentType).getRawType ();
        // Inner arrays resolve first: for List<String>[][] the component becomes List[], giving
        // List[][].class. A null from the inner call makes Array.newInstance throw, so the result
        // is null.
        if (componentType instanceof GenericArrayType) componentType = getArrayClass ((GenericArrayType) componentType);
        Class cc = (Class) componentType;
        Object ar = Array.newInstance (cc, 0);
        return ar.getClass ();
    } catch (Exception ex) { return null; }
  }

  /**
   * Builds "name = value" lines and aligns them on "="; adjustPairs splits a value containing "="
   * further.
   */
  public static String getEnvirentmentVariables () {

    String s = "";
    Map <java.lang.String, java.lang.String> map;

    map = System.getenv ();

    for (Map.Entry entry : map.entrySet ()) {
      s += entry.getKey () + " = " + entry.getValue () +"\n";
    }

    return adjustPairs (s, "=");
  }

  /**
   * Same layout as the environment listing; the property keys and values are Objects, turned into
   * text by concatenation.
   */
  public static String getSystemProperties () {

    String s = "";
    Map <java.lang.Object, java.lang.Object> map;

    map = System.getProperties ();

    for (Map.Entry entry : map.entrySet ()) {
      s += entry.getKey () + " = " + entry.getValue () +"\n";
    }

    return adjustPairs (s, "=");
  }
}
