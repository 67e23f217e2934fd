package GalreFen;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Wrapper class for an OWL object property whose range is a "functional mapping". We expect
 * a getter returning a map together with a setter, adder, remover, clearer and getKey method.
 */
class PropertyWrapperMappingFunctional extends PropertyWrapperMapping {

  PropertyWrapperMappingFunctional(Class jcl, Method getter, J2OManager manager) throws J2OException {
    super(jcl, getter, manager);
  }
  
  @Override
  protected boolean determineClasses(StringBuffer errors) {
    currentPWC.isFunctional = true;
    currentPWC.isMapper = true;
    
    currentPWC.exactLength.put("setter", true);
    currentPWC.exactLength.put("adder", false);
    currentPWC.exactLength.put("remover", false);
    currentPWC.exactLength.put("clearer", true);
    currentPWC.exactLength.put("getKey", true);

    Class rangeClass = currentPWC.getter.getReturnType();
    // The getter must declare type arguments; a raw return type makes this cast throw
    // ClassCastException instead of reporting an error.
    ParameterizedType rangeType = (ParameterizedType) currentPWC.getter.getGenericReturnType();
    Type[] componentTypes = rangeType.getActualTypeArguments();
    // Exactly a key and a value argument are accepted, e.g. Map<String, Foo> gives key String and
    // range Foo.
    if (componentTypes.length != 2) {
      errors.append("Illegal Range Type " + rangeType.toString() + "\n");
      return false;
    }

    Class keyClass = Utilities.isClass(componentTypes[0]);
    if (keyClass == null) {
      errors.append("Illegal Key Class " + componentTypes[0].toString() + "\n");
      return false;
    }
    currentPWC.keyClass = keyClass;

    Class componentClass = Utilities.isClass(componentTypes[1]);
    if (componentClass == null) {
      errors.append("Illegal Range Class " + rangeClass.getName() + "\n");
      return false;
    }
    // From here the stored range is the value class, while the local rangeClass still holds the
    // map class used for the setter.
    currentPWC.rangeClass = componentClass;

    currentPWC.types.put("setter", new Class[][] {new Class[] {rangeClass}});
    currentPWC.types.put("adder", new Class[][] {new Class[] {keyClass, componentClass}});
    currentPWC.types.put("remover", new Class[][] {new Class[] {keyClass}});
    currentPWC.types.put("clearer", new Class[][] {new Class[0]});
    // getKey turns the key string of a derived property name back into a key
    currentPWC.types.put("getKey", new Class[][] {new Class[] {String.class}});

    return true;
  }
  
}
