/*
 * Shared accessor lookup for properties whose getter returns keys mapped to values. The
 * subclasses' determineClasses fills currentPWC with the key class, range class and expected
 * parameter types. findAccessors then resolves the setter, adder, remover, clearer and getKey from
 * the names given in the annotation. checkGetKey accepts only a method taking exactly one String.
 */
package GalreFen;

import java.lang.reflect.Method;

/**
 * Base wrapper class for properties whose getter returns a mapping from keys
 * to values.
 */
abstract class PropertyWrapperMapping extends PropertyWrapper {
  
  PropertyWrapperMapping(Class jcl, Method getter, J2OManager manager) throws J2OException {
    super(jcl, getter, manager);
  }

  /**
   * Looks up the setter, adder, remover, clearer and getKey accessors.
   */
  @Override
  protected void findAccessors(J2OWLProperty annotation, StringBuffer errors,
      StringBuffer warnings) {
    currentPWC.setter = findAccessor("setter", annotation.setter(), false, errors, warnings);
    currentPWC.adder = findAccessor("adder", annotation.adder(), true, errors, warnings);
    currentPWC.remover = findAccessor("remover", annotation.remover(), false, errors, warnings);
    currentPWC.clearer = findAccessor("clearer", annotation.clearer(), true, errors, warnings);
    // For getKey the flag depends on keyClass, which the subclasses set in determineClasses, and
    // is true only when the key is not a String.
    currentPWC.getKey = findAccessor("getKey", annotation.getKey(), currentPWC.keyClass != String.class, errors, warnings);
  }

  protected Method checkGetKey(Method accessor, StringBuffer errors) {
    Class[] parameters = accessor.getParameterTypes();
    if (parameters.length == 1 && parameters[0] == String.class) {
      return accessor;
    } else {
      errors.append("The getKey Method has not a single String argument.\n");
      return null;
    }
  }
}
