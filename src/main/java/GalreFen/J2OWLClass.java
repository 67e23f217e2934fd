package GalreFen;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//Each class, except Java Primitives and Collections FrameWork, should be annotated as
//managed by GalreFen
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
public @interface J2OWLClass {
    // J2OSynchroniser reads synchronise by name straight from the class file, where false is
    // stored as integer 0, so renaming that element silently disables the opt-out.
    String name() default "";
    //Multiple Class inheritance could be grounded into the OWL (A OWL:superclass B) for each 
    //Class B, with J2OWLClass("B) on A
    String OWLSuperClasses() default "";
    //Individual synchronized may cause different Java Classes with same properties becoming
    // equals, but changing property does not change equals.
    //If we want to generate OWL:EquivarentTo A B for classes A and B with the same Property whenever
    //one object is created of each, we add EquivalentClass = "A"/"B" to B/A.    
    String EquivalentClass() default "";
    
    //By default Individuals are maintained for objects of this class. This may contribute to memory exhaustion
    //if many objects are created. Individual creation can be suppressed using 'false' attribute
    //(default 'true')
    boolean synchronise() default true;
    
    //Method used to create individual names (default getName)
    String naming() default "getName";
}
