package GalreFen.model;

import java.util.ArrayList;
import java.util.List;

import GalreFen.J2OWLClass;
import GalreFen.J2OWLProperty;

@J2OWLClass
public class Company {
    private String name = "";
    private List<Person> staff = new ArrayList<Person>();

    @J2OWLProperty(setter = "setName")
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @J2OWLProperty(adder = "addStaff", clearer = "clearStaff")
    public List<Person> getStaff() { return staff; }
    public void addStaff(Person person) { staff.add(person); }
    public void clearStaff() { staff.clear(); }
}
