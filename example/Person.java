/*
 * A plain bean holding a name, an age and a list of friends. Its getters are marked for mapping to
 * ontology properties, and each annotation names the methods that write values back.
 */
import java.util.ArrayList;
import java.util.List;

import GalreFen.J2OWLClass;
import GalreFen.J2OWLProperty;

@J2OWLClass
public class Person {
    private String name;
    private int age;
    private List<Person> friends = new ArrayList<Person>();

    /**
     * The no-argument constructor leaves the name null and the age 0 until the setters fill them.
     */
    public Person() {}

    public Person(String name, int age) {
        this.name = name;
        this.age = age;
    }

    @J2OWLProperty(setter = "setName")
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @J2OWLProperty(setter = "setAge")
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }

    /**
     * The list property has no setter: values are written back one at a time through addFriend,
     * and all removed at once through clearFriends.
     */
    @J2OWLProperty(adder = "addFriend", clearer = "clearFriends")
    public List<Person> getFriends() { return friends; }
    public void addFriend(Person friend) { friends.add(friend); }
    public void clearFriends() { friends.clear(); }
}
