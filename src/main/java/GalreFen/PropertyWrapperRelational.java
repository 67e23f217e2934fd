/*
 * Classifies a non-functional, non-mapping property whose getter returns either an array or a
 * parameterized type with one type argument. determineClasses derives the element class, stores it
 * as the range class and registers signatures: the setter takes the getter's whole return type,
 * the adder and the remover one element, and the clearer none. findAccessors then looks up those
 * four accessors and only warns about a getKey name.
 */
package GalreFen;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Wrapper class for a nonfunctional object property or datatype property.
 * We expect a getter method (possibly returning null) together with a setter,
 * an adder, a remover and a clearer method.
 */
class PropertyWrapperRelational extends PropertyWrapper {
  
  PropertyWrapperRelational(Class jcl, Method getter, J2OManager manager) throws J2OException {
    super(jcl, getter, manager);
  }

  @Override
  protected boolean determineClasses(StringBuffer errors) {
    currentPWC.isFunctional = false;
    currentPWC.isMapper = false;
    currentPWC.exactLength.put("setter", true);
    currentPWC.exactLength.put("adder", false);
    currentPWC.exactLength.put("remover", false);
    currentPWC.exactLength.put("clearer", true);

    Method getter = currentPWC.getter;
    Class rangeClass = getter.getReturnType();
    Class componentClass = null;

    // Arrays carry no type arguments, so the element class comes from the array's class and
    // generic type rather than from getActualTypeArguments.
    if (rangeClass.isArray()) {
      Type rangeType = getter.getGenericReturnType();
      componentClass = Utilities.isArrayType(rangeClass, rangeType);
    } else {
      //
      // check whether it is a collection
      //
      ParameterizedType rangeType = (ParameterizedType) currentPWC.getter.getGenericReturnType();
      Type[] componentTypes = rangeType.getActualTypeArguments();
      // Example: List<Foo> yields one argument, Foo, which becomes the element class; a
      // two-argument type such as a mapping is rejected here.
      if( componentTypes.length != 1 ) {
        errors.append("Illegal Range Type " + rangeType.toString());
        return false;
      }
      componentClass = Utilities.isClass( componentTypes[0] );
    }

    if (componentClass == null) {
      errors.append("Illegal Range Class " + rangeClass.getName());
      return false;
    }
    currentPWC.rangeClass = componentClass;
    currentPWC.types.put("setter", new Class[][] {new Class[] { rangeClass } });
    currentPWC.types.put("adder", new Class[][] {
      new Class[] { componentClass },
      });

    currentPWC.types.put("remover", new Class[][] {
      new Class[] { componentClass },
      });

    currentPWC.types.put("clearer", new Class[][] { new Class[0] });

    return true;
  }

  @Override
  protected void findAccessors(J2OWLProperty annotation, StringBuffer errors,
      StringBuffer warnings) {
    currentPWC.setter = findAccessor("setter", annotation.setter(), false, errors, warnings);
    currentPWC.adder = findAccessor("adder", annotation.adder(), true, errors, warnings);
    currentPWC.remover = findAccessor("remover", annotation.remover(), false, errors, warnings);
    currentPWC.clearer = findAccessor("clearer", annotation.clearer(), true, errors, warnings);
    // Without keys getKey has no role, so a name given for it is reported as a warning and not
    // looked up.
    if (!annotation.getKey().isEmpty()) {
      warnings.append("getKey ignored " + annotation.getKey() + "\n");
    }
  }
}
