/*
 * Subclass of Person adding one integer salary property written through a setter.
 */
package GalreFen.model;

import GalreFen.J2OWLClass;
import GalreFen.J2OWLProperty;

@J2OWLClass
public class Employee extends Person {
    private int salary;

    @J2OWLProperty(setter = "setSalary")
    public int getSalary() { return salary; }
    public void setSalary(int salary) { this.salary = salary; }
}
