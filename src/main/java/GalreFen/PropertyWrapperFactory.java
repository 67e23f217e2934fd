/*
 * Picks the PropertyWrapper subclass for a getter from its return type and runs the consistency
 * check that fills in the wrapper-level flags. Maps whose value type argument Utilities.isClass
 * resolves give a mapping-functional wrapper, other parameterized maps a mapping-relational one,
 * arrays and collections a relational one, and plain non-generic types a functional one.
 */
package GalreFen;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

/**
 *
 * 	Static class that implements the factory pattern. Given a getter,
 * 	it builds the appropriate property wrapper
 *
 */
class PropertyWrapperFactory {
    

    /**
     * Tests run in a fixed order; a Map is never a Collection, so map return types reach only the
     * first two tests. Exceptions thrown by a wrapper constructor propagate unchanged.
     */
    static PropertyWrapper makePropertyWrapper(Class jcl, Method getter, J2OManager manager) throws J2OException {

        if (getter == null) {
            throw new J2OException("makePropertyWrapper: No getter provided");
        }
   
        Type type = getter.getGenericReturnType();
        Class cl = getter.getReturnType();
        PropertyWrapper prw = null;
        if (isMappingFunctional(cl,type)) {
            prw = new PropertyWrapperMappingFunctional(jcl, getter, manager);
        } else if (isMappingRelational(cl,type)) {
            prw = new PropertyWrapperMappingRelational(jcl, getter, manager);
        } else if (isRelational(cl)) {
            prw = new PropertyWrapperRelational(jcl, getter, manager);
        } else if (isFunctional(cl,type)) {
            prw = new PropertyWrapperFunctional(jcl, getter, manager);
        }
        
        // No match, for example a raw Map or a parameterized non-collection type, is logged and
        // yields null rather than an exception.
        if (prw == null) {
            manager.getLogger().error("Illegal return type for getter", Logging.Origin.USAGE, jcl, getter);
            return null;
        }
        
        // Needed even for a single component, because it copies the functional, data-property and
        // mapper flags into the wrapper.
        String errors = prw.getInconsistencies();
        if (errors == null) {
            return prw;
        }

        errors = "Inconsistencies in property " + prw.getName() + " in class " + jcl.getName() + "\n" + errors;
        manager.getLogger().error(errors, Logging.Origin.USAGE);
        throw new J2OException(errors);
        
   
    }
    
    private static boolean isMappingFunctional (Class cl, Type type) {
        // Index 1 is the value type argument of Map<K,V>.
        return Map.class.isAssignableFrom(cl) && type instanceof ParameterizedType &&
                Utilities.isClass((((ParameterizedType)type).getActualTypeArguments()[1]))!= null;
    }
    
    private static boolean isMappingRelational (Class cl, Type type) {
        return Map.class.isAssignableFrom(cl) && type instanceof ParameterizedType &&
            Utilities.isClass((((ParameterizedType)type).getActualTypeArguments()[1]))==null;
    }
    
    private static boolean isRelational (Class cl) {
        return (cl.isArray() || Collection.class.isAssignableFrom(cl));
    }
    
    private static boolean isFunctional (Class cl,Type t) {
        // The generic and raw return types coincide only for a non-parameterized type, so e.g. a
        // parameterized non-collection return type matches nothing. A map without type
        // arguments matches nothing either.
        return !cl.isArray() && t == cl && !Map.class.isAssignableFrom(cl);
    }
    
}
