package GalreFen;

import java.lang.reflect.Method;

/**
 * Wrapper class for an OWL functional object property. We expect a getter
 * method (possibly returning null) and a setter with a class parameter that is
 * a subclass of the return type of the getter method. We accept but ignore
 * adder, remover, clearer and getKey methods and warn about them.
 */
class PropertyWrapperFunctional extends PropertyWrapper {

  PropertyWrapperFunctional(Class jcl, Method getter, J2OManager manager)
      throws J2OException {
    super(jcl, getter, manager);
  }

  PropertyWrapperFunctional(String name) {
    super(name);
  }

  /**
   * The range class is the getter's own return type, so a getter returning Foo gives a setter
   * signature of exactly (Foo).
   */
  @Override
  protected boolean determineClasses(StringBuffer errors) {
    currentPWC.rangeClass = currentPWC.getter.getReturnType();
    currentPWC.isFunctional = true;
    currentPWC.isMapper = false;

    // The types map holds, for each accessor name, its allowed parameter lists; here there is one
    // list with a single entry.
    currentPWC.types.put("setter", new Class[][] {new Class[] {currentPWC.rangeClass}});

    currentPWC.exactLength.put("setter", true);

    return true;
  }

  /**
   * We need only: a setter. We ignore but warn about: adder, remover, clearer and getKey.
   */
  @Override
  protected void findAccessors(J2OWLProperty annotation, StringBuffer errors,
      StringBuffer warnings) {
    // Only the setter is stored; the other accessor names are never looked up, only reported in
    // warnings.
    currentPWC.setter = findAccessor("setter", annotation.setter(), true, errors, warnings);
    if (!annotation.adder().isEmpty()) {
      warnings.append("adder ignored " + annotation.adder() + "\n");
    }
    if (!annotation.remover().isEmpty()) {
      warnings.append("remover ignored " + annotation.remover() + "\n");
    }
    if (!annotation.clearer().isEmpty()) {
      warnings.append("clearer ignored " + annotation.clearer() + "\n");
    }
    if (!annotation.getKey().isEmpty()) {
      warnings.append("getKey ignored " + annotation.getKey() + "\n");
    }
  }
}
