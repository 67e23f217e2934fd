/*
 * Classifies a non-functional property whose getter returns a type with two type arguments, a key
 * and a value, where each value is either an array or a parameterized collection. determineClasses
 * records the key class and the element class in currentPWC and registers the parameter signatures
 * for each accessor; the adder and the remover each get two alternative signatures. On any shape
 * it cannot resolve, it appends a message to errors and returns false.
 */
package GalreFen;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class PropertyWrapperMappingRelational extends PropertyWrapperMapping {
  
  PropertyWrapperMappingRelational(Class jcl, Method getter, J2OManager manager) throws J2OException {
    super(jcl, getter, manager);
  }

  @Override
  protected boolean determineClasses(StringBuffer errors) {
    currentPWC.isFunctional = false;
    currentPWC.isMapper = true;
    currentPWC.exactLength.put("setter", true);
    currentPWC.exactLength.put("adder", false);
    currentPWC.exactLength.put("remover", false);
    currentPWC.exactLength.put("clearer", true);
    currentPWC.exactLength.put("getKey", true);

    Class rangeClass = currentPWC.getter.getReturnType();
    ParameterizedType rangeType = (ParameterizedType) currentPWC.getter.getGenericReturnType();
    Type[] componentTypes = rangeType.getActualTypeArguments();
    if (componentTypes.length != 2) {
      errors.append("Illegal Range Type " + rangeType.toString());
      return false;
    }
    Class keyClass = Utilities.isClass(componentTypes[0]);
    if (keyClass == null) {
      errors.append("Illegal Range Class " + rangeType);
      return false;
    }
    currentPWC.keyClass = keyClass;

    // the mapped values are either an array or a collection
    Type collectionType = componentTypes[1];
    Class collectionClass;
    Type componentType;
    
    // For a value type such as List<Foo>, the else branch takes Foo as the component type and List
    // as the collection class, while a generic array value is unpacked through its component type
    // instead.
    if( collectionType instanceof GenericArrayType ) {
      GenericArrayType arrayType = (GenericArrayType) collectionType;
      componentType = arrayType.getGenericComponentType();
      collectionClass = Utilities.getArrayClass(arrayType);
    } else {
      if (Utilities.isCollection(collectionType) == null) {
        errors.append("No collection Class " + collectionType.toString());
        return false;
      }
      // componentTypes is reused here for the collection's own type arguments, so from now on it
      // holds that single entry rather than the key and value.
      componentTypes = ((ParameterizedType) collectionType).getActualTypeArguments();
      if (componentTypes.length != 1) {
        errors.append("Illegal Collection Type " + rangeType.toString());
        return false;
      }
      componentType = componentTypes[0];
      collectionClass = (Class)((ParameterizedType) collectionType).getRawType();
    }

    if (collectionClass == null) {
      errors.append("Illegal Range Class " + componentTypes.toString());
      return false;
    }
    Class componentClass = Utilities.isClass(componentType);
    if (componentClass == null) {
      errors.append("Illegal Range Class " + componentType.toString());
      return false;
    }
    currentPWC.rangeClass = componentClass;
    // The setter takes the getter's full return type, that is the whole mapping, not one element.
    currentPWC.types.put("setter", new Class[][] {new Class[] { rangeClass } });
    // The adder may take a key with one element or a key with a whole collection or array, and the
    // remover a key with one element or only the key.
    Class[][] argsadder = new Class[][] {
      new Class[] { keyClass, componentClass },
      new Class[] { keyClass, collectionClass }
      };

    Class[][] argsremover = new Class[][] {
      new Class[] { keyClass, componentClass },
      new Class[] { keyClass }
      };
    currentPWC.types.put("adder", argsadder);
    currentPWC.types.put("remover", argsremover);
    currentPWC.types.put("clearer", new Class[][] {new Class[0]});
    // getKey turns the key string of a derived property name back into a key
    currentPWC.types.put("getKey", new Class[][] {new Class[] {String.class}});

    return true;
  }
  
}
