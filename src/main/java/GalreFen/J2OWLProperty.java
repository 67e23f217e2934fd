package GalreFen;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//Each method which gets a property (getter, zero args relational property) on a managed class
//(annotated J2OWLClass), should be annotated individually (except for ObjectProperties which have a MAP
//implementation, these are NonIndividualProperties.
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.METHOD})
public @interface J2OWLProperty {

    //Name of the property
    String name() default "";

    //Specify relational properties has local domain
    boolean local() default false;

    //Specify setter java method for changing this property
    //Necessary for synchronization of changes
    String setter() default "";

    //Specify adder java method for adding objects to this property
    //Necessary for synchronization of changes
    String adder() default "";

    //Specify remover java method for removing objects from this property
    //Necessary for synchronization of changes
    String remover() default "";

    //Specify clear java method for clearing this property
    //Necessary for synchronization of changes
    String clearer() default "";

    //Specify Key for Properties of MapType, where files is the getKey method returning
    //key used in Map
    String getKey() default "";

    //Mark property T(transitive), S(symmetric), a(symmetric), R(reflexive), I(irreflexive) or T(total) by:
    //true selection
    boolean transitive() default false;
    boolean symmetric() default false;
    boolean asymmetric() default false;
    boolean reflexive() default false;
    boolean irreflexive() default false;
    boolean total() default false;

    //add range axiom on object properties (default true)
    boolean addRangeAxiom() default true;

    // Cardinality restrictions on Properties, if value != -1
    int atleast() default -1;
    // -1 means no bound for atleast and atmost independently, so either may be set alone; 0 is a
    // real bound, not an absent one.
    int atmost() default -1;
}
