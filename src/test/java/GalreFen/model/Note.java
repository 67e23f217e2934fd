package GalreFen.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stands before @J2OWLProperty on Person.getAge with an enum, an array, a class and a nested
 * annotation value, which the synchroniser's reader must step over.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Note {
    ElementType kind();
    String[] tags();
    Class type();
    Retention retention();
}
