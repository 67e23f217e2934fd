/*
 * Model class with maps and a list. The staff list uses an adder and a clearer, the heads map is
 * keyed by Integer with keys rebuilt from strings, and the ranks map has only a setter.
 */
package GalreFen.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import GalreFen.J2OWLClass;
import GalreFen.J2OWLProperty;

@J2OWLClass
public class Company {
    /**
     * Starts empty rather than null.
     */
    private String name = "";
    private List<Person> staff = new ArrayList<Person>();
    private Map<Integer, Person> heads = new HashMap<Integer, Person>();
    private Map<String, Integer> ranks = new HashMap<String, Integer>();

    @J2OWLProperty(setter = "setName")
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @J2OWLProperty(adder = "addStaff", clearer = "clearStaff")
    public List<Person> getStaff() { return staff; }
    public void addStaff(Person person) { staff.add(person); }
    public void clearStaff() { staff.clear(); }

    /**
     * getKey names toKey, which turns a key held as a string back into the map's Integer, e.g. "3"
     * becomes 3.
     */
    @J2OWLProperty(adder = "addHead", clearer = "clearHeads", getKey = "toKey")
    public Map<Integer, Person> getHeads() { return heads; }
    /**
     * The adder takes a key and a value, and a repeated floor replaces the earlier head.
     */
    public void addHead(Integer floor, Person head) { heads.put(floor, head); }
    public void clearHeads() { heads.clear(); }
    /**
     * Integer.valueOf throws NumberFormatException when the string is not a whole number.
     */
    public Integer toKey(String floor) { return Integer.valueOf(floor); }

    /** Only a setter: its values cannot come back from OWL one key at a time. */
    @J2OWLProperty(setter = "setRanks")
    public Map<String, Integer> getRanks() { return ranks; }
    public void setRanks(Map<String, Integer> ranks) { this.ranks = ranks; }
}
