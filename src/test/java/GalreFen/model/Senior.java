/*
 * Person subclass equivalent to persons whose age is 65 or more.
 */
package GalreFen.model;

import GalreFen.J2OWLClass;

@J2OWLClass(EquivalentClass = "getAge some integer[>= 65]")
public class Senior extends Person {
}
